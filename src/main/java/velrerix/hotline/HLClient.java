package velrerix.hotline;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import velrerix.macfiles.MacFile;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.Meter;
import velrerix.utils.ToArrayConverters;

/**
 * The client's protocol engine. It opens the connection, logs in, sends the
 * requests of the client windows and keeps one HLTask per request whose reply
 * it waits for. Replies and server events are read by a ReaderThread and
 * dispatched by an HLClientDispatcher to the registered HLClientListeners.
 * 
 * Remote paths are ':'-separated, empty levels are ignored: a folder is
 * "A:B:" (or "" for the root), a file "A:B:name".
 */
public class HLClient {

	/** Version sent with the login; above 150 the server answers with its name and version. */
	static final int CLIENT_VERSION = 190;

	/** Milliseconds to wait for the server during the handshake, the login and a get* request. */
	static final long TIMEOUT = 30000;

	/** Interval of the keep-alive request; the server marks a user idle after 10 minutes. */
	static final long KEEP_ALIVE_INTERVAL = 300000;

	/** Protocol object with the client's encoding. */
	HLProtocol hlp;

	/** Dispatcher of the packets the reader receives. */
	HLClientDispatcher hlr;

	/** The HLClientListeners. */
	Vector hle = new Vector();

	/** Encoding of every string sent and received. */
	String encoding;

	/** True between a successful login and the disconnect. */
	boolean connected = false;

	DataOutputStream output;
	DataInputStream input;
	Socket socket;
	ReaderThread readerThread;
	PeriodicalPacketSender periodicalPacketSender;

	/** Pending tasks by transaction id. */
	Hashtable tasks = new Hashtable();

	/** Transfers by the transaction id of their request. */
	Hashtable transfers = new Hashtable();

	String host;
	int port;
	String serverName;
	int serverVersion = 0;
	int trans = 0;

	/**
	 * Creates a client; no connection is made yet.
	 * 
	 * @param encoding the charset of the server's strings, null for ISO-8859-1.
	 */
	public HLClient(String encoding) {
		this.encoding = (encoding == null) ? "ISO-8859-1" : encoding;
		hlp = new HLProtocol(this.encoding);
		hlr = new HLClientDispatcher(this);
	}

	// connection

