/*
 * Runs an administrator command console on its own thread. It first replays an init file with
 * output discarded, then serves sessions on stdin or on a TCP socket chosen by the admin.console
 * setting. Each session runs setupIO, then auth, then prompt; prompt passes every line to
 * doCommand, which tokenizes it and resolves the first word by unique prefix against the commands
 * array. Commands write through writeln and write to the shared outputStream, and SocketCommand
 * and AccountCommand apply one command to each matching client or account. Exceptions caught in
 * run end a session, and then run either closes the sockets and waits for the next connection or
 * shuts the whole server down.
 */
package velrerix.server;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.apache.commons.codec.digest.Crypt;
import velrerix.hotline.HLProtocol;
import velrerix.hotline.HLServer;
import velrerix.hotline.HLServerAccountsTable;
import velrerix.hotline.HLServerDispatcher;
import velrerix.utils.BytesFormat;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.HTMLStripperInputStream;
import velrerix.utils.TextUtils;
import velrerix.utils.TimeFormat;

public class Console extends Thread
{
    /**
     * Set by interrupt and polled by run's session loop and by tcpAccept's accept loop.
     */
    boolean interrupted = false;

    String consolePassword = null;

    /**
     * Listening socket for TCP sessions. It is null on stdin and after terminateSession, which is
     * how run tells a stdin session from a TCP one.
     */
    ServerSocket serverSocket;
    /**
     * Currently accepted TCP connection, or null.
     */
    Socket client;

    HLServer hls;

    /**
     * Destination of every write. It is null while the init file is replayed, so commands run
     * silently.
     */
    DataOutputStream outputStream;
    /**
     * Source of command lines and of the password reply, rebuilt by setIO for each session.
     */
    LineNumberReader lineReader;

    File initFile;

