/*
 * Builds a non-modal dialog for editing a user's nick and icon number, with the nick panel above
 * the icon panel and Cancel/Send buttons underneath. The constructor lays everything out and
 * registers the dialog as a child of the machine's interface. Send, Enter (Send is the default
 * button), Escape, the Cancel button and the title-bar close all go through actionPerformed or
 * windowClosing. Send first asks for the nick change and then the icon change through the
 * machine's HLC. closeWindow runs close, which disables Send and unregisters the child, and then
 * disposes the dialog and clears dialog and rlm. After that, any method that uses them throws.
 */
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
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import velrerix.hotline.HLProtocol;
import velrerix.utils.EncodingUtil;
import velrerix.utils.TextUtils;

public abstract class ChangeNickIconInterface
	implements ActionListener, WindowListener, Child {


	// Member Variables --------------------------------------------------------

	Machine rlm;
	User user;

	Container contentPane;
	JTextField icon;
	JTextField nick;

	JButton send;
	JButton cancel;

	JScrollPane iconScrollPane;
	JScrollPane nickScrollPane;

	JDialog		dialog;

	HLProtocol hlp;


	// Constructors ------------------------------------------------------------

	/**
	 * Sets up the dialog window.
	 */
	public ChangeNickIconInterface(Machine m, User us) {
		
		rlm = m;
		// A failure during setup is only printed, so the object can end up half-built and never
		// registered.
		try { initChangeNickIconInterface( us); }
		catch(Exception e) {
			e.printStackTrace(); 
		}
	}


	// Methods -----------------------------------------------------------------

	/**
	 * Sets up the dialog window.
	 */
	private void initChangeNickIconInterface( User us) 
		throws Exception {
			
		user = us;
	
		// The title pattern's placeholders are filled from this fixed argument.
		Object[] messageArgs = { "test" };
		Font guiFont = (Font)Main.rlo.getProperty("Font.gui");


		dialog = new JDialog(
					rlm.rli.getShell().f,
					MessageFormat.format(
						EncodingUtil.convert(
							Main.rsrcb, "nickAndIcon"), messageArgs)
					
					, false);
		// The title-bar close button goes through windowClosing.
		dialog.addWindowListener(this);

		contentPane = dialog.getContentPane();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		
		// The icon number is shown as editable text and is parsed back only when Send is pressed.
		icon = new JTextField( String.valueOf(user.icon));
		nick = new JTextField( user.nick );
		icon.setMargin(new Insets(4, 4, 4, 4));
		nick.setMargin(new Insets(4, 4, 4, 4));
		iconScrollPane = new JScrollPane(icon);
		nickScrollPane = new JScrollPane(nick);


		JPanel iconPane = new JPanel();
		JPanel nickPane = new JPanel();
		
		JPanel buttonPanel = new JPanel();

		send = new JButton(EncodingUtil.convert(Main.rsrcb, "menuSend"));
		cancel = new JButton(EncodingUtil.convert(Main.rsrcb, "menuCancel"));

		Border emptyBorder = new EmptyBorder(
						(Insets)Main.rlo.getProperty(
							"BorderInsets"));

		Border iconTitleBorder = BorderFactory.createTitledBorder(
						BorderFactory.createEtchedBorder(),
						EncodingUtil.convert(Main.rsrcb, "changeIcon"));
						
		Border nickTitleBorder = BorderFactory.createTitledBorder(
						BorderFactory.createEtchedBorder(),
						EncodingUtil.convert(Main.rsrcb, "changeNick"));
						

		Border iconBorder = BorderFactory.createCompoundBorder(iconTitleBorder, emptyBorder);
		Border nickBorder = BorderFactory.createCompoundBorder(nickTitleBorder, emptyBorder);

		contentPane.setLayout(gbl);
		iconPane.setLayout(new GridBagLayout()); nickPane.setLayout(new GridBagLayout());
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		icon.setFont((Font)Main.rlo.getProperty("Font.text"));
		icon.setCaretPosition(0);
		nick.setFont((Font)Main.rlo.getProperty("Font.text"));
		nick.setCaretPosition(0);

		dialog.getRootPane().setDefaultButton(send);

		// The command is set explicitly, so the check in actionPerformed does not depend on the
		// localised label.
		send.setActionCommand("Send");
		send.setMnemonic('S');

		send.setToolTipText(EncodingUtil.convert(Main.rsrcb, "tooltipMesSend"));

		cancel.setMnemonic('D');

		cancel.setToolTipText(EncodingUtil.convert(Main.rsrcb, "tooltipMesDiscard"));

		iconPane.setBorder(iconBorder);
		nickPane.setBorder(nickBorder);

		// Escape anywhere in the dialog sends "Cancel", which takes the closing branch of
		// actionPerformed.
		cancel.registerKeyboardAction(this, "Cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		send.addActionListener(this);
		cancel.addActionListener(this);

		// One constraints object is reused for every add, so each later change carries over to the
		// following adds.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.ipadx = 1;
		gbc.ipady = 5;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridwidth = 2;

		gbc.fill = GridBagConstraints.BOTH;

		// Each inner pane holds a single scroll pane. Because of that, the gridy bump before the
		// nick add has no visible effect inside its own pane.
		iconPane.add(iconScrollPane, gbc);
		gbc.gridy++;
		nickPane.add(nickScrollPane, gbc);

		buttonPanel.add(cancel);
		buttonPanel.add(send);

		gbc.insets	 = (Insets)Main.rlo.getProperty(
							"BorderInsets");
							
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		
		contentPane.add(nickPane, gbc);
		gbc.gridy++;
		contentPane.add(iconPane , gbc);

		// Setting gridy to 1 and then incrementing it puts the buttons in row 2, below the nick
		// (row 0) and icon (row 1) panes.
		gbc.gridy = 1;
		// Zero weights let the two text panes take all the extra space when the dialog is resized.
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets(0, 0, 0, 8);

		gbc.gridy++;
		contentPane.add(buttonPanel , gbc);


		dialog.pack();

		// Centring needs the size that pack computes. For example, a 1920x1080 screen and a
		// 300x200 dialog give the location (810, 440).
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension w = dialog.getSize();
		dialog.setLocation(
			d.width  /2 - w.width  / 2,
			d.height /2 - w.height / 2);

		rlm.getInterface().registerChild(this);
	} 

	/**
	 * Sets this window's title.
	 */
	public void setTitle(String title) { dialog.setTitle(title); }

	/**
	 * Shows or hides the nick and icon dialog.
	 */
	public void setVisible(boolean state) { dialog.setVisible(state); }


	// Interface Implementations -----------------------------------------------

	/**
	 * Sends the nick and icon change, or closes the window.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getActionCommand().equals("Send")){
				// In the nick, newlines are replaced with carriage returns before it is sent.
				rlm.getHLC().requestChangeNick(
					user.sock,
					TextUtils.findAndReplace(	nick.getText(), 
								"\n", 
								"\r")
					);
				// A non-numeric icon throws here, after the nick request has already gone out. The
				// error is reported and the window stays open.
				rlm.getHLC().requestChangeIcon(
					user.sock,
					Integer.parseInt(icon.getText())
					);					
					
				closeWindow();
			} else { // perhaps "Cancel"
				closeWindow();
			}
		} catch(Exception ex) {
			ex.printStackTrace(); 
			rlm.getInterface().error(ex); 
		}
	}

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
		// Disabling Send keeps it from firing a second request while the window is closing.
		send.setEnabled(false);
		
		try { if(rlm.getInterface() != null) rlm.getInterface().unregisterChild(this); }
		catch(Exception e) {
			e.printStackTrace(); 
		}
	} 

	// Non-Public Methods ------------------------------------------------------

	/**
	 * Called in a variety of places to make sure the global resources get
	 * properly freed since this instance is definitely closing.
	 */
	void closeWindow() {
		// close must run first, because it still needs rlm to unregister the child before rlm is
		// cleared below.
		close();
		dialog.setVisible(false); 
		dialog.dispose();
		// Once dialog and rlm are null, setTitle, setVisible and actionPerformed will throw on
		// this instance.
		dialog = null;
		
		rlm = null;
	}

	public void displayPropertyChanged(final String what, final Object property) {
		// Only "textfont" changes are handled, and the property must be a Font or the cast throws.
		if (what.equals("textfont")) {
			// The change is run on the event dispatch thread, because the caller's thread is not
			// known.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					icon.setFont((Font)property);

					// Setting the text again and moving the caret to 0 makes each field show its
					// start under the new font.
					icon.setEnabled(false);
					icon.setText(icon.getText());
					icon.setCaretPosition(0);
					icon.setEnabled(true);
					
					nick.setFont((Font)property);

					nick.setEnabled(false);
					nick.setText(nick.getText());
					nick.setCaretPosition(0);
					nick.setEnabled(true);
				}
			});
		}
	}


}
