package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import velrerix.script.ScriptBroker;
import velrerix.script.ScriptObject;
import velrerix.script.ScriptResult;
import velrerix.script.Scriptable;
import velrerix.script.UnknownMessageException;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;

/**
 * The tab of one connection in a main window: chat, news and files on the left, the users on the
 * right, the transfers below. It makes the Machine, connects on a worker thread (so it never
 * blocks the caller), tells its ConnectedListeners after the login, and gives the chat and news
 * their panes when they ask the script broker (swallow mode).
 */
public class ConnectionInterface implements Interface, Scriptable, ActionListener
{
	Machine rlm;
	UsersInterface tripUsers;
	FilesInterface tripFiles;
	ChatInterface chat;
	NewsInterface news;
	Shell shell;
	boolean swallow;
	boolean closed = false;

	/** The tab's component. */
	JPanel pane = new JPanel(new BorderLayout());
	/** The toolbar of the connection. */
	JToolBar toolBar = new JToolBar();
	JTabbedPane views = new JTabbedPane();
	JPanel chatPanel = new JPanel();
	JPanel newsPanel = new JPanel();
	JPanel transferPanel = new JPanel();
	JScrollPane transferScroll;
	JButton disconnect;

	Vector children = new Vector();
	Vector connectedListeners = new Vector();

