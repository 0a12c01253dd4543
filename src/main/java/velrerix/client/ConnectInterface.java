/*
 * Builds a connection dialog whose widgets are created once by build() on the Swing event thread
 * and then read by actionPerformed, checkEntries and saveBookmark. The constructors only fill the
 * widgets and show the dialog on request. Cancel, whether from the button or Escape, hides the
 * dialog. Connect and Bookmark first pass checkEntries, which returns the port or -1. Connect then
 * hides the dialog and hands the entries to a new ConnectionInterface, while Bookmark writes them
 * to an HLBookmarkFile in Path.Bookmarks and tells the parent that the bookmark entries changed.
 */
package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import velrerix.hotline.HLBookmarkFile;
import velrerix.utils.EncodingUtil;
import velrerix.utils.FilenameUtils;
import velrerix.utils.GraphicUtils;

/**
 * The "New connection" dialog: address, port, login, password, name, nick, encoding and the three
 * automatic choices. Connect opens the connection, the bookmark button saves the entries as a
 * bookmark. The dialog is hidden, not disposed, so it can be shown again.
 */
public class ConnectInterface implements ActionListener
{
	/**
	 * The widget fields below stay null until build() has run, so show() and actionPerformed
	 * depend on the constructor having completed it.
	 */
	Parent parent;
	JDialog dialog;
	JTextField address, port, login, name, nick;
	JPasswordField password;
	JComboBox encoding;
	JCheckBox autoConnect, autoAcceptAgreement, autoLoadFileList;
	JButton connect, bookmark, cancel;

	/**
	 * An empty dialog with the defaults of the options, shown at once.
	 */
	public ConnectInterface(Parent parent)
	{
		// Address, login, password and name start empty and the port starts as "5500"; the nick,
		// encoding and three check boxes come from the options.
		this(parent, "", "5500", "", "", "", Main.rlo.getStringProperty("User.Nick"),
				Main.rlo.getStringProperty("defaultEncoding"),
				Main.rlo.getBooleanProperty("Toggle.AutoConnectDefault"),
				Main.rlo.getBooleanProperty("Toggle.AutoAcceptAgreementDefault"),
				Main.rlo.getBooleanProperty("Toggle.AutoLoadFileListDefault"), true);
	}

