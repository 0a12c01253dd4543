/*
 * Shows a received message in a window and plays the receivemsg sound. It can also raise a tray
 * popup, and it prepares a quoted copy of the text for a reply.
 */
package velrerix.client;

import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.StringTokenizer;

import velrerix.utils.EncodingUtil;
import velrerix.utils.TextUtils;

public class MessageReceive extends MessageInterface {
	String quotedMessage = null;
	
	public MessageReceive(Machine machine, User user, String msg) {
		super(machine, user, true);
		machine.playAudio("receivemsg");
		// Carriage returns become newlines, so the text is split only on newline characters.
		msg = msg.replace('\r','\n');

		quotedMessage = "";
		// Text is wrapped at 48 and each line gets a "> " prefix; for example "hi\nyo" gives ">
		// hi\n> yo\n". The tokenizer skips empty lines.
		StringTokenizer st = new StringTokenizer(TextUtils.wordWrap(msg, 48), "\n", false);

		while (st.hasMoreTokens())
			quotedMessage += new StringBuffer().
			append("> ").append(st.nextToken()).append("\n").toString();

		message.setText(msg);
		if (Main.rlo.getBooleanProperty("Toggle.UseSystemTrayIcon"))

			SystemTrayIcon.popup(new StringBuffer().
					append(MessageFormat.format(EncodingUtil.convert(Main.rsrcb, "mesFrom"),
					user.nick)).append(" [").append(DateFormat.getInstance().format(
					new Date(System.currentTimeMillis()))).append("]: ").
					append(rlm.getServerName()).toString(), msg, 
			 0);
		
		setTitle(new StringBuffer().
				append(MessageFormat.format(EncodingUtil.convert(Main.rsrcb, "mesFrom"),
				user.nick)).append(" [").append(DateFormat.getInstance().format(
				new Date(System.currentTimeMillis()))).append("]: ").
				append(rlm.getServerName()).toString());
		setVisible(true);
	}
	
	/**
	 * Any action closes the window; only Send first opens a MessageTransmit seeded with the quoted
	 * text.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Send"))
			new MessageTransmit(rlm, user, quotedMessage);

		closeWindow();
	}
}
