package velrerix.server;

import java.io.IOException;

/**
 * Signifies that the session should be terminated after error handling.
 */
class TerminateSessionException extends IOException {

	/**
	 * Being an IOException, it travels through existing IOException handlers and throws clauses.
	 */
	TerminateSessionException(String s) {
		super(s);
	}

}
