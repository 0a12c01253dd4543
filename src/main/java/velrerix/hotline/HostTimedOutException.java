/*
 * HLException that also carries a timeout in milliseconds, which can be changed after
 * construction.
 */
package velrerix.hotline;

public class HostTimedOutException extends HLException {
	long timeout;
	public HostTimedOutException(String s, long t) {
		super(s);
		setTimeoutMillis(t);
	}

	public long getTimeoutMillis() {
		return timeout;
	}

	public void setTimeoutMillis(long t) {
		timeout = t;
	}
}
