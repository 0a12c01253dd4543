/*
 * Shows a non-modal dialog for writing a news post on one connection and sends the text when Post
 * is pressed. The constructor builds the dialog, registers it as a child of the connection's
 * interface, then shows it. Post and Cancel both end in close(), which undoes that registration
 * and disposes the dialog. Text font changes arrive through displayPropertyChanged.
 */
package velrerix.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;
import velrerix.utils.TextUtils;

/**
 * Window to write a post to the flat news. The server sends the post back to every client, and
 * NewsInterface shows it from there.
 */
class PostInterface implements ActionListener, Child {
	Machine rlm;
	JDialog dialog;
	JTextArea text;
	JButton post;
	JButton cancel;

	PostInterface(Machine rlm) {
		this.rlm = rlm;
		// The last argument makes the dialog non-modal, so the shell frame that owns it stays
		// usable while the post is written.
		dialog = new JDialog(rlm.rli.getShell().f,
				EncodingUtil.convert(Main.rsrcb, "news") + ": " + rlm.getServerName(), false);

		text = new JTextArea(12, 60);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setMargin(new Insets(4, 4, 4, 4));
		text.setFont((Font)Main.rlo.getProperty("Font.text"));

		post = new JButton(EncodingUtil.convert(Main.rsrcb, "menuPost"));
		cancel = new JButton(EncodingUtil.convert(Main.rsrcb, "menuCancel"));
		post.setActionCommand("Post");
		cancel.setActionCommand("Cancel");
		post.setToolTipText(EncodingUtil.convert(Main.rsrcb, "tooltipPostNews"));
		post.addActionListener(this);
		cancel.addActionListener(this);
		// Escape anywhere in the dialog fires "Cancel", which closes without posting.
		cancel.registerKeyboardAction(this, "Cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(post);

		JPanel content = new JPanel(new BorderLayout(0, 4));
		content.setBorder(new EmptyBorder((Insets)Main.rlo.getProperty("BorderInsets")));
		content.add(new JScrollPane(text), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		// The title-bar close goes through close() too, so the child registration is always
		// undone.
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		dialog.pack();
		GraphicUtils.setLocationToCenterOfScreen(dialog);

		// Registered before it is shown; close() unregisters it.
		rlm.getInterface().registerChild(this);
		dialog.setVisible(true);
	}

	/**
	 * Posts the text, or discards it. An empty post is not sent and keeps the window open.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Post")) {
			// Whitespace-only text returns early and leaves the dialog open.
			if (text.getText().trim().equals(""))
				return;
			try {
				// Line breaks are sent as carriage returns, so "a\nb" goes out as "a\rb".
				rlm.getHLC().postNews(TextUtils.findAndReplace(text.getText(), "\n", "\r"));
			} catch (Exception ex) {
				ex.printStackTrace();
				rlm.getInterface().error(ex);
				// On a failed send the error is reported and the dialog stays open, keeping the
				// text.
				return;
			}
		}
		close();
	}

	/**
	 * Applies a new text font.
	 */
	public void displayPropertyChanged(String what, final Object property) {
		if (what.equals("textfont")) {
			// The change may arrive off the event thread, so the font is set there.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					text.setFont((Font)property);
				}
			});
		}
	}

	/**
	 * Unregisters and disposes the window.
	 */
	public void close() {
		rlm.getInterface().unregisterChild(this);
		dialog.setVisible(false);
		dialog.dispose();
	}
}
