/*
 * Callbacks for a changed display property, by key and value, and for errors.
 */
package velrerix.client;

public interface Parent {
    public void displayPropertyChanged(String key, Object value);

    public void error(Object message);
}
