package velrerix.client;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

import velrerix.hotline.AgreementRejectedException;
import velrerix.hotline.HLClient;
import velrerix.hotline.HLClientAdapter;
import velrerix.script.ScriptBroker;
import velrerix.script.ScriptObject;
import velrerix.script.UnknownMessageException;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.FilenameUtils;
import velrerix.utils.LogWriter;

/**
 * One connection to a server: the HLClient, the answers to its events (chat, users, messages,
 * the agreement), the chat log, the sounds, the script broker of its windows and the chat states.
 * Its ConnectionInterface shows it.
 */
public class Machine extends HLClientAdapter
{
	/** Domain of the public chat's states; private chats use their reference (an Integer). */
	static final String PUBLIC_DOMAIN = "Public";

	HLClient hlc;
	ConnectionInterface rli;

	String server, login, password, serverName, nick, encoding;
	int port;
	boolean autoConnect, autoAcceptAgreement, autoLoadFileList;

	boolean connected = false;
	boolean closed = false;

	ScriptBroker broker = new ScriptBroker();
	/** Domain -> (Integer what -> state). */
	Hashtable domains = new Hashtable();
	Vector chats = new Vector();
	Vector transfers = new Vector();
	LogWriter logWriter;

	/**
	 * Makes the HLClient (without connecting) and listens to it. connect() logs in.
	 */
	public Machine(ConnectionInterface rli, String server, int port, String login, String password,
			String serverName, String nick, String encoding, boolean autoConnect,
			boolean autoAcceptAgreement, boolean autoLoadFileList)
	{
		this.rli = rli;
		this.server = server;
		this.port = port;
		this.login = login == null ? "" : login;
		this.password = password == null ? "" : password;
		this.serverName = serverName == null ? server : serverName;
		this.nick = nick == null ? Main.rlo.getStringProperty("User.Nick") : nick;
		this.encoding = encoding == null ? Main.rlo.getStringProperty("defaultEncoding") : encoding;
		this.autoConnect = autoConnect;
		this.autoAcceptAgreement = autoAcceptAgreement;
		this.autoLoadFileList = autoLoadFileList;

		createDomain(PUBLIC_DOMAIN);
		hlc = new HLClient(this.encoding);
		hlc.setServerName(this.serverName);
		// Listening before the login, so that the agreement reaches handleAgreement.
		hlc.addHLClientListener(this);
		Main.addMachine(this);
	}

