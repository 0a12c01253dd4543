/*
 * HLException subclass that passes only its message to the superclass.
 */
package velrerix.hotline;

public class HLTaskErrorException extends HLException{
	public HLTaskErrorException(String s) {
		super(s);
	}
}
