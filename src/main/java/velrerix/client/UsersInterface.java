/*
 * Shows a connection's users in a single-selection list and keeps it in step with the server. Each
 * user-list, change and leave event from the Machine's client is applied to the UserListModel on
 * the Swing event thread. The toolbar is built only when the first full user list arrives, so
 * valueChanged and the gap setting do nothing before then. The object stays a client listener from
 * construction until close() removes it.
 */
package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import velrerix.hotline.HLClientAdapter;
import velrerix.hotline.HLProtocol;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;

/**
 * The user list of a connection, kept up to date from the server's user list, joins, changes and
 * leaves. Its UserToolBar acts on the selected user; it is made after the login, when the server
 * version that decides its buttons is known.
 */
public class UsersInterface extends HLClientAdapter implements ActionListener, ListSelectionListener
{
	Machine rlm;
	UserListModel model = new UserListModel();
	/**
	 * Backed by model, so edits to the model show up here; selection changes reach valueChanged
	 * through the listener added in the constructor.
	 */
	JList list = new JList(model);
	UserCellRenderer renderer;
	UserToolBar toolBar;
	JPanel toolBarHolder = new JPanel(new BorderLayout());
	JPanel panel = new JPanel(new BorderLayout());

	public UsersInterface(Machine rlm)
	{
		this.rlm = rlm;
		// The renderer and the list both take the same font property; displayPropertyChanged keeps
		// them matched later.
		renderer = new UserCellRenderer((Font) Main.rlo.getProperty("Font.list"));
		renderer.setUserListGapEnabled(Main.rlo.getBooleanProperty("Toggle.UserListSeparator"));
		list.setCellRenderer(renderer);
		list.setFont((Font) Main.rlo.getProperty("Font.list"));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setBackground(Options.commonBG);
		list.setForeground(Options.commonFG);
		list.addListSelectionListener(this);
		panel.add(toolBarHolder, BorderLayout.NORTH);
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		rlm.getHLC().addHLClientListener(this);
	}

	public JComponent getComponent()
	{
		return panel;
	}

	public User getSelectedUser()
	{
		return (User) list.getSelectedValue();
	}

	/**
	 * The user with this socket, or null.
	 */
	public User getUser(int sock)
	{
		return model.getUserBySock(sock);
	}

	/**
	 * Builds the toolbar once the server version is known, with the account and broadcast
	 * buttons after the UserToolBar's own.
	 */
	void makeToolBar()
	{
		// handleUserList calls this on every list, so this guard builds the toolbar only once.
		if (toolBar != null)
			return;
		// The toolbar starts with whatever user is selected at build time.
		toolBar = new UserToolBar(rlm, getSelectedUser());
		// Clicks on reload go to actionPerformed, which acts only on the ActivateReload command.
		toolBar.reload.addActionListener(this);
		toolBar.addSeparator();
		toolBar.add(button(Options.NEWUSER_ICON, "ActivateNewUser", "tooltipNewUser"));
		toolBar.add(button(Options.OPENUSER_ICON, "ActivateOpenUser", "tooltipOpenUser"));
		toolBar.add(button(Options.BROADCAST_ICON, "ActivateBroadcast", "tooltipBroadcast"));
		toolBarHolder.add(toolBar, BorderLayout.CENTER);
		// valueChanged ignores its event, so a null event is enough to set the new buttons'
		// enabled state from the current selection.
		valueChanged(null);
		panel.revalidate();
	}

