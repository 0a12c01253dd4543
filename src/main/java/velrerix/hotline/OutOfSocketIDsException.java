/*
 * HLException subclass that adds nothing beyond its message.
 */
package velrerix.hotline;

public class OutOfSocketIDsException extends HLException {
    public OutOfSocketIDsException(String s) {
        super(s);
    }
}
