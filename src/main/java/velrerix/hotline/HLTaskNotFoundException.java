package velrerix.hotline;

//a task with the given HLTask.trans has not been found by the target or by the source of a transaction
public class HLTaskNotFoundException extends FailedLoginException {
	/**
	 * Subclasses FailedLoginException, so handlers for that type catch this too.
	 */
	public HLTaskNotFoundException(String s) {
		super(s);
	}
}
