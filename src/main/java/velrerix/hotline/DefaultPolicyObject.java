package velrerix.hotline;

/**
 * Object-wide notation of current server policy.
 */

public class DefaultPolicyObject {
    boolean isAuthenticated;
    boolean isNicknameThief;

    /**
     * Both flags start false and are package-private.
     */
    public DefaultPolicyObject() {
        isAuthenticated = false;
        isNicknameThief = false;
    }
}
