/*
 * Security manager that wraps another: each check it overrides is passed to the wrapped manager
 * when one was given and otherwise returns without objecting, while the three value-returning
 * methods fall back to the default behaviour. checkAccept adds a ban filter on top: after the
 * wrapped check, a BanManager installed with setBanManager is asked whether the host's resolved
 * IPv4 address matches a ban pattern, and a match or an unresolvable host raises
 * SecurityException.
 */
package velrerix.server;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Permission;

public class CustomSecurityManager extends SecurityManager {

    /**
     * Null until setBanManager is called, and while null checkAccept applies no ban filtering.
     */
    BanManager banSys;
    /**
     * When null, every overridden void check permits its action, because none of them calls the
     * SecurityManager default.
     */
    SecurityManager original;

    public CustomSecurityManager(SecurityManager sm) {

        //if original sm is not null, then will call sm.check(stuff) before.
        if (sm != null) {
            original = sm;
        }

    }

    public void checkAccept(String host, int port) {

        // The wrapped manager is asked first, so its refusal is thrown before any ban lookup or
        // name resolution.
        if (original != null) original.checkAccept(host, port);
        
        if (banSys != null) {

            try {
                
                if (banSys.isAllowedHost(host) == false)
                
                    throw new SecurityException("The host " + host + " [" +
                        InetAddress.getByName(host).toString() + "] " +
                        "is on the ban list.");
            
            } catch (IllegalArgumentException iae) {

                // not a dotted IPv4 address (IPv6): no ban pattern can match it.

            } catch (UnknownHostException uhe) {

                // if the host cannot be resolved, reject it.
                throw new SecurityException("Unknown host: " + host + ", so regards the host as is on the ban list.");

            }

        }

    }
    
    /**
     * Like the other void checks below, a pure delegation; with no wrapped manager the call simply
     * returns.
     */
    public void checkAccess(Thread t) {

        if (original != null) original.checkAccess(t);
    }

    public void checkAccess(ThreadGroup g) {

        if (original != null) original.checkAccess(g);
    }

    public void checkAwtEventQueueAccess() {

        if (original != null) original.checkAwtEventQueueAccess();
    }

    public void checkConnect(String host, int port) {

        if (original != null) original.checkConnect(host, port);
    }
    
    public void checkConnect(String host, int port, Object context) {

        if (original != null) original.checkConnect(host, port, context);
    }

    public void checkCreateClassLoader() {

        if (original != null) original.checkCreateClassLoader();
    }

    public void checkDelete(String file) {

        if (original != null) original.checkDelete(file);
    }

    public void checkExec(String cmd) {

        if (original != null) original.checkExec(cmd);
    }

    public void checkExit(int status) {

        if (original != null) original.checkExit(status);
    }

    public void checkLink(String lib) {

        if (original != null) original.checkLink(lib);
    }

    public void checkListen(int port) {

        if (original != null) original.checkListen(port);
    }

    public void checkMemberAccess(Class clazz, int which) {

        if (original != null) original.checkMemberAccess(clazz, which);
    }

    public void checkMulticast(InetAddress maddr) {

        if (original != null) original.checkMulticast(maddr);
    }

    public void checkPackageAccess(String pkg) {

        if (original != null) original.checkPackageAccess(pkg);
    }

    public void checkPackageDefinition(String pkg) {

        if (original != null) original.checkPackageDefinition(pkg);
    }

    /**
     * With no wrapped manager this permits every permission request, so any permission-based check
     * passes.
     */
    public void checkPermission(Permission perm) {

        if (original != null) original.checkPermission(perm);
    }

    public void checkPermission(Permission perm, Object context) {

        if (original != null) original.checkPermission(perm, context);
    }

    public void checkPrintJobAccess() {

        if (original != null) original.checkPrintJobAccess();
    }

    public void checkPropertiesAccess() {

        if (original != null) original.checkPropertiesAccess();
    }

    public void checkPropertyAccess(String key) {
        if (original != null) original.checkPropertyAccess(key);
    }

    public void checkRead(FileDescriptor fd) {

        if (original != null) original.checkRead(fd);
    }

    public void checkRead(String file) {

        if (original != null) original.checkRead(file);
    }

    public void checkRead(String file, Object context) {

        if (original != null) original.checkRead(file, context);
    }

    public void checkSecurityAccess(String target) {

        if (original != null) original.checkSecurityAccess(target);
    }

    public void checkSetFactory() {

        if (original != null) original.checkSetFactory();
    }

    public void checkSystemClipboardAccess() {

        if (original != null) original.checkSystemClipboardAccess();
    }

    /**
     * Value-returning methods cannot just do nothing, so without a wrapped manager they return the
     * SecurityManager default.
     */
    public boolean checkTopLevelWindow(Object window) {

        if (original != null) {
            return original.checkTopLevelWindow(window);
        } else {
            return super.checkTopLevelWindow(window);
        }
    }

    public void checkWrite(FileDescriptor fd) {

        if (original != null) original.checkWrite(fd);
    }

    public void checkWrite(String file) {

        if (original != null) original.checkWrite(file);
    }

    public Object getSecurityContext() {

        if (original != null) {
            return original.getSecurityContext();
        } else {
            return super.getSecurityContext();
        }
    }

    public ThreadGroup getThreadGroup() {

        if (original != null) {
            return original.getThreadGroup();
        } else {
            return super.getThreadGroup();
        }
    }

    /**
     * Takes effect on the next checkAccept; passing null turns ban filtering off again.
     */
    public void setBanManager(BanManager manager) {
        this.banSys = manager;
    }

}
