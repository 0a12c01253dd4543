package velrerix.hotline;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * HLServerAccountsTable holds the server's user accounts.
 */
public class HLServerAccountsTable extends HLServerComponent {

    /**
     * Read and written only inside the synchronized lock() and unlock().
     */
    boolean accountLock = false;

    /** maps login names to HLProtocol.AccountInfo objects */
    protected Hashtable table = new Hashtable();

    public HLServerAccountsTable(HLServer h) {
        super(h);
    }

    public boolean exists(String login) {
        checkModified();
        return table.containsKey(login);
    }

    /**
     * Get the account information for a user name.
     * @return an account object or null if no account by the name given can be
     * found.
     */
    public HLProtocol.AccountInfo get(String login) {
        return (HLProtocol.AccountInfo) table.get(login);
    }

    public void put(String login, HLProtocol.AccountInfo newAccount) {
        table.put(login, newAccount);
        hasChanged();
    }

    public void remove(String login) {
        table.remove(login);
        hasChanged();
    }

    /**
     * Get an array of HLProtocol.AccountInfo objects to iterate over.
     */
    public HLProtocol.AccountInfo[] list() {
        checkModified();
        // Order follows the Hashtable enumeration, not the logins.
        HLProtocol.AccountInfo []list = new HLProtocol.AccountInfo[table.size()];
        Enumeration en = table.elements();
        int i = 0;
        while (en.hasMoreElements()) {
            list[i] = (HLProtocol.AccountInfo) en.nextElement();
            i++;
        }
        return list;
    }

    /**
     * Obtain a multi-operation lock on the accounts table. Many operations should
     * be performed as a group on the account table. When done modifying or
     * using the account values, the caller should call unlock().
     * @throws java.lang.InterruptedException if the thread is interrupted while
     * waiting for the lock to be obtained.
     */
    public synchronized void lock() throws InterruptedException {
        // Re-checked after every wake, because another waiter may take the lock first.
        while (accountLock) {
            wait();
        }
        accountLock = true;
    }

    public synchronized void unlock() {
        // Unlocking twice throws. The lock does not record its owner and is not reentrant, so a
        // second lock() from the holding thread blocks forever.
        if (accountLock) {
            accountLock = false;
            // Only one waiter can hold the lock, so waking one is enough.
            notify();
        } else
            throw new RuntimeException("attempt to unlock accounts, but they were never locked");
    }

    public void hasChanged() {
    }

    public void checkModified() {
    }
}
