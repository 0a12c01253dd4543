package velrerix.hotline;

/**
 * A request the client sent and whose reply it waits for. The reader thread
 * locks the task, the dispatcher stores the result (or the error) and wakes
 * whoever waits in <code>getData</code>.
 */
class HLTask {

	/** Transaction id of the request (and of its reply). */
	int trans;

	/** Transaction type of the request; picks the dispatcher of the reply. */
	int type;

	/** Remove the task from the client once its reply is dispatched. */
	boolean disposeWhenReceived;

	boolean locked = false;
	boolean received = false;
	Object data;
	HLTaskErrorException error;

	/**
	 * Creates a task for a request.
	 */
	HLTask(int trans, int type, boolean disposeWhenReceived) {
		this.trans = trans;
		this.type = type;
		this.disposeWhenReceived = disposeWhenReceived;
	}

	/**
	 * Claims the task for the reply's dispatch; false if it was claimed already.
	 */
	synchronized boolean lock() {
		if (locked) {
			return false;
		}
		locked = true;
		return true;
	}

	/**
	 * Stores the result of the reply and wakes the waiters.
	 */
	synchronized void setData(Object o) {
		data = o;
		received = true;
		notifyAll();
	}

	/**
	 * Stores an error reply (or a lost connection) and wakes the waiters.
	 */
	synchronized void setError(HLTaskErrorException e) {
		error = e;
		received = true;
		notifyAll();
	}

	/**
	 * True once a reply or an error was stored.
	 */
	synchronized boolean isReceived() {
		return received;
	}

	/**
	 * Waits for the reply and returns its result; throws the stored error.
	 *
	 * @param timeout milliseconds to wait at most, 0 for no limit.
	 */
	synchronized Object getData(long timeout) throws HLTaskErrorException, HostTimedOutException, InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (!received) {
			if (timeout <= 0) {
				wait();
			}
			else {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new HostTimedOutException("The server did not reply in time.", timeout);
				}
				wait(left);
			}
		}
		if (error != null) {
			throw error;
		}
		return data;
	}

	public String toString() {
		return "HLTask[trans=" + trans + ", type=" + type + ", received=" + received + "]";
	}
}