	/**
	 * Connects and logs in; blocks, so it runs on a worker thread. On success the interface is
	 * told, the keep-alive starts if chosen, and the user list is asked for.
	 */
	void connect()
	{
		try
		{
			hlc.connect(server, port);
			hlc.login(nick, Main.rlo.getIntegerProperty("User.IconNumber"), login, password);
		}
		catch (AgreementRejectedException e)
		{
			// Declined by the user: the connection closes without an error box.
			rli.close();
			return;
		}
		catch (Exception e)
		{
			DebuggerOutput.stackTrace(e);
			if (!closed)
			{
				rli.error(server + ":" + port + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
				rli.close();
			}
			return;
		}
		if (closed)
			return;
		connected = true;
		rli.connectSuccess();
		playAudio("login");
		if (Main.rlo.getBooleanProperty("Toggle.KeepActive"))
			hlc.switchPeriodicalPacketSender(true);
		try
		{
			// The reply reaches every listener through handleUserList.
			hlc.getUserList();
		}
		catch (Exception e)
		{
			DebuggerOutput.stackTrace(e);
		}
	}

	/**
	 * Ends the connection: stops the keep-alive, closes the client and the log, and forgets the
	 * transfers. Safe to call more than once.
	 */
	void close()
	{
		synchronized (this)
		{
			if (closed)
				return;
			closed = true;
		}
		connected = false;
		Main.removeMachine(this);
		try
		{
			hlc.switchPeriodicalPacketSender(false);
		}
		catch (Exception e)
		{
			DebuggerOutput.stackTrace(e);
		}
		hlc.removeHLClientListener(this);
		try
		{
			hlc.close();
		}
		catch (Exception e)
		{
			DebuggerOutput.stackTrace(e);
		}
		closeLog();
	}

	public boolean isConnected()
	{
		return connected;
	}

	public HLClient getHLC()
	{
		return hlc;
	}

	public Interface getInterface()
	{
		return rli;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getServer()
	{
		return server;
	}

	public int getPort()
	{
		return port;
	}

	public String getLogin()
	{
		return login;
	}

	public String getPassword()
	{
		return password;
	}

	public String getNick()
	{
		return nick;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public boolean isAutoConnect()
	{
		return autoConnect;
	}

	public boolean isAutoAcceptAgreement()
	{
		return autoAcceptAgreement;
	}

	public boolean isAutoLoadFileList()
	{
		return autoLoadFileList;
	}

	public ScriptBroker getScriptBroker()
	{
		return broker;
	}

	/**
	 * Makes the state table of a chat, with the logging and join/leave choices of the options.
	 */
	public void createDomain(Object domain)
	{
		Hashtable states = new Hashtable();
		states.put(new Integer(StateObject.LOG), Boolean.valueOf(Main.rlo.getBooleanProperty("Toggle.Log")));
		states.put(new Integer(StateObject.SHOW_JOIN_LEAVE), Boolean.valueOf(Main.rlo.getBooleanProperty("Toggle.JoinLeave")));
		domains.put(domain, states);
	}

	Object getState(Object domain, int what)
	{
		Hashtable states = (Hashtable) domains.get(domain);
		return states == null ? null : states.get(new Integer(what));
	}

	public boolean isLogEnabled()
	{
		return Boolean.TRUE.equals(getState(PUBLIC_DOMAIN, StateObject.LOG));
	}

	/**
	 * Stores a state of the public chat, then tells the windows (STATE_CHANGED).
	 */
	public void setState(int what, Boolean state)
	{
		((Hashtable) domains.get(PUBLIC_DOMAIN)).put(new Integer(what), state);
		try
		{
			broker.executeScript(new ScriptObject(Scripting.STATE_CHANGED, new StateObject(PUBLIC_DOMAIN, what, state)));
		}
		catch (UnknownMessageException e)
		{
		}
	}

	public void registerChat(ChatInterface c)
	{
		chats.addElement(c);
	}

	public void unregisterChat(ChatInterface c)
	{
		chats.removeElement(c);
	}

	/**
	 * Plays a sound unless the sounds are muted.
	 */
	public void playAudio(String name)
	{
		if (!Main.rlo.getBooleanProperty("Toggle.MuteSounds"))
			Options.playAudioClip(name);
	}

	public void addTransfer(TransferInterface t)
	{
		if (!transfers.contains(t))
		{
			transfers.addElement(t);
			rli.addTransferRow(t.getComponent());
		}
	}

	public void removeTransfer(TransferInterface t)
	{
		if (transfers.removeElement(t))
			rli.removeTransferRow(t.getComponent());
	}

	/**
	 * The user of the list with this socket, or null.
	 */
	public User getUser(int sock)
	{
		return rli.tripUsers.getUser(sock);
	}

	/**
	 * Writes a line into the chat log of this connection (Log folder of the configuration folder)
	 * when logging is on.
	 */
	public synchronized void log(String line)
	{
		if (!isLogEnabled())
		{
			closeLog();
			return;
		}
		try
		{
			if (logWriter == null)
			{
				File dir = new File(Main.CONFIGURATION_DIRECTORY, "Log");
				dir.mkdirs();
				logWriter = new LogWriter(new File(dir, FilenameUtils.qualify(serverName) + ".log").getPath(), true);
			}
			logWriter.log(line + System.getProperty("line.separator"));
			logWriter.flush();
		}
		catch (IOException e)
		{
			DebuggerOutput.stackTrace(e);
		}
	}

	synchronized void closeLog()
	{
		if (logWriter != null)
		{
			try
			{
				logWriter.close();
			}
			catch (IOException e)
			{
			}
			logWriter = null;
		}
	}

	/**
	 * Shows a line in every chat view of the public chat, with the time in front if chosen, and
	 * logs it.
	 */
	void chatLine(String line)
	{
		if (Main.rlo.getBooleanProperty("Toggle.ChatTimeStamp"))
			line = "[" + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()) + "] " + line;
		for (int i = 0; i < chats.size(); i++)
			((ChatInterface) chats.elementAt(i)).chat(line + "\n");
		log(line);
	}

	/**
	 * A notice of a join, leave or nick change, when the public chat shows them.
	 */
	void notice(String key, String nick)
	{
		if (Boolean.TRUE.equals(getState(PUBLIC_DOMAIN, StateObject.SHOW_JOIN_LEAVE)))
			chatLine(MessageFormat.format(EncodingUtil.convert(Main.rsrcb, key), new Object[] { nick }));
	}

	public boolean handleAgreement(String text)
	{
		return isAutoAcceptAgreement() ? true : AgreementInterface.handleAgreement(this, text);
	}

	public void handleServerName(String name)
	{
		if (name != null && name.length() > 0)
		{
			serverName = name;
			hlc.setServerName(name);
			rli.setServerName(name);
		}
	}

	public void handleChat(String msg)
	{
		String line = msg.replace('\r', '\n');
		while (line.startsWith("\n"))
			line = line.substring(1);
		while (line.endsWith("\n"))
			line = line.substring(0, line.length() - 1);
		chatLine(line);
		playAudio("receivechat");
	}

	public void handleVer()
	{
		try
		{
			hlc.sendChat(EncodingUtil.convert(Main.rsrcb, "applicationName") + " " + Main.getVersionCaption());
		}
		catch (IOException e)
		{
			DebuggerOutput.stackTrace(e);
		}
	}

	/**
	 * A join or a change: the users panel (a later listener) still has the previous state here.
	 */
	public void handleUserChange(int sock, String nick, int icon, int color)
	{
		User old = getUser(sock);
		if (old == null)
		{
			playAudio("userjoin");
			notice("userJoined", nick);
		}
		else if (!nick.equals(old.nick))
		{
			playAudio("usernamechange");
			notice("userChangedNick", old.nick + " -> " + nick);
		}
	}

	public void handleUserLeave(int sock)
	{
		User old = getUser(sock);
		playAudio("userleave");
		if (old != null)
			notice("userLeft", old.nick);
	}

	public void handleMessage(int sock, String nick, final String msg)
	{
		User u = getUser(sock);
		final User user = u != null ? u : new User(sock, 0, 0, 0, nick);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				new MessageReceive(Machine.this, user, msg);
			}
		});
	}

	public void handleAdministratorMessage(String msg)
	{
		new AdminMessageInterface(this, msg);
	}

	public void handlePrivateChatInvite(final int pcref, final int sock, final String nick)
	{
		playAudio("invitation");
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				new PrivChatInviteInterface(Machine.this, pcref, sock, nick);
			}
		});
	}

	public void handlePrivateChatCreate(int pcref, int sock, String nick, int icon, int color)
	{
		createDomain(new Integer(pcref));
		new PrivChatInterface(this, pcref, sock, nick, -1);
	}

	/**
	 * Shows a refusal of the server (e.g. of a user toolbar request); a transfer shows its own,
	 * and connect() the refusal of the login.
	 */
	public void handleTaskError(int task, String reason)
	{
		if (!connected)
			return;
		Object[] ts = transfers.toArray();
		for (int i = 0; i < ts.length; i++)
			if (((TransferInterface) ts[i]).transferTask == task)
				return;
		rli.error(reason);
	}

	/**
	 * The link was lost, or the agreement declined (reason null): the tab goes.
	 */
	public void handleDisconnect(String reason)
	{
		if (closed)
			return;
		close();
		rli.disconnectSuccess();
	}
}
