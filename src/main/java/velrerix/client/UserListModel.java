package velrerix.client;

import java.util.Vector;

import javax.swing.AbstractListModel;

import velrerix.hotline.HLProtocol;

/**
 * The users of a server for a JList drawn by UserCellRenderer. Change it
 * on the event thread only; getUserBySock may be read from any thread.
 */
public class UserListModel extends AbstractListModel
{
	Vector users = new Vector();

	public int getSize()
	{
		return users.size();
	}

	public Object getElementAt(int index)
	{
		return users.elementAt(index);
	}

	/**
	 * Replaces the list, keeping the server's order.
	 */
	public void setUsers(HLProtocol.UserListComponent[] list)
	{
		int old = users.size();
		users.removeAllElements();
		if (old > 0)
			fireIntervalRemoved(this, 0, old - 1);
		for (int i = 0; i < list.length; i++)
			users.addElement(new User(list[i].sock, i, list[i].clr, list[i].icon, list[i].nick));
		if (list.length > 0)
			fireIntervalAdded(this, 0, list.length - 1);
	}

	/**
	 * Adds a user that joined, or changes the one with that socket.
	 */
	public void addOrChange(int sock, String nick, int icon, int color)
	{
		User u = getUserBySock(sock);
		if (u == null)
		{
			users.addElement(new User(sock, users.size(), color, icon, nick));
			fireIntervalAdded(this, users.size() - 1, users.size() - 1);
		}
		else
		{
			u.nick = nick;
			u.icon = icon;
			u.color = color;
			int i = users.indexOf(u);
			fireContentsChanged(this, i, i);
		}
	}

	public void remove(int sock)
	{
		User u = getUserBySock(sock);
		if (u != null)
		{
			int i = users.indexOf(u);
			users.removeElementAt(i);
			fireIntervalRemoved(this, i, i);
		}
	}

	public User getUserBySock(int sock)
	{
		Object[] us = users.toArray();
		for (int i = 0; i < us.length; i++)
			if (((User) us[i]).sock == sock)
				return (User) us[i];
		return null;
	}
}
