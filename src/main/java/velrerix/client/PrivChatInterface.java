package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import velrerix.hotline.HLProtocol;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;

/**
 * Window of one private chat room: its transcript, input line, subject and members, with
 * buttons to invite another user and to leave. Closing the window leaves the room.
 */
public class PrivChatInterface extends ChatWindow
	implements ActionListener, WindowListener, Child {

	static final int CHAT_BORDER_MARGIN = 4;

	Machine rlm;
	int pcref;
	int joinTaskId;

	JFrame f;
	JTextField input;
	JTextField subject;
	JList userList;
	DefaultListModel users;
	JButton invite;
	JButton leave;

	boolean closed;

	/**
	 * Opens the room and starts listening to the connection. It never waits for the server on
	 * the caller's thread, since the caller may hold the connection blocked.
	 *
	 * @param machine the connection
	 * @param pcref the room's reference
	 * @param sock socket of the user the room starts with (inviter or creator)
	 * @param nick nick of that user
	 * @param joinTaskId the join request whose reply lists the members, or -1 for the creator
	 */
	public PrivChatInterface(Machine machine, int pcref, int sock, String nick, int joinTaskId) {
		rlm = machine;
		this.pcref = pcref;
		this.joinTaskId = joinTaskId;

		users = new DefaultListModel();
		users.addElement(new User(sock, 0, 0, 0, nick));
		rlm.getHLC().addHLClientListener(this);

		Font textFont = (Font)Main.rlo.getProperty("Font.text");
		Insets margin = new Insets(CHAT_BORDER_MARGIN, CHAT_BORDER_MARGIN, CHAT_BORDER_MARGIN, CHAT_BORDER_MARGIN);

		f = new JFrame(EncodingUtil.convert(Main.rsrcb, "privateChat") + ": " + rlm.getServerName());
		Container contentPane = f.getContentPane();

		chat = new JTextPane();
		chat.setMargin(margin);
		chat.setEditable(false);
		chat.setFont(textFont);
		input = new JTextField("", 1);
		input.setMargin(margin);
		input.setFont(textFont);
		subject = new JTextField("", 1);
		subject.setFont((Font)Main.rlo.getProperty("Font.gui"));
		subject.setActionCommand("Subject");
		input.setActionCommand("Chat");

		userList = new JList(users);
		userList.setCellRenderer(new UserCellRenderer((Font)Main.rlo.getProperty("Font.list")));

		invite = new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.USER_ICON]));
		leave = new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.DISCONNECT_ICON]));
		GraphicUtils.removeButtonMargin(invite);
		GraphicUtils.removeButtonMargin(leave);
		invite.setActionCommand("Invite");
		leave.setActionCommand("Leave");
		invite.setToolTipText(EncodingUtil.convert(Main.rsrcb, "tooltipPrivChatInvite"));
		leave.setToolTipText(EncodingUtil.convert(Main.rsrcb, "tooltipPrivChatLeave"));

		input.addActionListener(this);
		input.getInputMap().put(KeyStroke.getKeyStroke("shift ENTER"), JTextField.notifyAction);
		subject.addActionListener(this);
		invite.addActionListener(this);
		leave.addActionListener(this);

		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		toolbar.add(invite);
		toolbar.add(leave);

		JPanel top = new JPanel(new BorderLayout(CHAT_BORDER_MARGIN, 0));
		top.add(new JLabel(EncodingUtil.convert(Main.rsrcb, "subject") + ": "), BorderLayout.WEST);
		top.add(subject, BorderLayout.CENTER);
		top.add(toolbar, BorderLayout.EAST);

		JPanel left = new JPanel(new BorderLayout(0, CHAT_BORDER_MARGIN));
		left.add(new JScrollPane(chat), BorderLayout.CENTER);
		left.add(input, BorderLayout.SOUTH);

		JScrollPane listPane = new JScrollPane(userList);
		listPane.setPreferredSize(new Dimension(140, 200));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, listPane);
		split.setResizeWeight(1.0);

		contentPane.setLayout(new BorderLayout(0, CHAT_BORDER_MARGIN));
		contentPane.add(top, BorderLayout.NORTH);
		contentPane.add(split, BorderLayout.CENTER);

		f.addWindowListener(this);
		f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		f.setSize(520, 320);
		GraphicUtils.setLocationToCenterOfScreen(f);

		rlm.getInterface().registerChild(this);
		f.setVisible(true);
		input.requestFocus();
		if (joinTaskId != -1)
			takeJoinList();
	}

	/**
	 * Sends chat lines, sets the subject, invites a user or leaves.
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		try {
			if (command.equals("Chat")) {
				String text = input.getText();
				if (text.trim().equals(""))
					return;
				// Shift+Enter or a "/me " prefix sends an action, as in the public chat.
				if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK
						|| (text.length() > 4 && text.substring(0, 4).equals("/me ")))
					rlm.getHLC().sendPrivateChatAction(pcref, text.startsWith("/me ") ? text.substring(4) : text);
				else
					rlm.getHLC().sendPrivateChat(pcref, text);
				input.setText("");
			} else if (command.equals("Subject")) {
				rlm.getHLC().requestPrivateChatSubject(pcref, subject.getText());
			} else if (command.equals("Invite")) {
				inviteUser();
			} else if (command.equals("Leave")) {
				close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			rlm.getInterface().error(ex);
		}
	}

	/**
	 * Asks which of the server's users to invite, on a thread of its own, since the server's
	 * user list has to be fetched first.
	 */
	void inviteUser() {
		new Thread("PrivChatInvite") {
			public void run() {
				try {
					HLProtocol.UserListComponent[] list = rlm.getHLC().getUserList();
					final User[] choices = new User[list.length];
					for (int i = 0; i < list.length; i++)
						choices[i] = new User(list[i].sock, i, list[i].clr, list[i].icon, list[i].nick) {
							public String toString() { return nick; }
						};
					if (choices.length == 0)
						return;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							Object o = JOptionPane.showInputDialog(f,
									EncodingUtil.convert(Main.rsrcb, "privChatInviteWho"),
									EncodingUtil.convert(Main.rsrcb, "privateChat"),
									JOptionPane.QUESTION_MESSAGE, null, choices, choices[0]);
							if (o != null) try {
								rlm.getHLC().requestPrivateChatInvite(((User)o).sock, pcref);
							} catch (IOException ex) {
								rlm.getInterface().error(ex);
							}
						}
					});
				} catch (Exception ex) {
					rlm.getInterface().error(ex);
				}
			}
		}.start();
	}

	/**
	 * Waits off the event thread for the reply to this window's join request, kept by the
	 * connection until taken here, and adds the members it lists.
	 */
	void takeJoinList() {
		new Thread("PrivChatJoin") {
			public void run() {
				try {
					HLProtocol.UserListComponent[] list =
						(HLProtocol.UserListComponent[])rlm.getHLC().waitFor(joinTaskId);
					for (int i = 0; i < list.length; i++)
						handlePrivateChatUserChange(pcref, list[i].sock, list[i].nick, list[i].icon, list[i].clr);
				} catch (Exception ex) {
					// A refused join reaches the connection's window through handleTaskError.
				}
			}
		}.start();
	}

	/**
	 * Shows a chat line of this room.
	 */
	public void handlePrivateChat(int ref, String msg) {
		if (ref != pcref)
			return;
		chat(msg.replace('\r', '\n'));
	}

	/**
	 * Shows the room's new subject.
	 */
	public void handlePrivateChatSubject(int ref, final String s) {
		if (ref != pcref)
			return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				subject.setText(s);
				f.setTitle(EncodingUtil.convert(Main.rsrcb, "privateChat") + ": "
						+ rlm.getServerName() + " - " + s);
			}
		});
	}

	/**
	 * Adds a member who joined, or updates one who changed.
	 */
	public void handlePrivateChatUserChange(int ref, final int sock, final String nick, final int icon, final int stats) {
		if (ref != pcref)
			return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				int i = indexOf(sock);
				User u = new User(sock, i < 0 ? users.size() : i, stats, icon, nick);
				if (i < 0)
					users.addElement(u);
				else
					users.set(i, u);
			}
		});
	}

	/**
	 * Removes a member who left.
	 */
	public void handlePrivateChatUserLeave(int ref, final int sock) {
		if (ref != pcref)
			return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				int i = indexOf(sock);
				if (i >= 0)
					users.remove(i);
			}
		});
	}

	/**
	 * Disables the room when the connection ends.
	 */
	public void handleDisconnect(String reason) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				input.setEnabled(false);
				subject.setEnabled(false);
				invite.setEnabled(false);
			}
		});
	}

	/**
	 * Returns the list position of the member with that socket, or -1.
	 */
	int indexOf(int sock) {
		for (int i = 0; i < users.size(); i++)
			if (((User)users.get(i)).sock == sock)
				return i;
		return -1;
	}

	/**
	 * Applies a new text font.
	 */
	public void displayPropertyChanged(String what, final Object property) {
		if (what.equals("textfont")) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					chat.setFont((Font)property);
					input.setFont((Font)property);
				}
			});
		}
	}

	/**
	 * Leaves the room and disposes the window; a second call does nothing.
	 */
	public void close() {
		if (closed)
			return;
		closed = true;
		if (rlm.getHLC() != null) {
			rlm.getHLC().removeHLClientListener(this);
			if (rlm.isConnected()) try {
				rlm.getHLC().requestPrivateChatLeave(pcref);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		f.setVisible(false);
		f.dispose();
		rlm.getInterface().unregisterChild(this);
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
	 * Closing the window leaves the room.
	 */
	public void windowClosing(WindowEvent e) { close(); }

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
}
