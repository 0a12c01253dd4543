/*
 * Declares a get and set pair for values keyed by any object.
 */
package velrerix.utils;

public interface PropertyContainer {

	public abstract Object getProperty(Object key);
	
	public abstract void setProperty(Object key, Object value);
	
}
