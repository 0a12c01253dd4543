package velrerix.hotline;

/**
 * The generic Exception class for this Hotline package. All Exceptions thrown
 * by this package are of this type or are extensions thereof.
 */

public class HLException extends Exception {
    public HLException(String message) {
        super(message);
    }

    /**
     * Always prints as HLException[...], even for subclasses.
     */
    public String toString() {
        return "HLException[" + getMessage() + "]";
    }
}