    /**
     * Command table in help-listing order. resolveCommand matches input against the start of each
     * full usage string, so the first word of each usage is what users type.
     */
    Command[] commands = new Command[] {
	new Command("help [CMD]", "show this message") {
		public void perform(String[] args) throws IOException
		{
		    if(args.length > 1)
		    {
			// Resolves quietly, so an abbreviation such as 'he' becomes the bare name 'help',
			// while an unknown name falls through to the resource lookup as typed.
			Command c = resolveCommand(args[1], false);
			if(c != null)
			{
			    writeln(c.command);
			    if(c.command.indexOf(' ') != -1)
				args[1] = c.command.substring(0, c.command.indexOf(' '));
			    else
				args[1] = c.command;
			}

		        // Help text is an .ihtml resource on the classpath named after the bare command,
		        // and it is read through an HTML-stripping stream.
		        URL u = ClassLoader.getSystemResource("Documentation(original)/rld/" + args[1] + ".ihtml");
		 
			if(u == null)
			{
			    writeln("No help found for '" + args[1] + "'.");
			    return;
			}

			try
			{
			    LineNumberReader lr =
				new LineNumberReader(
				    new InputStreamReader(
					new HTMLStripperInputStream(u.openStream())
				    )
				);

			    for(String line = lr.readLine(); line != null; line = lr.readLine())
				writeln(line);

			    // The set page is followed by the live list of setting names with their
			    // descriptions.
			    if(args[1].equals("set"))
			    {
				writeln("List of valid NAMEs:");
				Enumeration en = Main.symbolTable.getSymbols();
				while(en.hasMoreElements())
				{
				    String symbol = (String)en.nextElement();
				    writeln(TextUtils.pad(symbol, 25) + ": " + Main.symbolTable.getDescription(symbol) + ".");
				}
			    }
		        }
			catch(IOException e) {}
		    }
		    else
		    {
			// Without an argument, prints the banner and one padded line per command.
			write(Main.copyright);

			writeln("Commands:");
			writeln();
   
			for(int i = 0; i < commands.length; i++)
			    writeln("   " + TextUtils.pad(commands[i].command, 20) + " " + commands[i].description + ".");
		    
			writeln();
			writeln("Commands can be abbreviated to their shortest unique prefix.");
			writeln();
		    }
		}
	    },
	new Command("adduser LOGIN [PASS [PRIV [NICK]]]", "create new account") {
		public void perform(String[] args) throws IOException
		{
		    if(args.length < 2)
		    {
			writeln("Must specify LOGIN.");
			return;
		    }
		
		    // Defaults are password 'guest', privileges 0 and a nick equal to the login. For
		    // example, 'adduser bob' creates bob/guest/0/bob, while 'adduser bob pw x' stops at
		    // the non-numeric privileges.
		    String l = args[1];
		    String p = "guest";
		    long pr = 0;
		    String n = l;

		    if(args.length > 2)
		    {
			p = args[2];
			if(args.length > 3)
			{
			    try
			    {
				pr = Long.parseLong(args[3]);
			    }
			    catch(NumberFormatException e)
			    {
				writeln("'" + args[3] + "' is not a number.");
				return;
			    }
			    if(args.length > 4)
			    {
				n = args[4];
			    }
			}
		    }

		    try
		    {
			HLServerAccountsTable accountsTable = hls.getAccountsTable();
			// The exists check and the put happen under one lock, so two creators cannot both add
			// the same login. The finally releases the lock even if the policy or the put throws.
			accountsTable.lock();
			try
			{
			    if(!accountsTable.exists(l))
			    {
				// Stores the crypt hash of the password, not the text.
				HLProtocol.AccountInfo newAccount = Main.hlp.new AccountInfo(l, n, Crypt.crypt(p), pr, null);
				// The policy returns null to allow the account; otherwise it returns a reason
				// string that is shown to the admin.
				String accountCreateAllowed = hls.getHLServerPolicy().approveAccountCreate(newAccount);
				if(accountCreateAllowed == null)
				{
				    accountsTable.put(l, newAccount);
				    writeln("Created account '" + l + "'.");
				}
				else
				    writeln("Could not create account '" + l + "': " + accountCreateAllowed);
			    }
			    else
				writeln("Could not create account '" + l + "' because it already exists.");
			}
			finally
			{
			    accountsTable.unlock();
			}
		    }
		    catch (InterruptedException e)
		    {
			writeln("Could not lock accounts table.");
		    }
		}
	    },
	new AccountCommand("deluser LOGIN...", "delete account", true) {
		public void perform(HLProtocol.AccountInfo account) throws IOException
		{
		    HLServerAccountsTable accountsTable = hls.getAccountsTable();
		    String l = account.login;
		    // Runs inside AccountCommand's lock. A login named twice, as in 'deluser bob bob', is
		    // deleted on the first call and reported as not existing on the second.
		    if(accountsTable.exists(l))
		    {
			String accountDeleteAllowed = hls.getHLServerPolicy().approveAccountDelete(accountsTable.get(l));
			if(accountDeleteAllowed == null)
			{
			    accountsTable.remove(l);
			    writeln("Deleted account '" + l + "'.");
			}
			else
			    writeln("Could not delete account '" + l + "': " + accountDeleteAllowed);
		    }
		    else
			writeln("Could not delete account '" + l + "' because it does not exist.");
		}
	    },
	new AccountCommand("listusers [LOGIN...]", "list accounts", false) {
		// Prints the table header once, then super.perform calls the per-account overload for
		// every account or for each named one.
		public void perform(String[] args) throws IOException
		{
		    writeln(" login             | nick              | privileges    | home directory");
		    writeln("-------------------+-------------------+---------------+------------------");

		    super.perform(args);
		}
		public void perform(HLProtocol.AccountInfo account) throws IOException
		{
		    String row = " ";
		    row += TextUtils.pad(account.login, 16);
       		    row += " | ";
		    row += TextUtils.pad(account.nick, 16);
		    row += " | ";
		    row += TextUtils.pad(new Long(account.privileges).toString(), 12);
		    row += " | ";
		    // A null home directory is shown as <default>.
		    if(account.homeDirectory == null)
			row += "<default>";
		    else
			row += account.homeDirectory;
		    writeln(row);
		}
	    },
	new Command("status", "show server status") {
		public void perform(String[] args) throws IOException
		{
		    // Prints every setting with its current value, then the server's running counters.
		    writeln("Settings (see also 'help set'):");
		    writeln("");
		    {
			String symbol = null;
			Enumeration en = Main.symbolTable.getSymbols();
			while(en.hasMoreElements())
			{
			    symbol = (String)en.nextElement();
			    writeln(
				TextUtils.pad(Main.symbolTable.getDescription(symbol), 25)
				+ ": "
				+ Main.symbolTable.get(symbol)
			    );
			}
		    }
		    writeln("");
		    writeln("Running totals:");
		    writeln("");
		    // uptime is a millisecond timestamp, and the elapsed time is converted to seconds for
		    // TimeFormat; for example, 90000 ms becomes 90.
		    writeln("Since                     : " + new Date(hls.uptime) + " (" + TimeFormat.howMuchTime((System.currentTimeMillis() - hls.uptime) / 1000) + ")");
		    writeln("Currently connected       : " + hls.getClients().length);
		    writeln("Downloads in progress     : " + hls.downloadsInProgress);
		    writeln("Uploads in progress       : " + hls.uploadsInProgress);
		    writeln("Downloads in queue        : " + hls.downloadsInQueue);
		    writeln("Uploads in queue          : " + hls.uploadsInQueue);
		    writeln("Connection peak           : " + hls.connectionPeak);
		    writeln("Connection counter        : " + hls.connectionCounter);
		    writeln("Download counter          : " + hls.downloadCounter);
		    writeln("Upload counter            : " + hls.uploadCounter);
		}
	    },
	new Command("set NAME [VALUE]", "set or unset parameter") {
		public void perform(String[] args) throws IOException
		{
		    if(args.length < 2)
		    {
			writeln("NAME omitted.");
			return;
		    }

		    // With only NAME the value is null, which unsets it. Otherwise the rest of the line is
		    // rejoined, so 'set a b  c' gives 'b c' because tokenizing drops the extra spaces. The
		    // line written back is whatever the symbol table's put returns.
		    String newValue = args.length == 2?null:glueArgs(2, args).trim();
		    writeln(Main.symbolTable.put(args[1].trim(), newValue));
		}
	    },
	new Command("xfkill XFREF", "kill transfer") {
		public void perform(String[] args) throws IOException
		{
		    if(args.length < 2)
		    {
			writeln("Must specify XFREF.");
			return;
		    }

		    int xfref;
		    try
		    {
			// XFREF is read as hex to match xflist's column, so '1f' decodes to 31. intValue keeps
			// the low 32 bits for comparison with the int ref.
			xfref = Long.decode("0x" + args[1]).intValue();
		    }
		    catch(NumberFormatException e)
		    {
			writeln("Not a number: "+e.getMessage());
			return;
		    }

		    // Only the first transfer with that ref is destroyed. If none matches, nothing is
		    // printed.
		    Enumeration en = hls.getTransferRequests();

		    while(en.hasMoreElements())
		    {
			HLServer.TransferRequest tr = (HLServer.TransferRequest)en.nextElement();
		        if(tr.ref == xfref)
			{
			    hls.getTransferQueue().destroy(tr.ref);
			    writeln("Killed " + tr.local.getFile().getName() + ".");
			    return;
			}
		    }
		}
	    },
  	new Command("xflist", "list transfers") {
		public void perform(String[] args) throws IOException
		{
		    writeln("    xfref | type |  sock | state | progress        | filename");
		    writeln("----------+------+-------+-------+-----------------+-------------");

		    Enumeration en = hls.getTransferRequests();
		    while(en.hasMoreElements())
		    {
			HLServer.TransferRequest tr = (HLServer.TransferRequest)en.nextElement();
			String row = " ";
			row += TextUtils.prepad(Integer.toHexString(tr.ref), 7);
			row += " | ";
			// type 1 is an upload
			if(tr.type == HLServer.TransferRequest.FILE_UPLOAD)
			    row += "up  ";
			else
			    row += "down";
			row += " | ";
			// A transfer without a client shows ??? in the socket column.
			if(tr.client != null)
			{
			    HLProtocol.UserListComponent u = tr.client.getUser();
			    row += TextUtils.prepad(new Integer(u.sock).toString(), 4);
			}
			else
			    row += "  ???";
			row += " | ";
			// Position 0 and unlocked means waiting, position 0 and locked means transferring, and
			// any other position means queued.
			if(tr.queuePosition == 0 && !tr.lock)
			    row += "wait ";
			else if(tr.queuePosition == 0 && tr.lock)
			    row += "xfer ";
			else
			    row += "queue";
			row += " | ";
			if(tr.queuePosition == 0 && !tr.lock)
			    row += "               ";
			else if(tr.queuePosition == 0 && tr.lock)
			{
			    // The percentage is truncated, so 512 of 2048 bytes gives 25. When no bytes are
			    // done, 0 is printed without dividing.
			    if(tr.progressDone > 0)
				row += TextUtils.prepad("" + ((int)(100.0 * ((double)tr.progressDone / (double)tr.totalSize))), 2);
			    else
				row += "  0";
			    row += "% / " + TextUtils.prepad(BytesFormat.format(tr.totalSize), 7);
			}
			else
			{
			    // Queued rows show the position zero-padded to two digits, so 3 becomes #03.
			    row += TextUtils.prepad("#" + TextUtils.prepadCharacter(new Integer(tr.queuePosition).toString(), 2, '0'), 14);
			}
			row += " | ";
			row += tr.local.getFile().getName();
			writeln(row);

			// In debug mode each row is followed by the request's full toString.
			if(DebuggerOutput.on)
			    writeln(tr.toString());
		    }
		}
	    },
	new Command("shutdown [MSG]", "takes thee server down") {
		public void perform(String[] args) throws IOException
		{
		    // run catches this and passes its message on to terminateServer as the shutdown
		    // reason.
		    throw new ShutdownException(glueArgs(1, args));
		}
	    },
	new Command("quit [MSG]", "quit console (shutdown if console on stdin)") {
		public void perform(String[] args) throws IOException
		{
		    // Over TCP this ends only the session; run turns it into a server shutdown when the
		    // console is on stdin.
		    throw new TerminateSessionException(glueArgs(1, args));
		}
	    },
	new Command("version", "show program version") {
		public void perform(String[] args) throws IOException
		{
		    writeln();
		    writeln(Main.getVersionString());
		}
	    },
	new Command("message MSG", "broadcast administrator message") {
		public void perform(String[] args) throws IOException
		{
		    // glueArgs returns null when no words follow, which is what the empty-message check
		    // tests.
		    String msg = glueArgs(1, args);

		    if(msg == null)
			writeln("Won't send empty message.");
		    else
		    {
			writeln("Broadcasting: '" + msg + "'");
		        hls.broadcastAdministratorMessage(msg);
		    }
		}
	    },
	new SocketCommand("clients [SOCK...]", "show connections", false) {
		public void perform(HLServerDispatcher client) throws IOException
		{
		    HLProtocol.UserListComponent u = client.getUser();
		    String row =
			    TextUtils.prepad(new Integer(u.sock).toString(), 5)
			+ " | "
			+   TextUtils.prepad(new Integer(u.icon).toString(), 5)
			+ " | "
			+  TextUtils.pad(client.client.getInetAddress().getHostAddress(), 14)
			+ " | ";
		    char[] flags = new char[5];
		    flags[0] = ' ';
		    flags[1] = ' ';
		    flags[2] = ' ';
	            flags[3] = ' ';
	            flags[4] = ' ';
		    if((u.clr & 1) == 1) flags[0] = 'I';
		    if((u.clr & 2) == 2) flags[1] = 'A';
		    row += new String(flags)
			+ " | "
			+ u.nick;
		    writeln(row);
		}

		public void perform(String[] args) throws IOException
		{
		    writeln("  sock |   icon | address         | flags | nick");
		    writeln("-------+--------+-----------------+-------+------------");

		    super.perform(args);
		}
	    },
	new SocketCommand("info SOCK...", "get info on clients", true) {
		public void perform(HLServerDispatcher client) throws IOException
		{
		    writeln(hls.getUserInfo(client.sock));
		}
	    },
	new SocketCommand("kick SOCK...", "kick user", true) {
		public void perform(HLServerDispatcher client) throws IOException
		{
		    // The second argument of kickUser is true for ban and false for a plain kick. A false
		    // return is reported as not kicked.
		    if(hls.kickUser(client.sock, false))
		    	writeln("Kicked " + client.sock);
		    else
		        writeln("Can't kick " + client.sock);
		}
	    },
	new SocketCommand("ban SOCK...", "ban user", true) {
		public void perform(HLServerDispatcher client) throws IOException
		{
		    if(hls.kickUser(client.sock, true))
		        writeln("Banned " + client.sock);
		    else
 		        writeln("Can't ban " + client.sock);
		}
	    },
	new Command("debug", "enable / disable debug spew") {
		public void perform(String args[]) throws IOException
		{
		    glueArgs(1, args);
		    // Flips the global flag and pushes it to DebuggerOutput so the two stay in step.
		    Main.DebugOutputEnabled = !Main.DebugOutputEnabled;
		    DebuggerOutput.setEnabled(Main.DebugOutputEnabled);
		    write("Debugging output ");
		    writeln(Main.DebugOutputEnabled?"enabled.":"disabled.");
		}
	    },
    };


