package velrerix.hotline;

import java.util.EventListener;

/**
 * Callback told each time a tracker uplink changes status.
 */
public interface ServerUplinkListener extends EventListener {
	public void statusChanged(ServerUplinkEvent e);
}
