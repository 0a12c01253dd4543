package velrerix.hotline;

/**
 * Indicates that a failed attempt to authenticate with a server was made. This
 * exception can be thrown on any number of failed attempts to signon, so the
 * message should always be investigated for details.
 */

public class FailedLoginException extends HLException {
    /**
     * Superclass of AgreementRejectedException, so catching this also covers rejected agreements.
     */
    public FailedLoginException(String message) {
        super(message);
    }
}
