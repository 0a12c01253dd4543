package velrerix.client;

import java.awt.event.ActionEvent;

import velrerix.utils.EncodingUtil;
import velrerix.utils.TextUtils;

/**
 * Window where an administrator writes a message that the server shows to every connected user.
 * Opened from the broadcast button of the user list's toolbar.
 */
public class BroadcastTransmit extends MessageInterface {

	/**
	 * Opens an empty broadcast message for the connection.
	 */
	public BroadcastTransmit(Machine m) {
		super(m, null, false);
		setTitle(EncodingUtil.convert(Main.rsrcb, "adminMessage") + ": " + rlm.getServerName());
		setVisible(true);
	}

	/**
	 * Sends the broadcast, or discards it. An empty message is not sent and keeps the window open.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Send")) {
			if (message.getText().trim().equals(""))
				return;
			try {
				rlm.getHLC().requestBroadcast(
						TextUtils.findAndReplace(message.getText(), "\n", "\r"));
			} catch (Exception ex) {
				ex.printStackTrace();
				rlm.getInterface().error(ex);
				return;
			}
		}
		closeWindow();
	}
}