    /**
     * Base of every console command. command holds the usage string that is matched and listed,
     * and description holds the help text.
     */
    abstract class Command
    {
	String command;
	String description = "command";
	Command(String command, String description)
	{
	    this.command     = command;
	    this.description = description;
	}
	public abstract void perform(String[] args) throws IOException;
    }

    abstract class SocketCommand extends Command
    {
	/**
	 * When true, a call with no socket numbers is refused instead of applying to every client.
	 */
	private boolean socketsRequired;
	SocketCommand(String command, String description, boolean socketsRequired)
	{
	    super(command, description);
	    this.socketsRequired = socketsRequired;
	}
	public abstract void perform(HLServerDispatcher client) throws IOException;
	/**
	 * Applies the per-client overload to every connected client, or to each client whose sock
	 * equals one of the arguments.
	 */
	public void perform(String[] args) throws IOException
	{
	    if(args.length == 1 && socketsRequired)
	    {
		writeln("'" + this.command + "' requires socket arguments. Try help.");
		return;
	    }

	    HLServerDispatcher[] clients = hls.getClients();

	    try
	    {
		for(int i = 0; i < clients.length; i++)
		{
		    // Clients with sock -1 are skipped whether or not they are named.
		    if(clients[i].sock == -1)
			continue;

		    if(args.length == 1)
			perform(clients[i]);
		    else
			for(int j = 1; j < args.length; j++)
			    if(Integer.parseInt(args[j]) == clients[i].sock)
				perform(clients[i]);
		}
	    }
	    catch(NumberFormatException e)
	    {
		writeln("Invalid socket: " + e.getMessage());
	    }
	}
    }

