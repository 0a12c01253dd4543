/*
 * Asks for an account name in an input dialog over the shell window and opens a UserEditInterface
 * for it. Cancelling returns null and opens nothing.
 */
package velrerix.client;

import javax.swing.JOptionPane;

import velrerix.utils.EncodingUtil;

public class UserOpenInterface {
	public UserOpenInterface(Machine rlm) {
		String reply = JOptionPane.showInputDialog(rlm.rli.getShell().f, EncodingUtil.convert(Main.rsrcb, "userOpenInterface")+": ", EncodingUtil.convert(Main.rsrcb, "openAccount"), JOptionPane.QUESTION_MESSAGE);
		if (reply != null)
			new UserEditInterface(rlm, reply);
	}
}
