package velrerix.hotline;

/**
 * Indicates that the server agreement was rejected.
 */

public class AgreementRejectedException extends FailedLoginException {
    /**
     * Subclass of FailedLoginException, so catching failed logins also catches this.
     */
    public AgreementRejectedException(String message) {
        super(message);
    }
}
