/*
 * Checked exception that Scriptable.executeScript declares, with an optional detail message.
 */
package velrerix.script;

public class UnknownMessageException extends Exception {

    public UnknownMessageException() {
        super();
    }

    public UnknownMessageException(String message) {
        super(message);
    }

}
