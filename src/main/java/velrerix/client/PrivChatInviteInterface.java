/*
 * Shows a dialog for an incoming private chat invitation, with a localized message naming the
 * given nick wrapped by TextUtils.wordWrap at 40, preceded by a tray popup with the same text when
 * Toggle.UseSystemTrayIcon is set. Yes joins through the machine's HLC, creates a domain keyed by
 * the invitation reference and opens a PrivChatInterface with the id the join returns. No sends a
 * decline for the same reference. Either button hides the dialog only when its request succeeds.
 */
package velrerix.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;
import velrerix.utils.TextUtils;

public class PrivChatInviteInterface {
	/**
	 * Invitation reference, socket and name, kept for the button handlers.
	 */
	int pcref;
	int sock;
	String nick;
	public PrivChatInviteInterface(final Machine machine, int ref, int socket, String name) {
		pcref = ref;
		sock = socket;
		nick = name;
		if (Main.rlo.getBooleanProperty("Toggle.UseSystemTrayIcon")) {
			SystemTrayIcon.popup(EncodingUtil.convert(Main.rsrcb,"privateChat")+": "+machine.getServerName(),
								 TextUtils.wordWrap(MessageFormat.format(EncodingUtil.convert(Main.rsrcb,"privChatInviting"),name),40),
								 1);
		}
		// A new JFrame that is never shown serves only as the dialog's owner.
		final JFrame frame = new JFrame();
		final JDialog dialog = new JDialog(frame,EncodingUtil.convert(Main.rsrcb,"privateChat")+": "+machine.getServerName());
		JPanel contentPane = new JPanel();
		JLabel message = new JLabel(TextUtils.wordWrap(MessageFormat.format(EncodingUtil.convert(Main.rsrcb,"privChatInviting"),name),40));
		JButton yes = new JButton("Yes");
		yes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Nothing happens, and the dialog stays open, if machine or its HLC is null.
				if (machine != null) if (machine.getHLC() != null) try {
				    // Kept blocked while joining, creating the domain keyed by pcref, and opening
				    // the chat window. It is released once all three succeed, or on an I/O error.
				    machine.getHLC().setBlocked(true);
				    int id = machine.getHLC().requestPrivateChatJoin(pcref);
					machine.createDomain(new Integer(pcref));
					new PrivChatInterface(machine,pcref,sock,nick,id);
					machine.getHLC().setBlocked(false);
					dialog.setVisible(false);
				} catch (IOException ex) {
					// The error goes to the machine's interface and the dialog stays open.
					machine.getHLC().setBlocked(false);
					machine.getInterface().error(ex);
				}
			}
		});
		JButton no = new JButton("No");
		no.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A failed decline is dropped without a report, leaving the dialog open.
				if (machine != null) if (machine.getHLC() != null) try {
					machine.getHLC().sendPrivateChatDecline(pcref);
					dialog.setVisible(false);
				} catch (IOException ex) {
				}
			}
		});
		
        dialog.setContentPane(contentPane);
		contentPane.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		
		
		contentPane.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.weighty = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Message at (0,0); Yes and No share row 1 at columns 1 and 2, anchored to the bottom of
		// their cells.
		contentPane.add(message,gbc);
		gbc.gridy++;
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.SOUTH;
		contentPane.add(yes,gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.SOUTH;
		contentPane.add(no,gbc);
		dialog.pack();
		dialog.setVisible(true);
		// The dialog is packed and made visible first, then moved to the centre of the screen.
		GraphicUtils.setLocationToCenterOfScreen(dialog);
	}
}
