/*
 * Checked exception that DebuggerOutput.tell throws and catches itself to print a stack trace.
 */
package velrerix.utils;

class DebuggerException extends Exception {

	DebuggerException(String s) {
		super(s);
	}

}