    abstract class AccountCommand extends Command
    {
	/**
	 * When true, a call with no logins is refused instead of applying to every account.
	 */
	private boolean accountsRequired;
	AccountCommand(String command, String description, boolean accountsRequired)
	{
	    super(command, description);
	    this.accountsRequired = accountsRequired;
	}
	public abstract void perform(HLProtocol.AccountInfo account) throws IOException;
	public void perform(String[] args) throws IOException
	{
	    if(args.length == 1 && accountsRequired)
	    {
		writeln("'" + this.command + "' requires account arguments. Try help.");
		return;
	    }

	    try
	    {
		HLServerAccountsTable accountsTable = hls.getAccountsTable();
		// The table stays locked while each account is visited, so the per-account overload runs
		// while other lock users are kept out, even when that overload changes the table itself.
		accountsTable.lock();
		try
		{
		    HLProtocol.AccountInfo[] accounts = accountsTable.list();
		    for(int i = 0; i < accounts.length; i++)
		    {
			if(args.length == 1)
			    perform(accounts[i]);
			else
			    for(int j = 1; j < args.length; j++)
				if(args[j].equals(accounts[i].login))
				    perform(accounts[i]);
		    }
		}
		finally
		{
		    accountsTable.unlock();
		}
	    }
	    catch(InterruptedException e)
	    {
		writeln("Could not lock accounts table.");
	    }
	}
    }



