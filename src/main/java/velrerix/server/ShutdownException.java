package velrerix.server;

import java.io.IOException;

/**
 * Signifies that the whole server should be shut down after error handling. The message, which
 * may be null, is broadcast to the clients as the shutdown reason.
 */
class ShutdownException extends IOException {

	/**
	 * Being an IOException, it travels through the console's IOException handlers up to the
	 * outer loop, which shuts the server down.
	 */
	ShutdownException(String reason) {
		super(reason);
	}

}
