package velrerix.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import velrerix.hotline.HLClientAdapter;
import velrerix.hotline.HLProtocol;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;

/**
 * Account editor for administrators. With a login it reads that account from the server and
 * saves changes back or deletes it; with an empty login, or one the server does not know, it
 * creates a new account.
 */
class UserEditInterface extends HLClientAdapter implements ActionListener, Child {

	/**
	 * The privilege bits offered as check boxes, in the byte order the account holds them.
	 */
	static final long[] PRIVILEGE_BITS = {
		0x80L, 0x40L, 0x20L, 0x10L, 0x08L, 0x04L, 0x02L, 0x01L,
		0x8000L, 0x4000L, 0x2000L, 0x1000L, 0x0800L, 0x0400L, 0x0200L, 0x0100L,
		0x800000L, 0x400000L, 0x200000L, 0x100000L, 0x80000L, 0x40000L, 0x20000L, 0x10000L,
		0x80000000L, 0x40000000L, 0x20000000L, 0x10000000L, 0x08000000L, 0x04000000L, 0x02000000L, 0x01000000L,
		0x8000000000L, 0x4000000000L, 0x2000000000L, 0x1000000000L, 0x0800000000L, 0x0400000000L
	};

	/**
	 * Bundle keys of the check box labels, one per entry of PRIVILEGE_BITS.
	 */
	static final String[] PRIVILEGE_KEYS = {
		"Privilege_DeleteFile", "Privilege_UploadFile", "Privilege_DownloadFile", "Privilege_RenameFile",
		"Privilege_MoveFile", "Privilege_CreateFolder", "Privilege_DeleteFolder", "Privilege_RenameFolder",
		"Privilege_MoveFolder", "Privilege_ReadChat", "Privilege_SendChat", "Privilege_OpenChat",
		"Privilege_CloseChat", "Privilege_ShowInList", "Privilege_CreateUser", "Privilege_DeleteUser",
		"Privilege_OpenUser", "Privilege_ModifyUser", "Privilege_ChangeOwnPassword", "Privilege_SendMessage",
		"Privilege_NewsReadArticle", "Privilege_NewsPostArticle", "Privilege_DisconnectUser", "Privilege_CannotBeDisconnected",
		"Privilege_GetClientInfo", "Privilege_UploadAnywhere", "Privilege_AnyName", "Privilege_NoAgreement",
		"Privilege_SetFileComment", "Privilege_SetFolderComment", "Privilege_ViewDropBoxes", "Privilege_MakeAlias",
		"Privilege_Broadcast", "Privilege_NewsDeleteArticle", "Privilege_NewsCreateCategory", "Privilege_NewsDeleteCategory",
		"Privilege_NewsCreateFolder", "Privilege_NewsDeleteFolder"
	};

	Machine rlm;
	JFrame f;
	JTextField login;
	JTextField nick;
	JPasswordField password;
	JCheckBox[] privileges;
	JButton save;
	JButton delete;
	JButton cancel;

	/** True until an existing account has been read. */
	boolean isNew = true;
	/** Set once the password field has been edited. */
	boolean passwordChanged;
	/** Privileges as read, so bits without a check box are kept. */
	long readPrivileges;
	int readTask = -1;
	int saveTask = -1;
	int deleteTask = -1;