    /**
     * The constructor starts the thread immediately, so hls and initFile must already be set when
     * start() runs.
     */
    Console(HLServer hls, File initFile)
    {
	this.hls = hls;
	super.setName("Console " + serverSocket);
	this.initFile = initFile;

	start();
    }


    /**
     * Synchronized so that the final wait() owns this monitor.
     */
    public synchronized void run()
    {
        DebuggerOutput.debug("Console starting ...");
	try
	{	    
	    // The init file runs with no output stream, so replies are dropped. Its commands, such as
	    // set, take effect before the first session.
	    if(initFile.isFile() && initFile.exists() && initFile.canRead())
	    {
		DebuggerOutput.debug("Console parsing init file ...");

		FileInputStream fis = new FileInputStream(initFile);
	        setIO(fis, null);
		prompt();

		DebuggerOutput.debug("Console parsing init file: done.");
	    }
 
	    // Each pass is one session. The loop stops when interrupted or when a command unsets
	    // admin.console.
	    while(!interrupted && Main.symbolTable.get("admin.console") != null)
	    {
		try
		{
		    setupIO();

		    if(auth())
		    {
			prompt();
			// The end of stdin ends the session like quit.
			if(serverSocket == null)
			    throw new TerminateSessionException("end of input");
		    }
		}
		catch(IOException e)
		{
		    try
		    {
			// Tries to show the reason to the departing user, ignoring a broken connection.
			if(e.getMessage() != null)
			    writeln(e.getMessage());
		    }
		    catch (IOException e2) {}

		    DebuggerOutput.debug("Exception in auth prompt loop:");
		    DebuggerOutput.stackTrace(e);

		    Main.logLine("Closing administrator console connection.");

		    // Shutdown requests are rethrown to the outer handler, which shuts the server down.
		    if(e instanceof ShutdownException)
			throw e;
		    else if(Main.symbolTable.get("admin.console") != null)
		    {
			// On stdin, any end of a session, including end of input, becomes a server shutdown.
			// Over TCP the sockets are closed and the loop accepts again.
			if(serverSocket == null && Main.symbolTable.get("admin.console").equals("stdin"))
			    throw new ShutdownException(e.getMessage());

			// Send them off ...
			terminateSession();
		    }
		}

		DebuggerOutput.debug("Console: interrupted = " + interrupted);
	    }
	}
	catch(IOException e)
	{
    	    DebuggerOutput.debug("Exception in large loop:");
	    DebuggerOutput.stackTrace(e);
	    terminateServer(e.getMessage());
	}

	// Reached when a command cleared admin.console. The console closes its sockets and parks in
	// wait() until interrupt() wakes it, and only then does the thread exit.
	if(Main.symbolTable.get("admin.console") == null && !interrupted)
	{
	    try
	    {
	        writeln("Disabling console ...");
	    }
	    catch(IOException e){}
	    terminateSession();
	    Main.logLine("Administrator console disabled.");
	    try
	    {
		wait();
	    }
	    catch(InterruptedException e) {}
	}

	DebuggerOutput.debug("Console exiting");
    }



