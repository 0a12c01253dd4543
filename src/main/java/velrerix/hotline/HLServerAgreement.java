package velrerix.hotline;

public class HLServerAgreement extends HLServerComponent {

    /**
     * the User Agreement that users must accept before joining the server.
     */
    protected String agreement = null;

    public HLServerAgreement(HLServer h) {
        super(h);
    }

    /**
     * Returns null until an agreement is set.
     */
    public String get() {
        checkModified();
        return agreement;
    }

    public void hasChanged() {
    }

    public void checkModified() {
    }

}