	/**
	 * A dialog filled with these entries; shown at once when showNow is set.
	 */
	public ConnectInterface(Parent parent, final String address, final String port, final String login,
			final String password, final String serverName, final String nick, final String encoding,
			final boolean autoConnect, final boolean autoAcceptAgreement,
			final boolean autoLoadFileList, final boolean showNow)
	{
		this.parent = parent;
		Runnable build = new Runnable()
		{
			public void run()
			{
				build(address, port, login, password, serverName, nick, encoding, autoConnect,
						autoAcceptAgreement, autoLoadFileList);
				if (showNow)
					show(true);
			}
		};
		// invokeAndWait throws when called on the event thread, so the build runs directly there;
		// from any other thread the constructor waits, so the widgets exist once it returns.
		if (SwingUtilities.isEventDispatchThread())
			build.run();
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(build);
			}
			catch (Exception e)
			{
				// A failure inside build or an interrupted wait is only printed, and the widget
				// fields may then remain null.
				e.printStackTrace();
			}
		}
	}

	void build(String addressText, String portText, String loginText, String passwordText,
			String serverName, String nickText, String encodingName, boolean autoConnectSelected, boolean autoAcceptAgreementSelected,
			boolean autoLoadFileListSelected)
	{
		// Only a Shell parent supplies an owner frame; any other parent gives an ownerless dialog.
		Frame owner = parent instanceof Shell ? ((Shell) parent).f : null;
		dialog = new JDialog(owner, EncodingUtil.convert(Main.rsrcb, "menuNewConnection"));
		Font font = (Font) Main.rlo.getProperty("Font.gui");

		address = new JTextField(addressText, 20);
		port = new JTextField(portText, 6);
		login = new JTextField(loginText, 12);
		password = new JPasswordField(passwordText, 12);
		name = new JTextField(serverName, 20);
		nick = new JTextField(nickText, 12);
		encoding = new JComboBox(EncodingUtil.getAvailableEncodingList());
		// The combo box is not editable, so an encoding name missing from the list leaves the
		// selection as it was.
		encoding.setSelectedItem(encodingName);
		autoConnect = new JCheckBox(EncodingUtil.convert(Main.rsrcb, "autoConnectDefault"), autoConnectSelected);
		autoAcceptAgreement = new JCheckBox(EncodingUtil.convert(Main.rsrcb, "autoAcceptAgreementDefault"), autoAcceptAgreementSelected);
		autoLoadFileList = new JCheckBox(EncodingUtil.convert(Main.rsrcb, "autoLoadFileListDefault"), autoLoadFileListSelected);

		// Two columns with as many rows as needed give one row per label and input pair.
		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		// inputs and labels are parallel arrays, so adding a field means adding it to both at the
		// same index.
		JComponent[] inputs = { address, port, login, password, name, nick, encoding };
		String[] labels = { "address", "ServerPort", "login", "password", "name", "nick", "encoding" };
		for (int i = 0; i < inputs.length; i++)
		{
			JLabel l = new JLabel(EncodingUtil.convert(Main.rsrcb, labels[i]));
			l.setFont(font);
			inputs[i].setFont(font);
			fields.add(l);
			fields.add(inputs[i]);
		}
		JPanel checks = new JPanel(new GridLayout(0, 1));
		checks.add(autoConnect);
		checks.add(autoAcceptAgreement);
		checks.add(autoLoadFileList);

		connect = new JButton(EncodingUtil.convert(Main.rsrcb, "connect"));
		connect.setActionCommand("Connect");
		bookmark = new JButton(EncodingUtil.convert(Main.rsrcb, "menuAddBookmark"));
		bookmark.setActionCommand("Bookmark");
		cancel = new JButton(EncodingUtil.convert(Main.rsrcb, "menuCancel"));
		cancel.setActionCommand("Cancel");
		JPanel buttons = new JPanel();
		JButton[] bs = { bookmark, cancel, connect };
		for (int i = 0; i < bs.length; i++)
		{
			bs[i].setFont(font);
			bs[i].addActionListener(this);
			buttons.add(bs[i]);
		}

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(fields, BorderLayout.NORTH);
		content.add(checks, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		// Escape anywhere in the dialog sends "Cancel" to actionPerformed, which hides the dialog.
		content.registerKeyboardAction(this, "Cancel", KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.setContentPane(content);
		// Enter presses Connect.
		dialog.getRootPane().setDefaultButton(connect);
		dialog.pack();
		GraphicUtils.setLocationToCenterOfScreen(dialog);
	}

	public void show(boolean visible)
	{
		dialog.setVisible(visible);
		if (visible)
			dialog.toFront();
	}

	/**
	 * The port entered, or -1 (after telling the user) when the entries can't be used.
	 */
	int checkEntries()
	{
		// An address of only blanks counts as empty.
		if (address.getText().trim().length() == 0)
		{
			new Error(dialog, EncodingUtil.convert(Main.rsrcb, "emptyAddress"));
			return -1;
		}
		try
		{
			// The port is parsed after trimming, so " 5500 " gives 5500; text that is not a number
			// gives -1 after the message.
			return Integer.parseInt(port.getText().trim());
		}
		catch (NumberFormatException e)
		{
			new Error(dialog, EncodingUtil.convert(Main.rsrcb, "badPort"));
			return -1;
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// Cancel is handled before any check, so it works even when the entries are invalid.
		if (e.getActionCommand().equals("Cancel"))
		{
			show(false);
			return;
		}
		// Both Connect and Bookmark need a usable address and port, so -1 stops either one.
		int p = checkEntries();
		if (p < 0)
			return;
		if (e.getActionCommand().equals("Connect"))
		{
			show(false);
			// Address and name are trimmed but login and nick are not; an address like "host:6000"
			// then overrides p inside ConnectionInterface.
			new ConnectionInterface(address.getText().trim(), p, login.getText(),
					new String(password.getPassword()), name.getText().trim(), nick.getText(),
					(String) encoding.getSelectedItem(), autoConnect.isSelected(),
					autoAcceptAgreement.isSelected(), autoLoadFileList.isSelected());
		}
		else if (e.getActionCommand().equals("Bookmark"))
		{
			saveBookmark(p);
		}
	}

	/**
	 * Saves the entries as a bookmark named after the name (or the address), as Shell does.
	 */
	void saveBookmark(int p)
	{
		// A blank name falls back to the trimmed address, so a bookmark with only an address is
		// named after it.
		String bookmarkName = name.getText().trim().length() > 0 ? name.getText().trim() : address.getText().trim();
		File dir = (File) Main.rlo.getProperty("Path.Bookmarks");
		try
		{
			// Missing parent folders are created, and a failure is turned into an IOException so
			// it reaches the same error message as a failed store.
			if (!dir.exists() && !dir.mkdirs())
				throw new IOException("cannot create " + dir);
			HLBookmarkFile bmf = new HLBookmarkFile(new File(dir, FilenameUtils.qualify(bookmarkName)));
			bmf.put("address", address.getText().trim());
			// The parsed number is stored rather than the raw text, so BookmarkInterface can read
			// it back with parseInt.
			bmf.put("port", Integer.toString(p));
			bmf.put("login", login.getText());
			bmf.put("password", new String(password.getPassword()));
			bmf.put("nick", nick.getText());
			bmf.put("encoding", (String) encoding.getSelectedItem());
			// Check boxes are saved as the text "true" or "false", which BookmarkInterface reads
			// back with getBoolean.
			bmf.put("autoConnect", autoConnect.isSelected() ? "true" : "false");
			bmf.put("autoAcceptAgreement", autoAcceptAgreement.isSelected() ? "true" : "false");
			bmf.put("autoLoadFileList", autoLoadFileList.isSelected() ? "true" : "false");
			bmf.store();
		}
		catch (IOException ex)
		{
			new Error(dialog, EncodingUtil.convert(Main.rsrcb, "CouldNotSaveBookmark") + ": " + ex.getMessage());
		}
		// This runs even after a failed save; BookmarkInterface reacts to "bookmarkentries" by
		// reading the folder again.
		parent.displayPropertyChanged("bookmarkentries", "");
	}
}
