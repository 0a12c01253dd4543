package velrerix.hotline;

/**
 * Indicates that a server handshake did not return the expected magic.
 */

public class BadMagicException extends HLException {
    /**
     * Extends HLException directly, so handlers catching only FailedLoginException miss this.
     */
    public BadMagicException(String message) {
        super(message);
    }
}
