/*
 * Keeps an ordered list of tracker address and password pairs for the enclosing server, and on
 * broadcast sends the server's port, name, description and client count to each tracker by UDP on
 * port 5499, using HLTracker. replaceList rebuilds the list from loosely typed arrays. broadcast
 * fires a start event, walks a snapshot of the list reporting each tracker's progress to uplink
 * listeners by list index, then fires an end event. add, replaceList and broadcast share the
 * object's lock, and hasChanged and checkModified are empty hooks called after a rebuild and
 * before a broadcast.
 */
package velrerix.hotline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

import velrerix.utils.DebuggerOutput;

/**
 * This class is used as a list of trackers directly
 * accessible to the server in which it is contained.
 */
public class HLServerTrackerList extends HLServerComponent {
	// event types
	static final int BROADCAST_INVOKED = 1;
	/**
	 * Passed to fireBroadcastEvent to choose broadcastInvoked or broadcastEnded; any other value
	 * notifies nobody.
	 */
	static final int BROADCAST_ENDED = 2;

	// list of addresses in String[2] format: {address, password}
	protected List trackerList = new ArrayList();

	/**
	 * Holds both ServerUplinkListener and BroadcastListener entries, told apart by the class
	 * stored beside each one.
	 */
	private EventListenerList listenerList = new EventListenerList();

	//--------------------
	public HLServerTrackerList(HLServer h) {
		super(h);
	}

	public synchronized void add(String address, String password) {
		// Appends without checking for duplicates, so the same address can appear and be broadcast
		// to more than once.
		trackerList.add(new String[] {address, password});
	}

	/**
	 * A null array leaves the list unchanged. Each element must be an Object[]; null elements and
	 * elements without an address are skipped, and a missing second slot gives a null password.
	 */
	public synchronized void replaceList(Object[] newList) {
		if(newList != null) {
			// The list is cleared only once the new array is known to be non-null, so a null
			// argument keeps the old entries.
			trackerList.clear();
			Object[] inArray = null;
			String adrs=null, pwrd = null;
			for(int i=0; i<newList.length; i++) {
				inArray = (Object[])newList[i];
				if(inArray != null && inArray[0] != null) {
					adrs = inArray[0].toString();
					// For example {"host"} gives a null password and {"host", 42} gives the
					// password "42".
					pwrd = (inArray.length >= 2 && inArray[1]!=null) ? inArray[1].toString() : null;
					add(adrs, pwrd);
				}
			}
			hasChanged();
		}
	}

	public synchronized void broadcast() {
		fireBroadcastEvent(BROADCAST_INVOKED);
		checkModified();

		// work on a snapshot of the list
		Object[] trackerListArray = trackerList.toArray();

		Object[] itemArray = null;
		String address = null, password = null;

		for(int i=0; i<trackerListArray.length; i++) {
			itemArray = (Object[])trackerListArray[i];
			address = itemArray[0].toString();
			// An empty password becomes null; sendServerInfo writes a single zero length byte in
			// both cases.
			if(itemArray[1]!=null) {
				password = itemArray[1].toString();
				if(password.length()==0)
					password=null;
			}
			else
				password = null;

			fireServerUplinkEvent(i, address, ServerUplinkEvent.UPLINK_IN_PROGRESS);
			try {
				// A new HLTracker is built per entry. Its String constructor resolves the address,
				// and an unknown host throws an IOException that the catch below handles like a
				// send failure.
				new HLTracker(address, 5499, hls.getEncoding())
				.sendServerInfo(hls.getPort(),
								hls.getServerName(),
								hls.getServerDescription(),
								(short)hls.getClients().length,
								password);
				DebuggerOutput.debug("HLServerTrackerTable.broadcast: sent server info to " + address);
				fireServerUplinkEvent(i, address, ServerUplinkEvent.UPLINK_SUCCESS);
			}
			catch(IOException e) {
				// Each failure is logged and reported, and the loop moves on to the next tracker.
				hls.log("Error connecting to tracker " + address.toString() + " ("+e.toString()+")"); 
				fireServerUplinkEvent(i, address, ServerUplinkEvent.UPLINK_FAILED);
			}
		}

		// Reached after every entry has been tried, whether or not the sends succeeded; only
		// IOException is caught, so any other exception skips this event.
		fireBroadcastEvent(BROADCAST_ENDED);
	}

	public void hasChanged() {

	}

	/**
	 * Nothing to do here.
	 */
	public void checkModified() {

	}

	public void addServerUplinkListener(ServerUplinkListener listener) {
		listenerList.add(ServerUplinkListener.class, listener);
	}

	public void removeServerUplinkListener(ServerUplinkListener listener) {
		listenerList.remove(ServerUplinkListener.class, listener);
	}

	public void addBroadcastListener(BroadcastListener l) {
		listenerList.add(BroadcastListener.class, l);
	}
	
	public void removeBroadcastListener(BroadcastListener l) {
		listenerList.remove(BroadcastListener.class, l);
	}

	protected void fireServerUplinkEvent(int index, String address, int status) {
		Object[] listeners = listenerList.getListenerList();
		ServerUplinkEvent sue = new ServerUplinkEvent(this, index, address, status);
		// EventListenerList stores class and listener in pairs, so the loop steps by two from the
		// end and notifies the most recently added listener first.
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==ServerUplinkListener.class) {
				((ServerUplinkListener)listeners[i+1]).statusChanged(sue);
			}
		}
	}
	
	protected void fireBroadcastEvent(int type) {
		Object[] listeners = listenerList.getListenerList();
		// One event object is shared by every listener notified.
		BroadcastEvent event = new BroadcastEvent(this);
		switch(type) {
			case BROADCAST_INVOKED:
				for(int i = listeners.length-2; i >=0; i-=2) {
					if(listeners[i] == BroadcastListener.class)
						((BroadcastListener)listeners[i+1]).broadcastInvoked(event);
				}
				break;
			case BROADCAST_ENDED:
				for(int i = listeners.length-2; i >= 0; i-=2) {
					if(listeners[i] == BroadcastListener.class)
						((BroadcastListener)listeners[i+1]).broadcastEnded(event);
				}
				break;
		}
	}
}