	/**
	 * Connects to a server, exchanges the protocol magic and starts reading.
	 * 
	 * @throws BadMagicException if the peer is not a Hotline server.
	 * @throws HostTimedOutException if the server does not answer in time.
	 */
	public void connect(String host, int port) throws IOException, HLException {
		this.host = host;
		this.port = port;
		socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), (int)TIMEOUT);
			socket.setSoTimeout((int)TIMEOUT);
			output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			input = new DataInputStream(socket.getInputStream());
			output.write(HLProtocol.HTLC_MAGIC);
			output.flush();
			byte[] magic = new byte[HLProtocol.HTLS_MAGIC.length];
			input.readFully(magic);
			for (int i = 0; i < magic.length; i++) {
				if (magic[i] != HLProtocol.HTLS_MAGIC[i]) {
					socket.close();
					throw new BadMagicException("Not a Hotline server: bad magic.");
				}
			}
			socket.setSoTimeout(0);
		} catch (SocketTimeoutException e) {
			socket.close();
			throw new HostTimedOutException("The server did not answer.", TIMEOUT);
		}
		readerThread = new ReaderThread(this, input);
		readerThread.start();
	}

	/**
	 * Logs in, waits for the agreement to be accepted (the Machine listener
	 * decides) and then sends the user's nick and icon.
	 * 
	 * @param password the password; "" or null for none.
	 * @throws FailedLoginException if the server refuses the login.
	 * @throws AgreementRejectedException if the agreement was declined.
	 * @throws InterruptedException if the client was closed while waiting.
	 */
	public void login(String nick, int icon, String login, String password) throws IOException, HLException, InterruptedException {
		byte[] pw = (password == null || password.length() == 0) ? new byte[] { 0 } : HLProtocol.invert(encode(password));
		HLTask task = send(107, new HLProtocol.DataComponent[] {
			hlp.new DataComponent((short)105, HLProtocol.invert(encode(login))),
			hlp.new DataComponent((short)106, pw),
			hlp.new DataComponent((short)102, encode(nick)),
			hlp.new DataComponent((short)104, ToArrayConverters.shortToByteArray((short)icon)),
			hlp.new DataComponent((short)160, ToArrayConverters.shortToByteArray((short)CLIENT_VERSION)) }, false);
		try {
			task.getData(TIMEOUT);
		} catch (HLTaskErrorException e) {
			close();
			throw new FailedLoginException(e.getMessage());
		} catch (HostTimedOutException e) {
			close();
			throw e;
		} finally {
			disposeTask(task.trans);
		}

		// The agreement (109) follows the login reply; waitForAgreement only blocks once it has
		// arrived, so wait for it first.
		synchronized (hlr) {
			long end = System.currentTimeMillis() + TIMEOUT;
			while (!hlr.agreementReceived && !hlr.agreementAborted && !hlr.waitNoTimeLimit
					&& System.currentTimeMillis() < end) {
				hlr.wait(100);
			}
		}
		hlr.waitForAgreement();
		if (!hlr.agreementAccepted) {
			close();
			throw new AgreementRejectedException("The agreement was declined.");
		}

		connected = true;
		request(121, new HLProtocol.DataComponent[] {
			hlp.new DataComponent((short)102, encode(nick)),
			hlp.new DataComponent((short)104, ToArrayConverters.shortToByteArray((short)icon)),
			hlp.new DataComponent((short)113, ToArrayConverters.shortToByteArray((short)0)) });
	}

	/**
	 * Closes the connection without telling the listeners; pending tasks fail.
	 */
	public void close() {
		connected = false;
		hlr.notifyAgreementAborted();
		switchPeriodicalPacketSender(false);
		if (readerThread != null) {
			readerThread.interrupt();
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			DebuggerOutput.stackTrace(e);
		}
		terminateAllTasks("Connection closed.");
	}

	/**
	 * Called by the ReaderThread when the connection is lost.
	 */
	void fireDisconnect(String reason) {
		connected = false;
		switchPeriodicalPacketSender(false);
		try {
			socket.close();
		} catch (IOException e) {
			DebuggerOutput.stackTrace(e);
		}
		Enumeration en = ((Vector)hle.clone()).elements();
		while (en.hasMoreElements()) {
			((HLClientListener)en.nextElement()).handleDisconnect(reason);
		}
	}

	/**
	 * Adds a listener. The list is replaced rather than changed, so a dispatch walking the old
	 * list is not disturbed (HLClientDispatcher enumerates hle while calling listeners).
	 */
	public synchronized void addHLClientListener(HLClientListener l) {
		if (!hle.contains(l)) {
			Vector v = (Vector)hle.clone();
			v.addElement(l);
			hle = v;
		}
	}

	public synchronized void removeHLClientListener(HLClientListener l) {
		Vector v = (Vector)hle.clone();
		v.removeElement(l);
		hle = v;
	}

	/**
	 * Pauses (true) or resumes (false) the dispatch of received packets.
	 */
	public void setBlocked(boolean b) {
		if (readerThread != null) {
			readerThread.setBlocked(b);
		}
	}

	/**
	 * Turns the keep-alive request on or off; it runs only while connected.
	 */
	public synchronized void switchPeriodicalPacketSender(boolean on) {
		if (periodicalPacketSender != null) {
			periodicalPacketSender.destroy();
			periodicalPacketSender = null;
		}
		if (on) {
			periodicalPacketSender = new PeriodicalPacketSender(this, 300, null, KEEP_ALIVE_INTERVAL);
			periodicalPacketSender.start();
		}
	}

	HLProtocol getHLProtocol() {
		return hlp;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * The name shown for this connection; the host until one is set.
	 */
	public String getServerName() {
		return (serverName == null) ? host : serverName;
	}

	public void setServerName(String name) {
		serverName = name;
	}

	public int getServerVersion() {
		return serverVersion;
	}

	void setServerVersion(int v) {
		serverVersion = v;
	}

	// tasks

	synchronized int nextTrans() {
		return ++trans;
	}

	/**
	 * Registers the task of a request; call it before the request is written.
	 */
	HLTask createTask(HLProtocol.Packet p, boolean disposeWhenReceived) {
		HLTask t = new HLTask(p.header.trans, p.header.id, disposeWhenReceived);
		tasks.put(new Integer(p.header.trans), t);
		return t;
	}

	boolean lockTask(int trans) {
		HLTask t = (HLTask)tasks.get(new Integer(trans));
		return t != null && t.lock();
	}

	HLTask getTask(int trans) throws HLTaskNotFoundException {
		HLTask t = (HLTask)tasks.get(new Integer(trans));
		if (t == null) {
			throw new HLTaskNotFoundException("Task " + trans + " not found.");
		}
		return t;
	}

	void disposeTask(int trans) {
		tasks.remove(new Integer(trans));
		transfers.remove(new Integer(trans));
	}

	/**
	 * Fails every task still waiting for its reply and forgets all tasks.
	 */
	void terminateAllTasks(String reason) {
		HLTaskErrorException e = new HLTaskErrorException((reason == null) ? "Disconnected." : reason);
		synchronized (tasks) {
			Enumeration en = tasks.elements();
			while (en.hasMoreElements()) {
				HLTask t = (HLTask)en.nextElement();
				if (!t.isReceived()) {
					t.setError(e);
				}
			}
			tasks.clear();
			transfers.clear();
		}
	}

	Transfer getTransfer(int trans) {
		return (Transfer)transfers.get(new Integer(trans));
	}

	/**
	 * Blocks until the reply of a task kept after its reply (e.g. a download
	 * requested with disposeWhenReceived false) was dispatched, then forgets it
	 * and returns its result.
	 */
	public Object waitFor(int task) throws IOException, HLException, InterruptedException {
		try {
			return getTask(task).getData(0);
		} finally {
			disposeTask(task);
		}
	}

	/**
	 * Writes a request, with a task for its reply.
	 */
	HLTask send(int id, HLProtocol.DataComponent[] dcs, boolean disposeWhenReceived) throws IOException {
		HLProtocol.Packet packet = hlp.new Packet(id, nextTrans(), dcs);
		HLTask task = createTask(packet, disposeWhenReceived);
		try {
			packet.write(output);
		} catch (IOException e) {
			disposeTask(packet.header.trans);
			throw e;
		}
		return task;
	}

	/**
	 * Writes a request; its reply reaches the listeners. Returns its transaction id.
	 */
	int request(int id, HLProtocol.DataComponent[] dcs) throws IOException {
		return send(id, dcs, true).trans;
	}

	/**
	 * Writes a request and waits for the result of its reply.
	 */
	Object get(int id, HLProtocol.DataComponent[] dcs) throws IOException, HLException, InterruptedException {
		HLTask task = send(id, dcs, false);
		try {
			return task.getData(TIMEOUT);
		} finally {
			disposeTask(task.trans);
		}
	}

	/**
	 * Writes a request that gets no reply.
	 */
	void post(int id, HLProtocol.DataComponent[] dcs) throws IOException {
		hlp.new Packet(id, nextTrans(), dcs).write(output);
	}

	byte[] encode(String s) throws IOException {
		return (s == null) ? new byte[0] : s.getBytes(encoding);
	}

	HLProtocol.DataComponent intComponent(int type, int value) {
		return hlp.new DataComponent((short)type, ToArrayConverters.intToByteArray(value));
	}

	HLProtocol.DataComponent stringComponent(int type, String s) throws IOException {
		return hlp.new DataComponent((short)type, encode(s));
	}

	/**
	 * The folder field (202) of a path, null for the root.
	 */
	HLProtocol.DataComponent folderComponent(String folder) {
		HLProtocol.PathComponent p = hlp.new PathComponent((short)202, folder);
		return (p.path.length() == 0) ? null : p;
	}

	/**
	 * The name (201) and folder (202) fields of a remote file path.
	 */
	HLProtocol.DataComponent[] fileComponents(String remotePath, int extra) {
		String p = remotePath;
		while (p.endsWith(":")) {
			p = p.substring(0, p.length() - 1);
		}
		int i = p.lastIndexOf(':');
		HLProtocol.DataComponent[] dcs = new HLProtocol.DataComponent[2 + extra];
		dcs[0] = hlp.new FileComponent(p.substring(i + 1));
		dcs[1] = folderComponent((i < 0) ? "" : p.substring(0, i));
		return dcs;
	}

	static String fileName(String remotePath) {
		String p = remotePath;
		while (p.endsWith(":")) {
			p = p.substring(0, p.length() - 1);
		}
		return p.substring(p.lastIndexOf(':') + 1);
	}

	/**
	 * The news path field (325) of the tree nodes' names.
	 */
	HLProtocol.DataComponent newsPath(Object[] ncs) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; ncs != null && i < ncs.length; i++) {
			s.append(':').append(ncs[i].toString());
		}
		return hlp.new PathComponent((short)325, s.toString());
	}

	// chat and messages

	public void sendChat(String msg) throws IOException {
		post(105, new HLProtocol.DataComponent[] { stringComponent(101, msg) });
	}

	public void sendChatAction(String msg) throws IOException {
		post(105, new HLProtocol.DataComponent[] { stringComponent(101, msg),
			hlp.new DataComponent((short)109, ToArrayConverters.shortToByteArray((short)1)) });
	}

	public void sendPrivateChat(int pcref, String msg) throws IOException {
		post(105, new HLProtocol.DataComponent[] { stringComponent(101, msg), intComponent(114, pcref) });
	}

	public void sendPrivateChatAction(int pcref, String msg) throws IOException {
		post(105, new HLProtocol.DataComponent[] { stringComponent(101, msg),
			hlp.new DataComponent((short)109, ToArrayConverters.shortToByteArray((short)1)),
			intComponent(114, pcref) });
	}

	public int sendPrivateMessage(int sock, String msg) throws IOException {
		return request(108, new HLProtocol.DataComponent[] { intComponent(103, sock), stringComponent(101, msg) });
	}

	/**
	 * Sends an administrator message to every user; the server reads a user field too.
	 */
	public int requestBroadcast(String msg) throws IOException {
		return request(355, new HLProtocol.DataComponent[] { stringComponent(101, msg), intComponent(103, 0) });
	}

	// private chat

	/**
	 * Opens a private chat with a user; the reply reaches handlePrivateChatCreate.
	 */
	public int requestPrivateChatCreate(int sock) throws IOException {
		return request(112, new HLProtocol.DataComponent[] { intComponent(103, sock) });
	}

	/**
	 * Joins a private chat without waiting; the reply reaches
	 * handlePrivateChatJoin with the returned id, and its task is kept:
	 * waitFor(id) returns the members.
	 */
	public int requestPrivateChatJoin(int pcref) throws IOException {
		return send(115, new HLProtocol.DataComponent[] { intComponent(114, pcref) }, false).trans;
	}

	public int requestPrivateChatInvite(int sock, int pcref) throws IOException {
		return request(113, new HLProtocol.DataComponent[] { intComponent(103, sock), intComponent(114, pcref) });
	}

	public void sendPrivateChatDecline(int pcref) throws IOException {
		post(114, new HLProtocol.DataComponent[] { intComponent(114, pcref) });
	}

	public int requestPrivateChatLeave(int pcref) throws IOException {
		return request(116, new HLProtocol.DataComponent[] { intComponent(114, pcref) });
	}

	public int requestPrivateChatSubject(int pcref, String subject) throws IOException {
		return request(120, new HLProtocol.DataComponent[] { intComponent(114, pcref), stringComponent(115, subject) });
	}

	// users

	public HLProtocol.UserListComponent[] getUserList() throws IOException, HLException, InterruptedException {
		return (HLProtocol.UserListComponent[])get(300, null);
	}

	public String getUserInfo(int sock) throws IOException, HLException, InterruptedException {
		return (String)get(303, new HLProtocol.DataComponent[] { intComponent(103, sock) });
	}

	public int requestUserKick(int sock) throws IOException {
		return request(110, new HLProtocol.DataComponent[] { intComponent(103, sock) });
	}

	public int requestUserKickBan(int sock) throws IOException {
		return request(110, new HLProtocol.DataComponent[] { intComponent(103, sock),
			hlp.new DataComponent((short)113, ToArrayConverters.shortToByteArray((short)1)) });
	}

	public int requestUserFakered(int sock) throws IOException {
		return request(125, new HLProtocol.DataComponent[] { intComponent(103, sock) });
	}

	public int requestUserSetaway(int sock) throws IOException {
		return request(126, new HLProtocol.DataComponent[] { intComponent(103, sock) });
	}

	public int requestUserBlockdl(int sock) throws IOException {
		return request(127, new HLProtocol.DataComponent[] { intComponent(103, sock) });
	}

	public int requestUserVisibility(int sock) throws IOException {
		return request(128, new HLProtocol.DataComponent[] { intComponent(103, sock) });
	}

	public int requestChangeNick(int sock, String nick) throws IOException {
		return request(124, new HLProtocol.DataComponent[] { intComponent(103, sock), stringComponent(102, nick) });
	}

	public int requestChangeIcon(int sock, int icon) throws IOException {
		return request(123, new HLProtocol.DataComponent[] { intComponent(103, sock), intComponent(104, icon) });
	}

	// accounts

	/**
	 * Reads an account; the reply reaches handleAccountInfo with the returned id.
	 */
	public int requestAccountRead(String login) throws IOException {
		return request(352, new HLProtocol.DataComponent[] { stringComponent(105, login) });
	}

	/**
	 * @param password the password, "" or null for none.
	 */
	public int requestAccountCreate(String login, String nick, String password, long privileges) throws IOException {
		return request(350, accountComponents(login, nick,
			(password == null || password.length() == 0) ? null : HLProtocol.invert(encode(password)), privileges));
	}

	/**
	 * @param password the new password, null to keep the old one.
	 */
	public int requestAccountModify(String login, String nick, String password, long privileges) throws IOException {
		return request(353, accountComponents(login, nick,
			(password == null) ? new byte[] { 0 } : HLProtocol.invert(encode(password)), privileges));
	}

	public int requestAccountDelete(String login) throws IOException {
		return request(351, new HLProtocol.DataComponent[] {
			hlp.new DataComponent((short)105, HLProtocol.invert(encode(login))) });
	}

	HLProtocol.DataComponent[] accountComponents(String login, String nick, byte[] password, long privileges) throws IOException {
		return new HLProtocol.DataComponent[] {
			stringComponent(102, nick),
			hlp.new DataComponent((short)105, HLProtocol.invert(encode(login))),
			(password == null) ? null : hlp.new DataComponent((short)106, password),
			hlp.new DataComponent((short)110, ToArrayConverters.swapByteArray(ToArrayConverters.longToByteArray(privileges))) };
	}

	// flat news

	public String getNews() throws IOException, HLException, InterruptedException {
		return (String)get(101, null);
	}

	public int postNews(String text) throws IOException {
		return request(103, new HLProtocol.DataComponent[] { stringComponent(101, text) });
	}

	// threaded news; ncs are the tree nodes of the path, named by toString()

	public HLProtocol.NewsBundleListComponent[] getNewsBundleList() throws IOException, HLException, InterruptedException {
		return (HLProtocol.NewsBundleListComponent[])get(370, null);
	}

	public HLProtocol.NewsBundleListComponent[] getNewsCategoryList(Object[] ncs) throws IOException, HLException, InterruptedException {
		return (HLProtocol.NewsBundleListComponent[])get(370, new HLProtocol.DataComponent[] { newsPath(ncs) });
	}

	/**
	 * @return the thread list, or null if the reply holds none.
	 */
	public HLProtocol.NewsThreadListComponent getNewsThreadList(Object[] ncs) throws IOException, HLException, InterruptedException {
		Object o = get(371, new HLProtocol.DataComponent[] { newsPath(ncs) });
		return (o instanceof HLProtocol.NewsThreadListComponent) ? (HLProtocol.NewsThreadListComponent)o : null;
	}

	public String getNewsArticle(Object[] ncs, int id) throws IOException, HLException, InterruptedException {
		return (String)get(400, new HLProtocol.DataComponent[] { newsPath(ncs), intComponent(326, id),
			stringComponent(327, "text/plain") });
	}

	public int requestNewsBundleCreate(byte[] title, Object[] ncs) throws IOException {
		return request(381, new HLProtocol.DataComponent[] { hlp.new DataComponent((short)201, title),
			(ncs == null) ? null : newsPath(ncs) });
	}

	public int requestNewsCategoryCreate(byte[] title, Object[] ncs) throws IOException {
		return request(382, new HLProtocol.DataComponent[] { hlp.new DataComponent((short)322, title),
			(ncs == null) ? null : newsPath(ncs) });
	}

	/**
	 * @param parentId the article replied to, 0 for a new thread.
	 */
	public int requestNewsArticlePost(Object[] ncs, int parentId, byte[] title, byte[] text, byte[] flavor) throws IOException {
		return request(410, new HLProtocol.DataComponent[] { newsPath(ncs), intComponent(326, parentId),
			hlp.new DataComponent((short)328, title), intComponent(334, 0),
			hlp.new DataComponent((short)327, flavor), hlp.new DataComponent((short)333, text) });
	}

	public int requestNewsContainerDelete(Object[] ncs) throws IOException {
		return request(380, new HLProtocol.DataComponent[] { newsPath(ncs) });
	}

	/**
	 * @param recursive 1 to delete the replies too.
	 */
	public int requestNewsArticleDelete(Object[] ncs, short id, short recursive) throws IOException {
		return request(411, new HLProtocol.DataComponent[] { newsPath(ncs), intComponent(326, id),
			hlp.new DataComponent((short)337, ToArrayConverters.shortToByteArray(recursive)) });
	}

	// files

	public HLProtocol.FileListComponent[] getFileList(String folder) throws IOException, HLException, InterruptedException {
		return (HLProtocol.FileListComponent[])get(200, new HLProtocol.DataComponent[] { folderComponent(folder) });
	}

	public HLProtocol.FileInfo getFileInfo(String remotePath) throws IOException, HLException, InterruptedException {
		return (HLProtocol.FileInfo)get(206, fileComponents(remotePath, 0));
	}

	/**
	 * @param newName the new name, null to keep it.
	 * @param comment the new comment, null to keep it.
	 */
	public int requestFileInfoSet(String remotePath, String newName, String comment) throws IOException {
		HLProtocol.DataComponent[] dcs = fileComponents(remotePath, 2);
		dcs[2] = (newName == null) ? null : stringComponent(211, newName);
		dcs[3] = (comment == null) ? null : stringComponent(210, comment);
		return request(207, dcs);
	}

	public int requestFileDelete(String remotePath) throws IOException {
		return request(204, fileComponents(remotePath, 0));
	}

	/**
	 * Creates the folder remotePath ("A:B:new").
	 */
	public int requestFolderCreate(String remotePath) throws IOException {
		return request(205, fileComponents(remotePath, 0));
	}

	public int requestFileMove(String remotePath, String newFolder) throws IOException {
		HLProtocol.DataComponent[] dcs = fileComponents(remotePath, 1);
		dcs[2] = hlp.new PathComponent((short)212, newFolder);
		return request(208, dcs);
	}

	/**
	 * Downloads a file into local; resumes after the local forks' sizes. The
	 * transfer runs when the reply arrives and reports to the meter.
	 * 
	 * @return the task id.
	 */
	public int requestFileDownload(String remotePath, MacFile local, Meter m) throws IOException {
		return requestFileDownload(remotePath, local, m, true);
	}

	/**
	 * @param disposeWhenReceived false to keep the task for waitFor.
	 */
	public int requestFileDownload(String remotePath, MacFile local, Meter m, boolean disposeWhenReceived) throws IOException {
		Transfer xf = newTransfer(remotePath, local, m);
		HLProtocol.DataComponent[] dcs = fileComponents(remotePath, 1);
		if (xf.local_data_size > 0 || xf.local_rsrc_size > 0) {
			dcs[2] = hlp.new ResumeTransferComponent(xf.local_data_size, xf.local_rsrc_size);
		}
		return startTransfer(202, dcs, xf, disposeWhenReceived);
	}

	/**
	 * Downloads the data fork of a file into a pipe (e.g. to show an image).
	 * 
	 * @param in an unconnected pipe that the data will arrive on.
	 */
	public int requestFilePreview(String remotePath, PipedInputStream in, Meter m) throws IOException {
		Transfer xf = newTransfer(remotePath, null, m);
		xf.forkOrFile = 2;
		xf.inputPipe = in;
		HLProtocol.DataComponent[] dcs = fileComponents(remotePath, 1);
		dcs[2] = intComponent(204, 2);
		return startTransfer(202, dcs, xf, true);
	}

	/**
	 * Uploads local into a folder; with resume the server's partial file is continued.
	 */
	public int requestFileUpload(MacFile local, String folder, Meter m, boolean resume) throws IOException {
		String name = local.getFile().getName();
		Transfer xf = newTransfer(folder + ":" + name, local, m);
		HLProtocol.DataComponent[] dcs = new HLProtocol.DataComponent[] { hlp.new FileComponent(name),
			folderComponent(folder),
			resume ? hlp.new DataComponent((short)204, ToArrayConverters.shortToByteArray((short)1)) : null };
		return startTransfer(203, dcs, xf, true);
	}

	Transfer newTransfer(String remotePath, MacFile local, Meter m) {
		Transfer xf = new Transfer();
		xf.name = fileName(remotePath);
		xf.remote = remotePath;
		xf.local = local;
		xf.meter = m;
		if (local != null) {
			xf.local_data_size = local.getDataSize();
			xf.local_rsrc_size = local.getResourceSize();
		}
		return xf;
	}

	/**
	 * Registers the transfer under the request's transaction before writing it.
	 */
	int startTransfer(int id, HLProtocol.DataComponent[] dcs, Transfer xf, boolean disposeWhenReceived) throws IOException {
		HLProtocol.Packet packet = hlp.new Packet(id, nextTrans(), dcs);
		transfers.put(new Integer(packet.header.trans), xf);
		createTask(packet, disposeWhenReceived);
		try {
			packet.write(output);
		} catch (IOException e) {
			disposeTask(packet.header.trans);
			throw e;
		}
		return packet.header.trans;
	}
}
