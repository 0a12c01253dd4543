package velrerix.client;

import java.util.Hashtable;

import javax.swing.SwingUtilities;

import velrerix.hotline.HLClientAdapter;

/**
 * Shows the server's refusal of one request as an error of the connection. It listens from its
 * creation on, before the request is written, so a refusal that comes back before watch() is
 * still shown. It stops listening once the request is answered or the connection ends.
 */
class TaskErrorReporter extends HLClientAdapter {
	Machine rlm;
	/** The request watched; -1 until watch() is called. */
	int task = -1;
	boolean watching;
	boolean finished;
	/** Refusals that came before watch(): task -> reason. */
	Hashtable early = new Hashtable();

	/**
	 * Starts listening; make it before sending the request.
	 */
	TaskErrorReporter(Machine rlm) {
		this.rlm = rlm;
		rlm.getHLC().addHLClientListener(this);
	}

	/**
	 * Names the request to watch; -1 (no request was sent) just stops listening.
	 */
	synchronized void watch(int t) {
		task = t;
		watching = true;
		String reason = (String)early.get(new Integer(t));
		early.clear();
		if (reason != null)
			report(reason);
		else if (t == -1)
			done();
	}

	public synchronized void handleTaskError(int t, String reason) {
		if (finished)
			return;
		if (!watching)
			early.put(new Integer(t), reason);
		else if (t == task)
			report(reason);
	}

	public synchronized void handleTaskComplete(int t) {
		if (watching && t == task)
			done();
	}

	public void handleDisconnect(String reason) {
		done();
	}

	void report(String reason) {
		done();
		rlm.getInterface().error(reason);
	}

	/**
	 * Stops listening once the dispatch of the current event is over, since the client walks
	 * its listener list while dispatching.
	 */
	synchronized void done() {
		finished = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (rlm.getHLC() != null)
					rlm.getHLC().removeHLClientListener(TaskErrorReporter.this);
			}
		});
	}
}
