package velrerix.hotline;

/**
 * Package-private checked exception that carries only a message.
 */
class TooManyTransfersException extends Exception {
	TooManyTransfersException(String s) {
		super(s);
	}
}
