/*
 * Maps each tracker's literal IP address to a TrackerRecord holding the resolved address and a
 * password, and broadcasts the server's details to every record the same way the list version
 * does. Because a Hashtable is used, records are visited, and numbered in uplink events, in the
 * table's enumeration order rather than insertion order. replaceTable resolves each host name and
 * reports an entry that fails as an uplink failure with no address. put, remove, replaceTable and
 * broadcast share the object's lock.
 */
package velrerix.hotline;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.event.EventListenerList;

import velrerix.utils.DebuggerOutput;

/**
 * This class is used to keep share all the needed information about
 * trackers that the server in which it is contained want to broadcast to.
 */
public class HLServerTrackerTable extends HLServerComponent {

	/**
	 * Keyed by getHostAddress, so two host names resolving to the same IP share one entry and the
	 * later put replaces the earlier.
	 */
	protected Hashtable table=new Hashtable();

	private EventListenerList listenerList = new EventListenerList();
	//--------------------
	public HLServerTrackerTable(HLServer h) {
		super(h);
	}

	public Enumeration elements() {
		checkModified();
		return table.elements();
	}

	public boolean contains(InetAddress ip) {
		checkModified();
		// The lookup uses the numeric address text, so a host is found under whatever IP it
		// resolved to.
		return table.containsKey(ip.getHostAddress());
	}

	public synchronized void put(InetAddress ip, String password) {
		if (ip == null) throw new IllegalArgumentException("ip == null");
		TrackerRecord t = new TrackerRecord(ip, password);
		table.put(ip.getHostAddress(), t);
		hasChanged();
	}

	public synchronized void remove(InetAddress ip) {
		if (ip == null) throw new IllegalArgumentException("ip == null");
		// hasChanged runs only when an entry was actually removed.
		if (table.containsKey(ip.getHostAddress())) {
			table.remove(ip.getHostAddress());
			hasChanged();
		}
	}

	public synchronized void replaceTable(Object[] newTable) {
		if(newTable != null) {
			table.clear();
			Object[] inArray = null;
			for(int i=0; i<newTable.length; i++) {
				try {
					inArray = (Object[])newTable[i];
					if(inArray != null)
						put(InetAddress.getByName(inArray[0].toString()),inArray[1].toString());
				}
				catch(Exception e) { // host unknown, or not ok.
					// The address is null because it may never have resolved; the index is the
					// position in the input array, not in the table.
					fireServerUplinkEvent(i, null, ServerUplinkEvent.UPLINK_FAILED);
				}
			}
		}
	}
	
	public synchronized void broadcast() {
		checkModified();
		int recordIndex = 0;
		Enumeration en = table.elements();
		while (en.hasMoreElements()) {
			TrackerRecord t = (TrackerRecord) en.nextElement();
			// getHostName may perform a reverse lookup each time it is called here.
			fireServerUplinkEvent(recordIndex, t.address.getHostName(), ServerUplinkEvent.UPLINK_IN_PROGRESS);
			try {
				new HLTracker(t.address, 5499, hls.getEncoding())
					.sendServerInfo(hls.getPort(),
									hls.getServerName(),
									hls.getServerDescription(),
									(short)hls.getClients().length,
									t.password);
				DebuggerOutput.debug("HLServerTrackerTable.broadcast: sent server info to " + t.address.getHostName());
				fireServerUplinkEvent(recordIndex, t.address.getHostName(), ServerUplinkEvent.UPLINK_SUCCESS);
			} 
			catch (IOException e) {
				hls.log("Error connecting to tracker " + t.address.toString() + " ("+e.toString()+")");
				fireServerUplinkEvent(recordIndex, t.address.getHostName(), ServerUplinkEvent.UPLINK_FAILED);
			}
			// Incremented after success and failure alike, so in-progress and result events for a
			// record carry the same index.
			recordIndex++;
		}

	}

	public void hasChanged() {

	}

	public void checkModified() {

	}

	/**
	 * Lists records in enumeration order with a trailing comma, e.g.
	 * "HLServerTrackerTable[TrackerRecord[...], ]".
	 */
	public String toString() {
		Enumeration en=table.elements();
		String s="HLServerTrackerTable[";

		while (en.hasMoreElements())
			s=s + en.nextElement().toString()+", ";

		return s+"]";
	}

	/**
	 * An inner class, so each record is tied to its enclosing table instance.
	 */
	public class TrackerRecord {
		private InetAddress address;
		private String password;

		public TrackerRecord(InetAddress a, String p) {
			address=a;
			password=p;
		}

		public String toString() {
			return "TrackerRecord[address = " + address.getHostName() + ", password = " + password + "]";
		}

		public InetAddress getAddress() {
			return address;
		}

		public String getPassword() {
			return password;
		}
	}

	public void addServerUplinkListener(ServerUplinkListener listener) {
		listenerList.add(ServerUplinkListener.class, listener);
	}
	
	public void removeServerUplinkListener(ServerUplinkListener listener) {
		listenerList.remove(ServerUplinkListener.class, listener);
	}

	protected void fireServerUplinkEvent(int index, String address, int status) {
		Object[] listeners = listenerList.getListenerList();
		ServerUplinkEvent sue = new ServerUplinkEvent(this, index, address, status);
		for (int i = listeners.length-2; i>=0; i-=2) {
			// Same pair-wise walk as in the list version: the newest ServerUplinkListener is told
			// first.
			if (listeners[i]==ServerUplinkListener.class) {
				((ServerUplinkListener)listeners[i+1]).statusChanged(sue);
			}
		}
	}
}
