/*
 * Event carrying a tracker's position, address and one of the uplink status codes to
 * ServerUplinkListener.
 */
package velrerix.hotline;

import java.util.EventObject;

public class ServerUplinkEvent extends EventObject {
	/**
	 * The constructor always overwrites this default of -1.
	 */
	private int index=-1;
	private String trackerAddress;
	private int status;

	// status types
	public static int UPLINK_SUCCESS 	= 1;
	public static int UPLINK_FAILED		= 2;
	public static int UPLINK_IN_PROGRESS = 3;
	public static int UPLINK_IDLE 		  = 0;
	/**
	 * Counts the four status codes, which run from 0 to 3.
	 */
	public static int NUMBER_OF_STATUS_TYPES = 4;

	public ServerUplinkEvent(Object source, int index, String trackerAddress, int status) {
		super(source);
		this.index = index;
		this.trackerAddress = trackerAddress;
		this.status = status;
	}
	public int getIndex() {
		return index;
	}

	public String getTrackerAddress() {
		return trackerAddress;
	}

	public int getStatus() {
		return status;
	}
}