    /*
     * Sets up administrator console I/O, either on stdin/stdout
     * or on a TCP connection, depending on admin.console.
     */
    void setupIO() throws IOException
    {
	// An unset admin.console defaults to stdin.
	if(Main.symbolTable.get("admin.console") == null)
	    Main.symbolTable.put("admin.console", "stdin");

	if(Main.symbolTable.get("admin.console").equals("stdin"))
	{
	    // Closes any TCP sockets left over from an earlier mode.
	    terminateSession();
	    try
	    {
		setIO(System.in,  System.out);
	    }
	    catch(IOException e)
	    {
	        throw new TerminateSessionException(e.getMessage());
	    }
	}
	else
	{
	    /*
	     * Parse host and optional port from admin.console.
	     */

	    String hostPort = Main.symbolTable.get("admin.console");

	    String host = hostPort;

	    // The default port is the server port plus two, so 5500 gives 5502. 'host:6000' splits at
	    // the last colon into the host and port 6000, and a non-numeric port ends the session.
	    int port = hls.getPort() + 2;

	    if(hostPort.lastIndexOf(':') != -1)
	    {
		try
		{
		    port = Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1).trim());
		}
		catch(NumberFormatException e)
		{
	            throw new TerminateSessionException("admin.console property has illegal value " + e.getMessage());
 		}
		host = hostPort.substring(0, hostPort.lastIndexOf(':'));
	    }