	/**
	 * Builds the tab in the active window and connects on a worker thread. An address
	 * "host:port" wins over the port argument.
	 */
	public ConnectionInterface(String address, int port, String login, String password,
			String serverName, String nick, String encoding, boolean autoConnect,
			boolean autoAcceptAgreement, boolean autoLoadFileList)
	{
		address = address.trim();
		int colon = address.lastIndexOf(':');
		if (colon > 0 && address.indexOf(':') == colon)
		{
			try
			{
				port = Integer.parseInt(address.substring(colon + 1).trim());
				address = address.substring(0, colon);
			}
			catch (NumberFormatException e)
			{
			}
		}
		if (serverName == null || serverName.length() == 0)
			serverName = address;
		swallow = Main.rlo.getBooleanProperty("Toggle.SwallowConnections");

		rlm = new Machine(this, address, port, login, password, serverName, nick, encoding,
				autoConnect, autoAcceptAgreement, autoLoadFileList);
		rlm.getScriptBroker().addTarget(this);

		disconnect = new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.DISCONNECT_ICON]));
		GraphicUtils.removeButtonMargin(disconnect);
		disconnect.setToolTipText(EncodingUtil.convert(Main.rsrcb, "menuCloseConnection"));
		disconnect.setActionCommand("Disconnect");
		disconnect.addActionListener(this);
		toolBar.setFloatable(false);
		toolBar.add(disconnect);
		toolBar.addSeparator();

		tripUsers = new UsersInterface(rlm);
		tripFiles = new FilesInterface(rlm);
		views.addTab(EncodingUtil.convert(Main.rsrcb, "chat"), chatPanel);
		views.addTab(EncodingUtil.convert(Main.rsrcb, "news"), newsPanel);
		views.addTab(EncodingUtil.convert(Main.rsrcb, "files"), tripFiles.getComponent());
		chat = new ChatInterface(rlm, swallow);
		news = new NewsInterface(rlm, swallow);
		addConnectedListener(news);
		if (!swallow)
			chat.chatFrame.setVisible(true);

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, views, tripUsers.getComponent());
		split.setResizeWeight(0.75);
		views.setPreferredSize(new Dimension(420, 300));
		tripUsers.getComponent().setPreferredSize(new Dimension(200, 300));
		transferPanel.setLayout(new BoxLayout(transferPanel, BoxLayout.Y_AXIS));
		transferScroll = new JScrollPane(transferPanel);
		transferScroll.setPreferredSize(new Dimension(100, 90));
		transferScroll.setVisible(false);
		pane.add(toolBar, BorderLayout.NORTH);
		pane.add(split, BorderLayout.CENTER);
		pane.add(transferScroll, BorderLayout.SOUTH);

		shell = Main.getActiveShell();
		shell.addConnectionPane(serverName, this, pane);

		new Thread("Connect " + address + ":" + port)
		{
			public void run()
			{
				rlm.connect();
			}
		}.start();
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals("Disconnect"))
			close();
	}

	/**
	 * Shows a transfer row below the views; may be called from any thread.
	 */
	void addTransferRow(final JComponent row)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				transferPanel.add(row);
				transferScroll.setVisible(true);
				pane.revalidate();
			}
		});
	}

	void removeTransferRow(final JComponent row)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				transferPanel.remove(row);
				transferScroll.setVisible(transferPanel.getComponentCount() > 0);
				pane.revalidate();
				pane.repaint();
			}
		});
	}

	/**
	 * Puts the server's name on the tab.
	 */
	void setServerName(final String name)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				shell.setServerNameToTab(name, pane);
			}
		});
	}

	public void addConnectedListener(ConnectedListener l)
	{
		if (!connectedListeners.contains(l))
			connectedListeners.addElement(l);
	}

	public void error(Object message)
	{
		new Error(shell.f, message.toString());
	}

	/**
	 * Logged in: tells the ConnectedListeners, and loads the file list if chosen.
	 */
	public void connectSuccess()
	{
		ConnectedEvent ce = new ConnectedEvent(this);
		Object[] ls = connectedListeners.toArray();
		for (int i = 0; i < ls.length; i++)
		{
			try
			{
				((ConnectedListener) ls[i]).connected(ce);
			}
			catch (Exception e)
			{
				DebuggerOutput.stackTrace(e);
			}
		}
		if (rlm.isAutoLoadFileList())
			tripFiles.reload();
	}

	/**
	 * The connection ended by itself: the tab goes.
	 */
	public void disconnectSuccess()
	{
		close();
	}

	public void registerChild(Child c)
	{
		children.addElement(c);
	}

	public void unregisterChild(Child c)
	{
		children.removeElement(c);
	}

	public void displayPropertyChanged(String key, Object value)
	{
		Object[] cs = children.toArray();
		for (int i = 0; i < cs.length; i++)
			((Child) cs[i]).displayPropertyChanged(key, value);
		chat.displayPropertyChanged(key, value);
		news.displayPropertyChanged(key, value);
		tripUsers.displayPropertyChanged(key, value);
		tripFiles.displayPropertyChanged(key, value);
	}

	/**
	 * Ends the connection and removes the tab with every window of the connection. Safe to call
	 * more than once.
	 */
	public void close()
	{
		synchronized (this)
		{
			if (closed)
				return;
			closed = true;
		}
		rlm.close();
		Object[] ts = rlm.transfers.toArray();
		for (int i = 0; i < ts.length; i++)
		{
			try
			{
				// The row goes with the connection, so its transfer stops too.
				((TransferInterface) ts[i]).interrupt();
				((TransferInterface) ts[i]).close();
			}
			catch (Exception e)
			{
				DebuggerOutput.stackTrace(e);
			}
		}
		Object[] cs = children.toArray();
		for (int i = 0; i < cs.length; i++)
		{
			try
			{
				((Child) cs[i]).close();
			}
			catch (Exception e)
			{
				DebuggerOutput.stackTrace(e);
			}
		}
		try
		{
			chat.close();
			rlm.unregisterChat(chat);
		}
		catch (Exception e)
		{
			DebuggerOutput.stackTrace(e);
		}
		try
		{
			news.close();
		}
		catch (Exception e)
		{
			DebuggerOutput.stackTrace(e);
		}
		try
		{
			tripUsers.close();
			tripFiles.close();
		}
		catch (Exception e)
		{
			DebuggerOutput.stackTrace(e);
		}
		rlm.getScriptBroker().removeTarget(this);
		shell.removeConnectionPane(pane);
	}

	public Shell getShell()
	{
		return shell;
	}

	public void gotTarget(ScriptBroker broker)
	{
	}

	public void lostTarget(ScriptBroker broker)
	{
	}

	/**
	 * Answers SWALLOW_REQUEST and UNSWALLOW_REQUEST.
	 */
	public long getKnownMessages()
	{
		return Scripting.SWALLOW_REQUEST | Scripting.UNSWALLOW_REQUEST;
	}

	/**
	 * SWALLOW_REQUEST (the asking window as object): gives the chat or news pane of this tab.
	 * UNSWALLOW_REQUEST (a pane): empties the pane handed back.
	 */
	public ScriptResult executeScript(ScriptObject script) throws UnknownMessageException
	{
		if (script.getType() == Scripting.SWALLOW_REQUEST)
		{
			if (script.getUserObject() instanceof ChatInterface)
				return new ScriptResult(this, chatPanel);
			if (script.getUserObject() instanceof NewsInterface)
				return new ScriptResult(this, newsPanel);
		}
		else if (script.getType() == Scripting.UNSWALLOW_REQUEST)
		{
			if (script.getUserObject() == chatPanel || script.getUserObject() == newsPanel)
			{
				final Container c = (Container) script.getUserObject();
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						c.removeAll();
					}
				});
				return new ScriptResult(this, null);
			}
		}
		throw new UnknownMessageException();
	}
}
