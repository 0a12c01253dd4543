package velrerix.client;

import java.util.EventListener;

/**
 * Told when a connection has been made.
 */
public interface ConnectedListener extends EventListener {

	public void connected(ConnectedEvent ce);
}
