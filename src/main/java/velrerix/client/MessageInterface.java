package velrerix.client;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import velrerix.utils.EncodingUtil;

/**
 * Base for the non-modal private message windows owned by the shell frame. A received message
 * is shown read-only with a reply button; a message to send is editable. The window registers
 * itself as a child of the interface and is shown by subclasses.
 */
public abstract class MessageInterface
	implements ActionListener, WindowListener, Child {


	// Member Variables --------------------------------------------------------

	Machine rlm;
	User user;

	Container contentPane;
	JTextComponent message;

	JButton send;
	JButton cancel;

	JScrollPane scrollPane;

	JDialog		dialog;


	// Constructors ------------------------------------------------------------

	/**
	 * Sets up the dialog window without showing it.
	 *
	 * @param m the connection
	 * @param us the other party
	 * @param received true for a received message (read-only, Send becomes Reply)
	 */
	public MessageInterface(Machine m, User us, boolean received) {

		rlm = m;
		user = us;
		try { initMessageInterface(received); }
		catch(Exception e) {
			e.printStackTrace();
		}
	}


	// Methods -----------------------------------------------------------------

	/**
	 * Sets up the dialog window.
	 */
	private void initMessageInterface(boolean received)
		throws Exception {

		dialog = new JDialog(rlm.rli.getShell().f, false);

		contentPane = dialog.getContentPane();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		JTextArea area = new JTextArea(10, 40);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setMargin(new Insets(4, 4, 4, 4));
		area.setEditable(!received);
		message = area;
		scrollPane = new JScrollPane(message);

		JPanel messagePane = new JPanel();
		JPanel buttonPanel = new JPanel();

		send = new JButton(EncodingUtil.convert(Main.rsrcb, received ? "menuReply" : "menuSend"));
		cancel = new JButton(EncodingUtil.convert(Main.rsrcb, "menuCancel"));

		Border emptyBorder = new EmptyBorder(
						(Insets)Main.rlo.getProperty(
							"BorderInsets"));

		Border lineBorder = BorderFactory.createTitledBorder(
						BorderFactory.createEtchedBorder(),
						EncodingUtil.convert(Main.rsrcb, "message"));

		contentPane.setLayout(gbl);
		messagePane.setLayout(new GridBagLayout());
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		message.setFont((Font)Main.rlo.getProperty("Font.text"));

		// Send (or Reply) is the default button; in an editable text area Enter still starts a
		// new line.
		dialog.getRootPane().setDefaultButton(send);

		send.setActionCommand("Send");
		send.setMnemonic('S');
		send.setToolTipText(EncodingUtil.convert(Main.rsrcb, "tooltipMesSend"));

		cancel.setActionCommand("Cancel");
		cancel.setMnemonic('D');
		cancel.setToolTipText(EncodingUtil.convert(Main.rsrcb, "tooltipMesDiscard"));

		messagePane.setBorder(BorderFactory.createCompoundBorder(lineBorder, emptyBorder));

		// Escape anywhere in the window fires "Cancel".
		cancel.registerKeyboardAction(this, "Cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		send.addActionListener(this);
		cancel.addActionListener(this);
		dialog.addWindowListener(this);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		messagePane.add(scrollPane, gbc);

		buttonPanel.add(cancel);
		buttonPanel.add(send);

		gbc.insets = (Insets)Main.rlo.getProperty("BorderInsets");
		contentPane.add(messagePane, gbc);

		gbc.gridy++;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 0, 8);
		contentPane.add(buttonPanel, gbc);

		dialog.pack();

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension w = dialog.getSize();
		dialog.setLocation(
			d.width  /2 - w.width  / 2,
			d.height /2 - w.height / 2);

		// Registration is undone in close().
		rlm.getInterface().registerChild(this);
	}

	/**
	 * Sets this window's title.
	 */
	public void setTitle(String title) { dialog.setTitle(title); }

	/**
	 * Shows or hides the message window.
	 */
	public void setVisible(boolean state) { dialog.setVisible(state); }


	// Interface Implementations -----------------------------------------------

	/**
	 * Handles the Send and Cancel buttons.
	 */
	public abstract void actionPerformed(ActionEvent e);

	/**
	 * Called when this window activates.
	 */
	public void windowActivated(WindowEvent e) {}

	/**
	 * Called when this window deactivates.
	 */
	public void windowDeactivated(WindowEvent e) {}

	/**
	 * Called after this window closes.
	 */
	public void windowClosed(WindowEvent e) {}

	/**
	 * Called before this window closes.
	 */
	public void windowClosing(WindowEvent e) { closeWindow(); }

	/**
	 * Called when this window is iconified.
	 */
	public void windowIconified(WindowEvent e) {}

	/**
	 * Called when this window is uniconified.
	 */
	public void windowDeiconified(WindowEvent e) {}

	/**
	 * Called after this window opens.
	 */
	public void windowOpened(WindowEvent e) {}

	/**
	 * Closes this instance.
	 */
	public void close() {
		send.setEnabled(false);

		try { if(rlm.getInterface() != null) rlm.getInterface().unregisterChild(this); }
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	// Non-Public Methods ------------------------------------------------------

	/**
	 * Unregisters and disposes the window; a second call does nothing.
	 */
	void closeWindow() {
		if (dialog == null)
			return;
		close();
		dialog.setVisible(false);
		dialog.dispose();
		dialog = null;
	}

	/**
	 * Applies a new text font.
	 */
	public void displayPropertyChanged(final String what, final Object property) {
		if (what.equals("textfont")) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					message.setFont((Font)property);
				}
			});
		}
	}


}