	JButton button(int icon, String command, String tooltip)
	{
		// icon is an index into the FunctionIcons image set.
		JButton b = new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[icon]));
		GraphicUtils.removeButtonMargin(b);
		b.setActionCommand(command);
		// tooltip is a resource key, converted through the resource bundle.
		b.setToolTipText(EncodingUtil.convert(Main.rsrcb, tooltip));
		b.addActionListener(this);
		return b;
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals("ActivateReload"))
		{
			// getUserList blocks until the reply arrives or for up to the client's 30-second
			// timeout, so it runs off the event thread; failures are only logged.
			new Thread()
			{
				public void run()
				{
					try
					{
						rlm.getHLC().getUserList();
					}
					catch (Exception ex)
					{
						DebuggerOutput.stackTrace(ex);
					}
				}
			}.start();
		}
		else if (e.getActionCommand().equals("ActivateNewUser"))
			new UserEditInterface(rlm, "");
		else if (e.getActionCommand().equals("ActivateOpenUser"))
			new UserOpenInterface(rlm);
		else if (e.getActionCommand().equals("ActivateBroadcast"))
			new BroadcastTransmit(rlm);
	}

	/**
	 * The toolbar acts on the selected user; its user buttons are off while none is selected.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		// No toolbar exists before the first user list, so there is nothing to enable or disable.
		if (toolBar == null)
			return;
		User u = getSelectedUser();
		toolBar.user = u;
		// Only these nine user actions depend on a selection; reload, new, open and broadcast stay
		// enabled.
		Component[] cs = { toolBar.info, toolBar.msg, toolBar.priv, toolBar.kick, toolBar.fakered,
				toolBar.changenickicon, toolBar.setaway, toolBar.blockdl, toolBar.visibility };
		for (int i = 0; i < cs.length; i++)
			cs[i].setEnabled(u != null);
	}

	public void handleUserList(int id, final HLProtocol.UserListComponent[] users)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				makeToolBar();
				// The selection is carried across the list replacement by socket. For example, if
				// the user with sock 7 is selected and the new list still holds sock 7, that entry
				// is selected again; otherwise the selection is left as setUsers leaves it.
				User selected = getSelectedUser();
				model.setUsers(users);
				if (selected != null && model.getUserBySock(selected.sock) != null)
					list.setSelectedValue(model.getUserBySock(selected.sock), false);
			}
		});
	}

	public void handleUserChange(final int sock, final String nick, final int icon, final int color)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// One call covers both a join and a change to an existing user.
				model.addOrChange(sock, nick, icon, color);
			}
		});
	}

	public void handleUserLeave(final int sock)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				model.remove(sock);
			}
		});
	}

	/**
	 * The eight colours in ColorChooserPanel's order: head admin, invisible, co-admin and guest,
	 * each active then idle.
	 */
	public void setUserColors(Color[] c)
	{
		// c needs at least eight entries, or this throws ArrayIndexOutOfBoundsException.
		renderer.setAdminActiveColor(c[0]);
		renderer.setAdminDeactiveColor(c[1]);
		renderer.setInvisibleActiveColor(c[2]);
		renderer.setInvisibleDeactiveColor(c[3]);
		renderer.setCoAdminActiveColor(c[4]);
		renderer.setCoAdminDeactiveColor(c[5]);
		renderer.setGuestActiveColor(c[6]);
		renderer.setGuestDeactiveColor(c[7]);
		list.repaint();
	}

	public void displayPropertyChanged(final String what, final Object property)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (what.equals("listfont"))
				{
					// The new renderer starts with default settings, so the separator toggle is
					// applied again below.
					renderer = new UserCellRenderer((Font) property);
					list.setFont((Font) property);
					renderer.setUserListGapEnabled(Main.rlo.getBooleanProperty("Toggle.UserListSeparator"));
					list.setCellRenderer(renderer);
				}
				else if (what.equals("Command_ToolBarGap"))
				{
					// The gap is applied only when it is an Integer and the toolbar already
					// exists.
					if (toolBar != null && property instanceof Integer)
						toolBar.setGap(((Integer) property).intValue());
				}
				else if (what.equals("ChangeUserFontAntiAlias"))
					renderer.setTextFontAntiAlias(Boolean.TRUE.equals(property));
				else if (what.equals("ChangeUserListSeparator"))
					renderer.setUserListGapEnabled(Boolean.TRUE.equals(property));
				else if (!what.equals("textfont") && !what.equals("bookmarkentries"))
				{
					// Any other key, except textfont and bookmarkentries, reloads the shared list
					// colours.
					list.setBackground(Options.commonBG);
					list.setForeground(Options.commonFG);
				}
				list.repaint();
			}
		});
	}

	public void close()
	{
		// Once removed, this client no longer queues events for this interface.
		rlm.getHLC().removeHLClientListener(this);
	}
}
