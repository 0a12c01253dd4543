package velrerix.client;

import java.awt.event.ActionEvent;

import velrerix.utils.DebuggerOutput;
import velrerix.utils.TextUtils;

public class ChangeNickIconTransmit
	extends ChangeNickIconInterface {


	// Constructors ------------------------------------------------------------

	/**
	 * Sets up the dialog window.
	 */
	public ChangeNickIconTransmit(Machine m, User us) {
		super(m, us);
		// The dialog is shown as soon as it is built.
		setVisible(true);
	}


	// Interface Implementations -----------------------------------------------

	/**
	 * Sends the nick and icon change if requested, then closes the window.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			DebuggerOutput.debug("test :" + e.getActionCommand());


			// Unlike the base class, a failure here is only logged and the window always closes. A
			// bad icon number therefore closes it even though the nick request was already sent.
			if(e.getActionCommand().equals("Send")) {
				rlm.getHLC().requestChangeNick(
					user.sock,
					TextUtils.findAndReplace( nick.getText(), 
								  "\n", 
								  "\r")
					);
				rlm.getHLC().requestChangeIcon(
					user.sock,
					Integer.parseInt(icon.getText())
					);
					
			}
		} catch(Exception ex) {
			DebuggerOutput.debug("test :" + ex); 
		}

		
		closeWindow();
	}


}
