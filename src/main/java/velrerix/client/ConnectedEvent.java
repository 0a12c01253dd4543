package velrerix.client;

import java.util.EventObject;

/**
 * Sent to ConnectedListeners when a connection has been made; the source is the connection's
 * interface.
 */
public class ConnectedEvent extends EventObject {

	public ConnectedEvent(Object source) {
		super(source);
	}
}
