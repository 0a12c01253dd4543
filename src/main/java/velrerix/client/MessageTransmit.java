package velrerix.client;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import velrerix.utils.EncodingUtil;
import velrerix.utils.TextUtils;

/**
 * Window to write a private message to one user, also used for replies.
 */
public class MessageTransmit extends MessageInterface {


	// Constructors ------------------------------------------------------------

	/**
	 * Opens an empty message to the user.
	 */
	public MessageTransmit(Machine m, User u) {
		this(m, u, "");
	}

	/**
	 * Opens a message to the user that starts with the quoted text, caret at its end.
	 */
	public MessageTransmit(Machine m, User u, String quotedMessage) {
		super(m, u, false);
		message.setText(quotedMessage);
		message.setCaretPosition(message.getText().length());
		setTitle(new StringBuffer().
				append(MessageFormat.format(EncodingUtil.convert(Main.rsrcb, "mesTo"),
				user.nick)).append(": ").append(rlm.getServerName()).toString());
		setVisible(true);
	}


	// Interface Implementations -----------------------------------------------

	/**
	 * Sends the message, or discards it. An empty message is not sent and keeps the window open.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Send")) {
			if (message.getText().trim().equals(""))
				return;
			try {
				rlm.getHLC().sendPrivateMessage(user.sock,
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