	    InetAddress address = InetAddress.getByName(host);

	    Main.logLine("Administrator console on " + address + ", port " + port);

	    // The listener is kept across sessions unless terminateSession closed it; in that case it
	    // is bound again here.
	    if(serverSocket == null)
	        serverSocket = new ServerSocket(port, 0, address);
	    tcpAccept();
    	    setIO(client.getInputStream(), client.getOutputStream());
	}
    }

    /*
     * Accepts or tries to accept a console connection.  Will time
     * out every five seconds and check if this console was interrupted.
     */
    void tcpAccept() throws IOException
    {
	while(!interrupted)
	try
	{
	    // accept times out every 5 seconds so the interrupted flag is rechecked; a timeout is an
	    // InterruptedIOException and just loops. The accepted socket gets a 10-second read
	    // timeout, which bounds the password prompt.
	    serverSocket.setSoTimeout(5000);
	    client = serverSocket.accept();
	    client.setSoTimeout(10000);
	    Main.logLine("Accepted administrator console connection.");
	    return;
	}
	catch(InterruptedIOException e) {}

	// Reached only after the interrupted flag is set.
	throw new TerminateSessionException("interrupted");
    }

    void setIO(InputStream input, OutputStream output) throws IOException
    {
	// The reader uses the default charset. A null output makes every write a no-op.
	lineReader  = new LineNumberReader(new InputStreamReader(input));
	if(output == null)
	    outputStream = null;
	else
	    outputStream = new DataOutputStream(output);
    }

    /**
     * Closes and forgets both sockets, ignoring close errors, so the next setupIO binds a fresh
     * listener.
     */
    void terminateSession()
    {
	try
	{
	    if(serverSocket != null)
	    {
	        serverSocket.close();
	        serverSocket = null;
	    }
	}
	catch(IOException e){}

	try
	{
	    if(client != null)
	    {
	        client.close();
	        client = null;
    	    }
        }
	catch(IOException e){}
    }

    void terminateServer(String reason)
    {
	try
	{
	    // The notice is best effort; the server is shut down even if writing fails.
	    writeln("Shutting down ...");
	}
	catch(IOException e) {}
	hls.shutdown(reason);
	hls = null;
    }


    /*
     * Write functions.
     */

    public void writeln() throws IOException
    {
	// Every writer is a no-op when outputStream is null, and strings are encoded with the platform
	// default charset.
	if(outputStream != null)
	    outputStream.write(new String("\n").getBytes());
    }

    public void writeln(String s) throws IOException
    {
	if(outputStream != null)
	    outputStream.write(new String(s + "\n").getBytes());
    }

    public void write(String s) throws IOException
    {
	if(outputStream != null)
	    outputStream.write(s.getBytes());
    }

    /*
     * Does the authentication phase. Returns true if authentication was succesful.
     */
    boolean auth() throws IOException
    {
    	// admin.password is compared as plain text. When it is unset, every session, TCP included,
    	// is admitted without a prompt.
    	String cpw = Main.symbolTable.get("admin.password");

    	Main.logLine("Authenticating login from " + ((client != null)?client.getInetAddress().toString():"stdin") + " ...");

    	// If no console password was set then authentication passes trivially.
    	if(cpw == null)
    	{
	    Main.logLine("No authentication required.");
	    return true;
	}

	// Send challenge and see if response is correct.
	write("Password: ");
	// Over TCP this blocks at most for the client's 10-second read timeout.
	String pw = lineReader.readLine();

        // If no password was sent, that's that.
	if(pw == null)
	    throw new TerminateSessionException("didn't get password");

	// If passwords matched then authentication is done.
	if(pw.equals(cpw))
	{
	    Main.logLine("Successfully authenticated.");
	    return true;
	}
	else
	{
	    Main.logLine("Authentication failed.");

	    // Back off for four seconds on failure.
	    try
	    {
		// A wrong password costs four seconds before the session is closed, so each connection
		// gets one try.
		Thread.sleep(4000);
	    }
	    catch(InterruptedException e){}

	    throw new TerminateSessionException("Authentication failed.");
	}
    }

    /*
     * Reads and executes commands until the end of input.
     */
    void prompt() throws IOException
    {
	// After login the read timeout is raised to 300000 ms (five minutes). An idle session then
	// times out with an IOException, which run handles as the end of the session.
	if(client != null)
	    client.setSoTimeout(300000);

 	writeln("Welcome to prd.");
 	writeln("Type 'help' for help.");
 	writeln("");

	write("> ");
 	// Returns when input ends. Every command runs on this thread, and any IOException from a
 	// command leaves the loop.
 	for(String line = lineReader.readLine(); line != null; line = lineReader.readLine())
	{
	    DebuggerOutput.debug("Console.prompt: read line: " + line);
	    doCommand(line);
	    write("> ");
	}
    }


    void doCommand(String line) throws IOException
    {
	line = line.trim();

	// Lines starting with # are comments, which lets the init file be annotated.
	if(line.startsWith("#") || line.equals(""))
	    return;

	// Splits on whitespace with no quoting; args[0] is the command word and the rest are its
	// arguments.
	StringTokenizer st = new StringTokenizer(line);

 	String[] args = new String[st.countTokens()];

 	if(args.length == 0)
	    return;

 	{
	    int i = 0;
	    while(st.hasMoreTokens())
	    {
		args[i] = st.nextToken();
		i++;
	    }
	}

	// Look for non-ambiguous command match.
	Command c = resolveCommand(args[0], true);

	// Do command.
	if(c != null)
	{
	    DebuggerOutput.debug("Console.doCommand: executing: " + line);
	    c.perform(args);
	}

	return;
    }

    /**
     * Counts the commands whose usage string starts with cmd and returns the last match only if it
     * is the single one. For example, 'x' matches xfkill and xflist and is ambiguous, while 'xfl'
     * picks xflist. complain controls whether a miss is reported.
     */
    Command resolveCommand(String cmd, boolean complain) throws IOException
    {
	// Look for non-ambiguous command match.
	String command = cmd;
	int matches = 0;
	int matchPos = -1;
	for(int i = 0; i < commands.length; i++)
	{
	    if(commands[i].command.startsWith(command))
            {
    		matches++;
    		matchPos = i;
    	    }
	}

    	if(matches == 0)
    	{
	    if(complain)
    		writeln("Unknown command. Try help.");
    	    return null;
	}
    	else if(matches > 1)
    	{
	    if(complain)
    		writeln("Ambiguous command. Try help.");
    	    return null;
        }

	return commands[matchPos];
    }


    /**
     * Joins args from index from onward with single spaces, or returns null when there are none.
     * From 1 on {quit, bye, now} this gives 'bye now'; on {quit} it gives null.
     */
    static String glueArgs(int from, String[] args)
    {
	String tmp = "";
	for(int i = from; i < args.length; i++)
	{
	    tmp += args[i] + " ";
	}
	return tmp.equals("") ? null : tmp.trim();
    }


    /**
     * Closes the listener, the client and the reader so that a blocked accept or readLine fails at
     * once, then interrupts the thread to wake the final wait().
     */
    public void interrupt()
    {
	interrupted = true;
	try { if(serverSocket != null)
	    serverSocket.close(); }
	catch(IOException e)
	{
	    DebuggerOutput.stackTrace(e);
	}
	try { if(client       != null)
	    client.close(); }
	catch(IOException e)
	{
	    DebuggerOutput.stackTrace(e);
	}
	try { if(lineReader   != null)
	    lineReader.close(); }
	catch(IOException e)
	{
	    DebuggerOutput.stackTrace(e);
	}
	super.interrupt();
    }
}