	UserEditInterface(Machine rlm, String accountLogin) {
		this.rlm = rlm;

		Font guiFont = (Font)Main.rlo.getProperty("Font.gui");
		f = new JFrame(EncodingUtil.convert(Main.rsrcb, "account") + ": " + rlm.getServerName());

		login = new JTextField(accountLogin, 16);
		nick = new JTextField(accountLogin, 16);
		password = new JPasswordField(16);
		password.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { passwordChanged = true; }
			public void removeUpdate(DocumentEvent e) { passwordChanged = true; }
			public void changedUpdate(DocumentEvent e) { passwordChanged = true; }
		});

		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		fields.add(new JLabel(EncodingUtil.convert(Main.rsrcb, "login") + ":"));
		fields.add(login);
		fields.add(new JLabel(EncodingUtil.convert(Main.rsrcb, "password") + ":"));
		fields.add(password);
		fields.add(new JLabel(EncodingUtil.convert(Main.rsrcb, "nick") + ":"));
		fields.add(nick);

		JPanel privPanel = new JPanel(new GridLayout(0, 2));
		privileges = new JCheckBox[PRIVILEGE_BITS.length];
		for (int i = 0; i < privileges.length; i++) {
			privileges[i] = new JCheckBox(EncodingUtil.convert(Main.rsrcb, PRIVILEGE_KEYS[i]));
			privileges[i].setFont(guiFont);
			privPanel.add(privileges[i]);
		}
		JScrollPane privScroll = new JScrollPane(privPanel);
		privScroll.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), EncodingUtil.convert(Main.rsrcb, "privileges")));

		save = new JButton(EncodingUtil.convert(Main.rsrcb, "menuSave"));
		delete = new JButton(EncodingUtil.convert(Main.rsrcb, "menuDelete"));
		cancel = new JButton(EncodingUtil.convert(Main.rsrcb, "menuCancel"));
		save.setActionCommand("Save");
		delete.setActionCommand("Delete");
		cancel.setActionCommand("Cancel");
		save.addActionListener(this);
		delete.addActionListener(this);
		cancel.addActionListener(this);
		cancel.registerKeyboardAction(this, "Cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		delete.setEnabled(false);

		JPanel buttons = new JPanel(new BorderLayout());
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		right.add(cancel);
		right.add(save);
		buttons.add(delete, BorderLayout.WEST);
		buttons.add(right, BorderLayout.EAST);

		JPanel content = new JPanel(new BorderLayout(0, 4));
		content.setBorder(new EmptyBorder((Insets)Main.rlo.getProperty("BorderInsets")));
		content.add(fields, BorderLayout.NORTH);
		content.add(privScroll, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		f.setContentPane(content);
		f.getRootPane().setDefaultButton(save);
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		f.pack();
		GraphicUtils.setLocationToCenterOfScreen(f);

		rlm.getInterface().registerChild(this);
		rlm.getHLC().addHLClientListener(this);
		if (!accountLogin.equals("")) {
			login.setEditable(false);
			// The lock keeps the reply from being handled before its task id is known.
			synchronized (this) {
				try {
					readTask = rlm.getHLC().requestAccountRead(accountLogin);
				} catch (IOException ex) {
					rlm.getInterface().error(ex);
				}
			}
		}
		f.setVisible(true);
	}

	/**
	 * Returns the privileges checked in the window, with the bits that have no check box kept.
	 */
	long getPrivileges() {
		long p = readPrivileges;
		for (int i = 0; i < privileges.length; i++) {
			if (privileges[i].isSelected())
				p |= PRIVILEGE_BITS[i];
			else
				p &= ~PRIVILEGE_BITS[i];
		}
		return p;
	}

	/**
	 * Saves, deletes or closes.
	 */
	public synchronized void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		try {
			if (command.equals("Save")) {
				if (login.getText().equals(""))
					return;
				if (isNew)
					saveTask = rlm.getHLC().requestAccountCreate(login.getText(), nick.getText(),
							new String(password.getPassword()), getPrivileges());
				else
					saveTask = rlm.getHLC().requestAccountModify(login.getText(), nick.getText(),
							passwordChanged ? new String(password.getPassword()) : null, getPrivileges());
			} else if (command.equals("Delete")) {
				deleteTask = rlm.getHLC().requestAccountDelete(login.getText());
			} else if (command.equals("Cancel")) {
				close();
			}
		} catch (IOException ex) {
			rlm.getInterface().error(ex);
		}
	}

	/**
	 * Fills the window with the account read from the server.
	 */
	public synchronized void handleAccountInfo(int id, final HLProtocol.AccountInfo account) {
		if (id != readTask)
			return;
		isNew = false;
		readPrivileges = account.privileges;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				nick.setText(account.nick);
				// The server never sends the password; the field shows a placeholder until edited.
				password.setText("xxxxxxxx");
				passwordChanged = false;
				for (int i = 0; i < privileges.length; i++)
					privileges[i].setSelected((account.privileges & PRIVILEGE_BITS[i]) != 0);
				delete.setEnabled(true);
			}
		});
	}

	/**
	 * Closes the window once a save or delete went through.
	 */
	public synchronized void handleTaskComplete(int task) {
		if (task == saveTask || task == deleteTask) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					close();
				}
			});
		}
	}

	/**
	 * A failed read (the connection shows the refusal) leaves the window creating a new account
	 * of that login.
	 */
	public synchronized void handleTaskError(int task, String reason) {
		if (task == readTask) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					login.setEditable(true);
				}
			});
		}
	}

	/**
	 * The editor uses the GUI font only, so no preference change concerns it.
	 */
	public void displayPropertyChanged(String what, Object property) {}

	/**
	 * Stops listening and disposes the window.
	 */
	public void close() {
		if (rlm.getHLC() != null)
			rlm.getHLC().removeHLClientListener(this);
		rlm.getInterface().unregisterChild(this);
		f.dispose();
	}
}
