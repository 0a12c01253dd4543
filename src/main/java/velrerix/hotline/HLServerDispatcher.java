/*
 * Serves one connected Hotline client on its own thread. After a 12-byte magic handshake, run()
 * reads packets from the socket in a loop and passes each to dispatch(). dispatch() applies the
 * flood check and the policy's packet approval, then switches on the packet id to a dispatchXxx
 * handler. Each handler picks the components it needs by type and asks the server's policy
 * (hls.hsp) for approval, where null means allowed and a string is the refusal reason. It then
 * acts through HLServer and answers on the request's transaction number. Clearing the shared
 * connected flag ends the loop. Other threads read the user fields through getUser() under
 * userStateLock.
 */
package velrerix.hotline;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import org.apache.commons.codec.digest.Crypt;
import velrerix.hotline.HLProtocol.DataComponent;
import velrerix.hotline.HLProtocol.Packet;
import velrerix.macfiles.MacFile;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.FilenameUtils;
import velrerix.utils.InterruptableInputStream;
import velrerix.utils.TextUtils;
import velrerix.utils.ToArrayConverters;

import static velrerix.hotline.HLServer.characterEncoding;
import static velrerix.hotline.HLServer.hlp;
import static velrerix.utils.ToArrayConverters.byteArrayToInt;
import static velrerix.utils.ToArrayConverters.byteArrayToLong;
import static velrerix.utils.ToArrayConverters.byteArrayToRelevantNumber;
import static velrerix.utils.ToArrayConverters.byteArrayToShort;
import static velrerix.utils.ToArrayConverters.intToByteArray;

/**
 * The HLServerDispatcher handles incoming protocol requests. It provides
 * the actual protocol implementation by calling methods in an HLServer
 * and returning the appropriate data to the client.
 * 
 * @see velrerix.hotline.HLServer
 */
public class HLServerDispatcher extends Thread implements TransferListener {

	/** This is the client's socket connection. */
	public Socket client;

	/** The client's home directory. This attribute may be null. */
	public String homeDirectory;

	/** The policy object for this dispatcher. It is cast to HLServerPolicy children. */
	public Object policyObject;

	/**
	 * Parent server. Every handler routes its approvals, logging and shared state through it.
	 */
	private HLServer hls;
	/**
	 * Created in castSpells() before connected is set. send() checks connected, so it never writes
	 * before this stream exists.
	 */
	private DataOutputStream output;
	private DataInputStream input;
	/**
	 * Set by protocolError() and cleared by run() before each dispatch, so run() can tell whether
	 * the packet just handled produced a protocol error.
	 */
	private boolean protocolErrorOccurredDuringDispatch = false; 
	/**
	 * Counts consecutive bad packets. run() resets it to zero after any packet handled without a
	 * protocol error, and protocolError() disconnects once it exceeds the server's maximum.
	 */
	private int protocolErrors = 0;
	/**
	 * Transaction counter for packets the server starts itself. nextTrans() returns the current
	 * value and then increments it, so the first such packet carries 0.
	 */
	private int trans = 0;

	/**
	 * Number of downloads currently in progress.
	 */
	public int downloadsInProgress = 0;
	/**
	 * Number of uploads currently in progress.
	 */
	public int uploadsInProgress = 0;
	/**
	 * Number of downloads currently in transfer queue.
	 */
	public int downloadsInQueue = 0;
	/**
	 * Number of uploads currently in transfer queue.
	 */
	public int uploadsInQueue = 0;

	/**
	 * User's icon number.
	 */
	public short icon = 0;
	/**
	 * User's client version.
	 */
	public short clientversion = 0;

	/**
	 * User's color.
	 */
	public short color = 0;

	// These are all lockable attributes. Make sure to sync on userStateLock when writing,
	// or else your changes may be lost.
	/**
	 * The last time the client has sent a transmission to the
	 * server. The value is in milliseconds according to UTC time.
	 */
	public long lastTransmissionTime = System.currentTimeMillis();
	/**
	 * The first time the client sent a transmission to the server.
	 */
	public long firstTransmissionTime = 0;
	/** The client's login attribute. */
	public String login = "guest";
	/** The client's password attribute. */
	public String password = "";

	/**
	 * The client's nick.
	 */
	public String nick;

	/**
	 * The client's privilege fields.
	 */
	public long privileges;

	/**
	 * The client's socket ID.
	 */
	public short sock = -1;

	/**
	 * User state automatic symchronization lock.
	 */
	public Integer userStateLock = new Integer(1);

	/**
	 * Flood window used by dam(). floodMarker holds the time the current window began. Starting at
	 * 0 means the first five packets are always measured against a very old marker and never trip
	 * the check.
	 */
	private long floodMarker = 0;
	/**
	 * Packets counted since floodMarker. dam() resets it to zero each time a window of five closes
	 * without flooding.
	 */
	private int numberOfPacketsSinceFloodMarker;

	/**
	 * connected drives run()'s read loop and gates send(). Handlers, protocolError(), dam() and
	 * write failures clear it to end the connection after the current packet.
	 */
	private boolean connected = false;
	/**
	 * Set only by disconnect(). It keeps castSpells() from starting a handshake on a connection
	 * that has already been torn down.
	 */
	private boolean disconnected = false;

	/**
	 * Constructor.
	 * @param s The parent server.
	 * @param c The client socket.
	 */
	public HLServerDispatcher(HLServer s, Socket c) {
		// The streams are not opened here. castSpells() opens them on the dispatcher's own thread
		// once run() starts.
		hls = s;
		client = c;

		// Both flood fields start at zero, so the first window of five packets is measured from
		// time 0 and always passes.
		numberOfPacketsSinceFloodMarker = 0;
		floodMarker = 0;

		policyObject = HLServerPolicy.createPolicyObject();

		// Names the thread after the socket, so thread dumps and debug output show which client it
		// serves.
		setName("HLServerDispatcher " + c);
	}

	/**
	 * Returns a userlist component for this user.
	 */
	public HLProtocol.UserListComponent getUser() {
		// The component is built under userStateLock, so sock, icon, color and nick come from one
		// consistent state. A login or user change running at the same time on this dispatcher's
		// thread cannot leave a mix of old and new values.
		synchronized (userStateLock) {
			return hlp.new UserListComponent(
				sock,
				icon,
				color,
				nick);
		}
	}

	// This method dispatches incoming protocol data to their respective
	// method calls.
	public void run() {

		// Both timestamps start at the same instant. dispatch() moves lastTransmissionTime forward
		// per accepted packet, while firstTransmissionTime stays fixed.
		firstTransmissionTime = System.currentTimeMillis();
		lastTransmissionTime = firstTransmissionTime;
		Packet p;

		hls.log(client.getInetAddress(), "Accepted connection.");

		try {
			// The handshake comes first. On a bad magic, castSpells() returns with connected still
			// false, so the loop never runs and the finally block closes the socket and
			// deregisters this dispatcher.
			castSpells();

			while (connected) {
				// Construct a packet and call the responsible handler
				p = hlp.new Packet(input);
				// Cleared before every dispatch, so the flag reflects only the packet about to be
				// handled.
				protocolErrorOccurredDuringDispatch = false;
				dispatch(p);

				// Reset the protocol error count if no protocol errors
				// occurred during dispatch.
				if (!protocolErrorOccurredDuringDispatch) {
					protocolErrors=0;
				}
			}
		}
		catch (EOFException e) {
			// Exceptions are logged only while still connected. When connected is already false,
			// the failure comes from a close this side asked for, such as disconnect() closing the
			// socket under a blocked read, and it is dropped silently.
			if (connected) {

				if (e.getMessage() != null) {
					hls.log(client.getInetAddress(), "Client dropped connection: "+e.getMessage());
				}
				else {
					hls.log(client.getInetAddress(), "Client dropped connection.");
				}
			}
		}
		catch (java.io.IOException e) {

			if (connected) {
				if (e.getMessage() != null) {
					hls.log(client.getInetAddress(), "I/O error: "+e.getMessage());
				}
				else {
					hls.log(client.getInetAddress(), "Unspecified I/O error.");
				}
			}
		}
		catch (Exception e) {
			// Unexpected exceptions from the loop get a full stack trace as well as a log line,
			// unlike the I/O cases above.
			if (connected) {
				e.printStackTrace();
				if (e.getMessage() != null) {
					hls.log(client.getInetAddress(), "Internal error: "+e.getMessage());
				}
				else {
					hls.log(client.getInetAddress(), "Unspecified internal error.");
				}
			}
		}
		finally {
			try {
				// Runs on every exit path: a failed handshake, a loop ended because connected was
				// cleared, or any exception. So the socket is always closed before deregistration.
				client.close();
			}
			catch (IOException e) {
				// ignored
			}
			
			hls.log(client.getInetAddress(), "Connection closed.");
			// Deregistration happens here even if the handshake never completed, because this
			// finally block covers the whole connection.
			hls.removeClient(this);
		}
		DebuggerOutput.debug("HLServerDispatcher.run: exiting");
	}

	/**
	 * To string method.
	 */
	public String toString() {
		return "HLServerDispatcher[address: "+client.getInetAddress()+", login: "+login+", privs: "+privileges+", home: "+homeDirectory+", "+getUser()+"]";
	}

	// A restriction is in range only if bit 0x4 is not set.
	final boolean checkUserRestrictionRange(short restriction) {
		// For example, restriction 3 gives 3 & 4 = 0 and passes, while restriction 5 gives 5 & 4 =
		// 4 and is rejected. A rejected value leaves color untouched in setUserRestriction().
		return (restriction & 0x4) == 0;
	}

	/**
	 * Performs the connection handshake. It reads exactly 12 bytes and compares them with the
	 * client magic byte by byte. On a full match it writes the server magic, flushes it and sets
	 * connected. Any mismatch closes the socket and returns with connected still false. Nothing
	 * happens once disconnect() has set disconnected.
	 */
	void castSpells() throws java.io.IOException {
		if (!disconnected) {
			output = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
			input = new DataInputStream(new InterruptableInputStream(client.getInputStream()));

			// Client provides magic
			byte[] buf = new byte[12];
			// readFully blocks until all 12 bytes arrive and throws EOFException if the client
			// closes first. run() then handles that like any other dropped connection.
			input.readFully(buf, 0, 12);

			DebuggerOutput.debug("HLServerDispatcher.run: read client magic");
			for (int b=0; b<12; b++) {
				// The first differing byte ends the check at once; later bytes are not examined.
				if (buf[b]!=hlp.HTLC_MAGIC[b]) {
					client.close();
					hls.log(client.getInetAddress(), "Not a Hotline client: bad magic");
					return;
				}
			}

			// Server answers
			output.write(hlp.HTLS_MAGIC);
			// The output stream is buffered, so without this flush the server magic could stay in
			// the buffer while the client waits for it.
			output.flush();

			DebuggerOutput.debug("HLServerDispatcher.run: wrote server magic");
			// Only now will run() enter its packet loop and send() write anything.
			connected = true;
		}
	}

	// Returns true if connection was signaled for disconnection
	boolean dam() {

		// Every packet is counted, but only the fifth packet of a window triggers the timing test
		// below.
		numberOfPacketsSinceFloodMarker++;
		if (numberOfPacketsSinceFloodMarker == 5) {
			DebuggerOutput.debug("floodMarker = "+floodMarker+", currentTime = "+System.currentTimeMillis()+", delta = "+(System.currentTimeMillis()-floodMarker));
			// Five packets within 3500 ms of the marker count as flooding. For example, with the
			// marker at 10000 ms and the fifth packet at 12000 ms, the delta is 2000 and the
			// client is dropped. At 14000 ms the delta is 4000 and a new window starts.
			if (System.currentTimeMillis()-floodMarker<3500) {
				hls.log(client.getInetAddress(), "Disconnecting client because of flooding.");
				// Clearing connected ends run()'s loop after this packet. Returning true makes
				// dispatch() skip the packet entirely.
				this.connected = false;
				return true;
			}
			else {
				System.out.println("|"+numberOfPacketsSinceFloodMarker);
				// The marker moves only when a window closes without flooding. The count then
				// restarts from zero, so the next test comes five packets later.
				floodMarker = System.currentTimeMillis();
				System.out.println("|"+floodMarker);
				numberOfPacketsSinceFloodMarker = 0;
			}
		}

		return false;
	}

	/**
	 * Ends the connection from outside the read loop. Clearing connected stops send() and the
	 * loop, and setting disconnected keeps castSpells() from running. Closing the socket makes a
	 * blocked read in run() fail, and that failure is not logged because connected is already
	 * false.
	 */
	void disconnect() {
		DebuggerOutput.debug("HLServerDispatcher.disconnect: disconnecting ...");
		connected = false;
		disconnected = true;
		try {
			client.close();
		}
		catch (java.io.IOException e) {
			if (DebuggerOutput.on) e.printStackTrace();
		}

		DebuggerOutput.debug("HLServerDispatcher.disconnect: exiting");
	}

	// Dispatches a packet to its responsible handler
	void dispatch(Packet packet) {

		DebuggerOutput.debug("HLServerDispatcher.dispatch: got packet "+packet.toString());

		// Check for flooding and return if connection was disconnected
		if (dam()) return;

		// Updated only for packets that passed the flood check, so a flooding packet does not
		// count as activity.
		lastTransmissionTime = System.currentTimeMillis();

		// For an authenticated user, bit 0 of color is cleared on the first packet that finds it
		// set, and the new color goes through hls.changeUser. For example, color 3 becomes 2 and
		// color 2 stays 2 without a call.
		if (hls.hsp.isAuthenticated(this) && (color & 1) == 1) {
			hls.changeUser(this, sock, nick, icon, (short)(color & (~1)));
		}

		// Check if the packet is allowed at this time
		String packetAllowed = hls.hsp.approvePacket(this, packet);
		// A non-null answer from approvePacket is a refusal reason. It is logged and the client is
		// dropped without any task error being sent.
		if (packetAllowed != null) {
			hls.log(client.getInetAddress(), packetAllowed);
			this.connected = false;
			return;
		}

		// Pass packet to responsible call handler
		try {
			// Routes on the request id. Checked and runtime exceptions from handlers are caught
			// below and printed, so one failing request does not end the read loop in run().
			switch (packet.header.id) {
				case 101:
					dispatchFlatnewsGet(packet);
					break;
				case 103:
					dispatchFlatnewsPost(packet);
					break;
				case 105:
					dispatchChat(packet);
					break;
				case 107:
					dispatchLogin(packet);
					break;
				case 108:
					dispatchMessage(packet);
					break;
				case 110:
					dispatchUserKick(packet);
					break;
				case 112:
					dispatchPrivateChatCreate(packet);
					break;
				case 113:
					dispatchPrivateChatInvite(packet);
					break;
				case 114:
					dispatchPrivateChatDecline(packet);
					break;
				case 115:
					dispatchPrivateChatJoin(packet);
					break;
				case 116:
					dispatchPrivateChatLeave(packet);
					break;
				case 120:
					dispatchPrivateChatSubject(packet);
					break;
				case 121:
					dispatchRegisterUserInfo(packet);
					// The join notification comes after dispatchRegisterUserInfo has stored the
					// nick and icon, so listeners see the registered values.
					hls.hsl.userJoined(this);
					break;
				case 123:
					// Ids 123 and 124 always get a task error but no protocolError(), so they do
					// not count toward the consecutive error limit.
					sendTaskError(packet.header.trans, "ChangeIcon not implented yet.");
					break;
				case 124:
					sendTaskError(packet.header.trans, "ChangeNick not implented yet.");
					break;
		                case 125:
                                        // Request 125 is routed to dispatchFakeRed, which answers
                                        // with a task reply or a task error depending on policy
                                        // and the server's result.
                                        dispatchFakeRed(packet);
                                        break;
				case 200:
					dispatchDirectoryListing(packet);
					break;
				case 202:
					dispatchFileDownload(packet);
					break;
				case 203:
					dispatchFileUpload(packet);
					break;
				case 204:
					dispatchFileDelete(packet);
					break;
				case 205:
					dispatchDirectoryCreate(packet);
					break;
				case 206:
					dispatchFileInfoGet(packet);
					break;
				case 207:
					dispatchFileInfoSet(packet);
					break;
				case 208:
					dispatchFileMove(packet);
					break;
				case 300:
					dispatchUserList(packet);
					break;
				case 303:
					dispatchUserInfoGet(packet);
					break;
				case 304:
					dispatchUserChange(packet);
					break;
				case 350:
					dispatchAccountCreate(packet);
					break;
				case 351:
					dispatchAccountDelete(packet);
					break;
				case 352:
					dispatchAccountRead(packet);
					break;
				case 353:
					dispatchAccountModify(packet);
					break;
                                case 355:
                                        dispatchBroadcast(packet);
                                        break;

				default:
					// Unknown ids count as a protocol error. They also get a task error, so the
					// client's transaction still receives an answer.
					protocolError("Unknown header type: 0x"+Integer.toHexString(packet.header.id));
					sendTaskError(packet.header.trans, "This server does not support your request.");
					break;
			}
		}
		catch (Exception e) {
			// An exception here leaves protocolErrorOccurredDuringDispatch as the handler left it.
			// run() then decides whether to reset the error count on that flag alone.
			e.printStackTrace();
		}

		DebuggerOutput.debug("HLServerDispatcher.dispatch: dispatch finished.");
	}

	// Create a user account
	void dispatchAccountCreate(Packet packet) throws Exception {
		String l = null;
		String p = null;
		String n = null;
		long pr = 0;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 102:
						n = new String(dh.data, characterEncoding);
						break;

					case 105:
						// Login and password bytes pass through hlp.invert before decoding, while
						// the nick is decoded as sent.
						l = new String(hlp.invert(dh.data), characterEncoding);
						break;

					case 106:
						p = new String(hlp.invert(dh.data), characterEncoding);
						break;

					case 110:
						// dh.data -> pr is swapped byte array encoded long
						pr = byteArrayToLong(ToArrayConverters.swapByteArray(dh.data));
						break;
				}
			}
		}

		// An absent password component is stored as the hash of the empty string, not as an empty
		// hash.
		if (p == null) {
			p = "";
		}

		// Determine if the login is 'guest'
		// and set the nick to the login if
		// no nick has been specified in the
		// component.
		if (l == null || l.equals("")) {
			l = "guest";
		}
		if (n == null) {
			n = l;
		}

		try {
			HLServerAccountsTable accountsTable = hls.getAccountsTable();
			// The lock is held across the existence check and the put, so these act as one step
			// for anything else that takes the same lock.
			accountsTable.lock();

			// Make sure the account doesn't exist yet
			if (!accountsTable.exists(l)) {

				// Create new AccountInfo object
				HLProtocol.AccountInfo newAccount = hlp.new AccountInfo(l, n, Crypt.crypt(p), pr, null);

				// Check with the server policy
				String accountCreateAllowed = hls.hsp.approveAccountCreate(this, newAccount);

				// The account is stored only after policy approval. A refusal sends the policy's
				// reason back as the task error text.
				if (accountCreateAllowed == null) {

					// Create the account and send back a task reply
					accountsTable.put(l, newAccount);
					sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, null));
				}
				else {
					sendTaskError(packet.header.trans, accountCreateAllowed);
				}
			}
			else {
				hls.log(client.getInetAddress(), "Could not create account '"+l+"' because it already exists.");

				// Only clients holding OPEN_USER learn the conflicting login name. Everyone else
				// gets a generic message that does not confirm which login exists.
				if ((privileges & HLServerPolicy.OPEN_USER) == HLServerPolicy.OPEN_USER) {
					sendTaskError(packet.header.trans, "Cannot create account '"+l+"' because that account already exists.");
				}
				else {
					sendTaskError(packet.header.trans, "Cannot create account.");
				}
			}

			accountsTable.unlock();
		}
		catch (InterruptedException e) {
			hls.log(client.getInetAddress(), "[internal error] Disconnecting client because of a failure to acquire the account lock.");
			this.connected = false;
		}
	}

	// Delete an account.
	void dispatchAccountDelete(Packet packet) throws Exception {
		// Deletes the account named by the login component (105), which is inverted before
		// decoding as in account creation. Without that component the request is a protocol error.
		// The existence check, policy approval and removal all run while the accounts table is
		// locked.
		String l = null;

		// Get parameters
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 105:
						l = new String(hlp.invert(dh.data), characterEncoding);
						break;
				}
			}
		}

		if (l == null) {
			protocolError("Did not receive required components for account deletion.");
			return;
		}

		try {
			HLServerAccountsTable accountsTable = hls.getAccountsTable();
			accountsTable.lock();

			// Check if the account exists
			if (accountsTable.exists(l)) {

				// Check with the server's policy
				String accountDeleteAllowed = hls.hsp.approveAccountDelete(this, accountsTable.get(l));

				if (accountDeleteAllowed == null) {

					// Delete the account and send a task reply to the client
					accountsTable.remove(l);
					sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, null));
				}
				else {
					sendTaskError(packet.header.trans, accountDeleteAllowed);
				}
			}
			else {
				hls.log(client.getInetAddress(), "Could not delete account '"+l+"' because it does not exist.");

				// As in creation, the account name appears in the error only for clients with the
				// OPEN_USER privilege.
				if ((privileges & HLServerPolicy.OPEN_USER) == HLServerPolicy.OPEN_USER) {
					sendTaskError(packet.header.trans, "Cannot delete account '"+l+"' because that account does not exist.");
				}
				else {
					sendTaskError(packet.header.trans, "Cannot delete account.");
				}
			}

			accountsTable.unlock();
		}
		catch (InterruptedException e) {
			hls.log(client.getInetAddress(), "[internal error] Disconnecting client because of a failure to acquire the account lock.");
			this.connected = false;
		}
	}

	// Modifies an account
	void dispatchAccountModify(Packet packet) throws Exception {
		// Rebuilds an account from the nick, login, password and privilege components while
		// keeping the old home directory. Login and nick are both required. Privileges are taken
		// from the packet, so an omitted 110 component sets them to 0. The replacement is stored
		// with put after the policy has compared the old and new AccountInfo.
		byte[] p = null;
		String l = null;
		String n = null;
		long pr = 0;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 102:
						n = new String(dh.data, characterEncoding);
						break;
					case 105:
						l = new String(hlp.invert(dh.data), characterEncoding);
						break;
					case 106:
					        // Kept as raw bytes, unlike in creation, because the single-zero-byte
					        // test below must see them before inversion.
					        p = dh.data;
						break;
					case 110:
						// dh.data -> pr is swapped byte array encoded long
						pr = byteArrayToLong(ToArrayConverters.swapByteArray(dh.data));
						break;
				}
			}
		}

		if (l == null || n == null) {
			protocolError("Did not receive required components for account modification.");
			return;
		}

		try {
			HLServerAccountsTable accountsTable = hls.getAccountsTable();
			
			accountsTable.lock();

			// Check that the account to be modified exists
			if (accountsTable.exists(l)) {

				HLProtocol.AccountInfo oldAccount = accountsTable.get(l);

				//First we test if the password has changed
				if(p==null)
				{
				  // A missing password component becomes an empty array. Its length is 0, so it
				  // falls to the branch below that stores the hash of the empty password.
				  p = new String("").getBytes(characterEncoding);
				}
				    // A single zero byte means keep the current password. For example, data {0}
				    // reuses the stored hash, while data of length 0 or 2 or more is inverted,
				    // decoded and hashed anew.
				    if (p.length == 1 && p[0] == (byte)0) 
				    {
					// The stored value is already a crypt hash, so it is copied back without
					// hashing it again.
					p = oldAccount.password.getBytes(characterEncoding);
				    }
				    else 
				    {
						p =  Crypt.crypt(new String(hlp.invert(p), characterEncoding)).getBytes(characterEncoding);
				
				    }
				
				// Create new AccountInfo object
				HLProtocol.AccountInfo newAccount = hlp.new AccountInfo(l, n, new String(p,characterEncoding), pr, oldAccount.homeDirectory);

				// Check with the server policy
				String accountModifyAllowed = hls.hsp.approveAccountModify(this, oldAccount, newAccount);

				// Approved changes replace the whole entry under the same login. Rejections leave
				// the old account untouched.
				if (accountModifyAllowed == null) {

					// Modify the account and send a task reply to the client
					accountsTable.put(l, newAccount);
					sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, null));
				}
				else {
					sendTaskError(packet.header.trans, accountModifyAllowed);
				}
			}
			else {
				hls.log(client.getInetAddress(), "Could not modify account '"+l+"' because it does not exist.");

				if ((privileges & HLServerPolicy.OPEN_USER) == HLServerPolicy.OPEN_USER) {
					sendTaskError(packet.header.trans, "Cannot modify account '"+l+"' because that account does not exist.");
				}
				else {
					sendTaskError(packet.header.trans, "Cannot modify account.");
				}
			}

			accountsTable.unlock();
		}
		catch (InterruptedException e) {
			hls.log(client.getInetAddress(), "[internal error] Disconnecting client because of a failure to acquire the account lock.");
			this.connected = false;
		}
		catch(UnsupportedEncodingException uee)
		{
			uee.printStackTrace();
		}
	}

	// Gets an account
	void dispatchAccountRead(Packet packet) throws Exception {
		// Returns the nick, the inverted login, a placeholder password and the privileges of an
		// existing account. The accounts table stays locked during the lookup. Policy approval is
		// asked with the login name only, before the account is fetched. The login component is
		// decoded as received, without hlp.invert.
		String l = null;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 105:
						l = new String(dh.data, characterEncoding);
						break;
				}
			}
		}

		if (l == null) {
			protocolError("Did not receive required components for account read.");
			return;
		}

		try {
			HLServerAccountsTable accountsTable = hls.getAccountsTable();
			accountsTable.lock();

			if (accountsTable.exists(l)) {

				// Check with the server's policy
				String accountReadAllowed = hls.hsp.approveAccountRead(this, l);

				if (accountReadAllowed == null) {
					HLProtocol.AccountInfo account = accountsTable.get(l);

					// The stored hash is never sent. The password component is always this
					// one-byte value 7.
					byte[] pw = new byte[1];
					pw[0] = 7;

					// Write reply
					HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[] {
						hlp.new DataComponent((short)102, account.nick.getBytes(characterEncoding)),
						hlp.new DataComponent((short)105, hlp.invert(account.login.getBytes(characterEncoding))),
						hlp.new DataComponent((short)106, pw),
						hlp.new DataComponent((short)110, ToArrayConverters.swapByteArray(ToArrayConverters.longToByteArray(account.privileges)))
					};

					// The reply has four components: nick, the login run through hlp.invert, the
					// placeholder password, and the privilege long encoded with longToByteArray
					// then swapByteArray.
					sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, dataComponents));
				}
				else {
					sendTaskError(packet.header.trans, accountReadAllowed);

					hls.log(client.getInetAddress(), "Account read disapproved ("+accountReadAllowed+")");
				}
			}
			else {
				// Unlike the other account handlers, this error names the login for every client,
				// without checking OPEN_USER.
				sendTaskError(packet.header.trans, "Cannot read account '"+l+"' because that account does not exist.");

				hls.log(client.getInetAddress(), "Could not read account '"+l+"' because it does not exist.");
			}

			accountsTable.unlock();
		}
		catch (InterruptedException e) {
			hls.log(client.getInetAddress(), "[internal error] Disconnecting client because of a failure to acquire the account lock.");
			this.connected = false;
		}
		catch(UnsupportedEncodingException uee)
		{
			uee.printStackTrace();
		}
	}

	// Posts a chat message to the public realm
	void dispatchChat(Packet packet) {
		// Builds one chat line and broadcasts it to a realm. refObject starts as the String
		// "Public" and becomes an Integer when a 114 component names a private chat. The later
		// toString test tells the two apart, and only private chats carry the 114 component in the
		// outgoing packet. The requester gets no task reply on success.
		byte[] msg = null;
		short action = 0;
		Object refObject = new String("Public");

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 101:
						msg = dh.data;
						break;
					case 109:
						// The action value is tested in two different ways below. For example,
						// action 2 counts as non-zero for approveChat but is not 1, so formatChat
						// receives false.
						action = byteArrayToShort(dh.data);
						break;
					case 114:
						refObject = new Integer(byteArrayToInt(dh.data));
						break;
				}
			}
		}

		// A chat request without a 101 text component is a protocol error and gets no task error.
		if (msg == null) {
			protocolError("Didn't receive content for public chat event.");
			return;
		}

		// Get permission to chat, also store the preferred chatting
		// behavior in a user info object which will be used for
		// formatting.
		String chatAllowed = hls.hsp.approveChat(this, msg, (action != 0));

		if (chatAllowed != null) {
			sendTaskError(packet.header.trans, chatAllowed);
			return;
		}

		DataComponent dataComponents[] = null;

		// Public realm
		if (refObject.toString().equals("Public")) {
			// Public chat sends only the formatted text. A private chat adds a 114 component with
			// the realm number so clients can route the line.
			dataComponents = new DataComponent[1];
		}
		else {
			dataComponents = new DataComponent[2];
			dataComponents[1] = hlp.new DataComponent((short)114, intToByteArray(((Integer)refObject).intValue()));
		}

		dataComponents[0] = hlp.new DataComponent((short)101, hls.hsp.formatChat(this, msg, action == 1));

		// Broadcast to realm
		try {
			// Broadcasts with a fresh server transaction number from nextTrans(), since the packet
			// is a notification and not a reply to this request.
			hls.getRealmTable().broadcastPacket(refObject, hlp.new Packet(0x6a, nextTrans(), dataComponents));
		}
		catch (InvalidRealmException e) {
			// shouldn't happen as this shouldn't be discoverable by the user
		}
	}

	// Creates a directory on the server.
	void dispatchDirectoryCreate(Packet packet) {
		// The path defaults to the empty string, and the target is always path + ':' + file. For
		// example, path "" and file "Docs" give ":Docs", while path ":Uploads" gives
		// ":Uploads:Docs".
		String path = "";
		String file = null;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 201:
						file = ((HLProtocol.FileComponent)dh).file;
						break;
					case 202:
						path = ((HLProtocol.PathComponent)dh).path;
						break;
				}
			}
		}

		// Only the file name is required; a missing path component still works through the empty
		// default.
		if (file == null) {
			protocolError("Did not receive required components for directory create.");
			return;
		}

		// Check with server's policy
		String dirCreateAllowed = hls.hsp.approveDirectoryCreate(this, path, file);

		if (dirCreateAllowed != null) {
			sendTaskError(packet.header.trans, dirCreateAllowed);
			return;
		}

		MacFile hostPath = null;

		// Resolve the path and attempt directory creation
		try {
			hostPath = hls.hsp.resolvePath(this, path+':'+file, true);
			java.io.File newPath = hostPath.getFile();

			// File.mkdir returns false without throwing when the folder already exists or its
			// parent is missing. Both cases produce the generic task error.
			if (newPath.mkdir()) {
				sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, null));
			}
			else {
				sendTaskError(packet.header.trans, "Could not create directory.");
			}
		}
		catch (IOException e) {
			if (DebuggerOutput.on) e.printStackTrace();
			sendTaskError(packet.header.trans, e.toString());
		}
		finally {
			// The resolved MacFile is closed on every path, including refusal by exceptions from
			// resolvePath.
			if (hostPath != null) {
				try {
					hostPath.close();
				}
				catch (IOException e) {
					if (DebuggerOutput.on) e.printStackTrace();
				}
			}
		}
	}

	// Dispatches the event for a client request for a directory
	// listing at the specified path.
	void dispatchDirectoryListing(Packet packet) {
		// Defaults to ":" when no path component arrives. The listing components come entirely
		// from the policy's obtainDirectoryListing and are sent back unchanged.
		String path = ":";

		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 202:
						path = ((HLProtocol.PathComponent)dh).path;
						break;
				}
			}
		}

		// Check with server's policy
		String fileListAllowed = hls.hsp.approveDirectoryListing(this, path);
		
		if (fileListAllowed == null) {
			try {
				HLProtocol.DataComponent[] dataComponents = hls.hsp.obtainDirectoryListing(this, path);
				sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, dataComponents));
			}
			catch (IOException e) {
				DebuggerOutput.stackTrace(e);
				sendTaskError(packet.header.trans, e.toString());
			}
		}
		else {
			sendTaskError(packet.header.trans, fileListAllowed);
		}
	}

        /**
         * Deletes the named file or folder after policy approval. If hls.isTrashDirectoryActive()
         * is true, it moves the item into the trash directory instead of deleting it. The path is
         * resolved as path + ':' + file, with the path defaulting to the empty string.
         */
        void dispatchFileDelete(Packet packet) {
		String path = "";
		String file = null;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 201:
						file = ((HLProtocol.FileComponent)dh).file;
						break;

					case 202:
						path = ((HLProtocol.PathComponent)dh).path;
						break;
				}
			}
		}

		if (file == null) {
			protocolError("Did not receive required components for file delete.");
			return;
		}

		// Check with server's policy
		String fileDeleteAllowed = hls.hsp.approveFileDelete(this, path, file);

		if (fileDeleteAllowed != null) {
			sendTaskError(packet.header.trans, fileDeleteAllowed);
			return;
		}

		MacFile hostPath = null;

		try {

			hostPath = hls.hsp.resolvePathOrPartial(this, path+':'+file, true, true);

			if(hls.isTrashDirectoryActive()){
			  // Move the file into the trash directory under a unique name
			  File candidateFile = new File(hls.getTrashDirectory(), file);
			  // The candidate's canonical parent must equal the canonical trash directory, and its
			  // name must not be . or .., so the move cannot land outside the trash. For example,
			  // a file name a/../../x resolves to the trash's own parent and is refused.
			  File trashDirectory = new File(hls.getTrashDirectory(), ".").getCanonicalFile();
			  if (!trashDirectory.equals(candidateFile.getParentFile().getCanonicalFile())
			      || ".".equals(candidateFile.getName()) || "..".equals(candidateFile.getName()))
			    {sendTaskError(packet.header.trans, "Could not delete the file or directory.");
			     // Returning inside the try still runs the finally block below, so hostPath is
			     // closed on this path too.
			     return;
			    }
			  candidateFile = FilenameUtils.getNextUniqueFile(candidateFile);
			  // The item is moved with renameTo, so a rename failure becomes the generic trash
			  // error and not an exception.
			  if (hostPath.renameTo(candidateFile)) 
			    {sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, null));
			    }
			  else 
			    {sendTaskError(packet.header.trans, "Could not delete the file or directory. Perhaps the trash is full or there is a file or directory in the way.");
			    }
			} else if (hostPath.delete()) {
			  sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, null));
			} else {
			  sendTaskError(packet.header.trans, "Could not delete the file or directory.");
			}

		}
		catch (IOException e) {
			if (DebuggerOutput.on) e.printStackTrace();
			sendTaskError(packet.header.trans, e.toString());
		}
		finally {
			if (hostPath != null) {
			    try {
				hostPath.close();
			    }
			    catch (IOException e) {
				DebuggerOutput.stackTrace(e);
			    }
			}
		}
        }

	// Starts a download of a file.
	void dispatchFileDownload(Packet packet) {
		// Registers a download in the server's transfer queue and replies with the transfer
		// reference (107) and a size (108). A queue position (116) is added only when the request
		// is not at position 0. The requested offsets come from an optional 203 resume component,
		// and forkOrFile from an optional 204 component.
		String path = "";
		String file = null;
		int forkOrFile = 0;

		// Used as the resume information when the client sends no 203 component. Its DATA and MACR
		// chunk entries are read below as Long values.
		HLProtocol.ResumeTransferComponent rflt = hlp.new ResumeTransferComponent();

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 201:
						file = ((HLProtocol.FileComponent)dh).file;
						break;

					case 202:
						path = ((HLProtocol.PathComponent)dh).path;
						break;

					case 203:
						rflt = (HLProtocol.ResumeTransferComponent)dh;
						break;

					case 204:
						forkOrFile = byteArrayToInt(dh.data);
						break;
				}
			}
		}

		if (file == null) {
			protocolError("Did not receive required components for file download.");
			return;
		}

		// Check with server's policy
		String fileDownloadAllowed = hls.hsp.approveFileDownload(this, path, ':'+file);

		if (fileDownloadAllowed != null) {
			sendTaskError(packet.header.trans, fileDownloadAllowed);
			return;
		}

		try {
			// Create MacFile object
			MacFile hostPath = hls.hsp.resolvePathOrPartial(this, path+':'+file, true, false);

			// Add download to the transfer queue
			HLServer.TransferRequest request = hls.getTransferQueue().createDownload(this, hostPath, rflt, forkOrFile);

			// Construct transfer information object
			HLProtocol.FileTransferInfo fti = hlp.new FileTransferInfo(
				hostPath.getFile().getName(),
				hostPath.getType(),
				hostPath.getCreator(),
				hostPath.getComment(),
				hostPath.getCreationDate(),
				hostPath.getModificationDate(),
				hostPath.getFinderFlags());

			// Send reply
			HLProtocol.DataComponent[] dataComponents = null;
			// A request at queue position 0 gets two components. For example, position 3 adds a
			// third component carrying 3.
			if (request.queuePosition == 0) {
				dataComponents = new HLProtocol.DataComponent[2];
			}
			else {
				dataComponents = new HLProtocol.DataComponent[3];
				dataComponents[2] = hlp.new DataComponent((short)116, intToByteArray(request.queuePosition));
			}

			dataComponents[0] = hlp.new DataComponent((short)107, intToByteArray(request.ref));

			// Resuming: compute what remains of each fork after the
			// offsets the client already has.
			long dataSize = ((Long) rflt.chunks.get("DATA")).longValue();
			long rsrcSize = ((Long) rflt.chunks.get("MACR")).longValue();
			// What remains of each fork is its size minus the offset the client already holds. For
			// example, a 5000-byte data fork with a DATA offset of 2000 leaves 3000.
			long dataRemaining = request.local.getDataFork().size() - dataSize;
			long rsrcRemaining = request.local.getResourceFork().size() - rsrcSize;
			// A negative remainder means the client asked to resume past the end of a fork. The
			// queued request is destroyed before returning, so it does not stay in the transfer
			// queue.
			if (dataRemaining<0 || rsrcRemaining<0) {
				String error = "Attempt to resume beyond end of file (dataRemain = "+dataRemaining+", rsrcRemain = "+rsrcRemaining+")";
				DebuggerOutput.debug("HLServerDispatcher.dispatchFileDownload: "+error);

				// Clean up
				sendTaskError(packet.header.trans, error);
				hls.getTransferQueue().destroy(request.ref);
				return;
			}

			// For forkOrFile 2 the size is the full data fork. Otherwise it is remaining data plus
			// remaining resource plus the length of the encoded transfer info, for example 3000 +
			// 0 + 120 = 3120. The long is narrowed to int, so totals above 2147483647 wrap.
			dataComponents[1] = hlp.new DataComponent((short)108, intToByteArray((int)(forkOrFile == 2 ? hostPath.getDataFork().size() : (dataRemaining+rsrcRemaining+fti.data.length))));

			sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, dataComponents));
		}
		catch (java.io.IOException e) {
			DebuggerOutput.stackTrace(e);
			sendTaskError(packet.header.trans, e.toString());
		}
		catch (TooManyTransfersException e) {
			// Hitting the transfer limit is not a protocol error. The exception's message becomes
			// the task error text.
			sendTaskError(packet.header.trans, e.getMessage());
		}
	}

	// Return information about the specified file.
	void dispatchFileInfoGet(Packet packet) {
		// Reports a file's name, comment, size, type, creator, icon and both dates as obtained
		// from the policy's obtainFileInfo. A missing file component is a protocol error, and an
		// I/O failure becomes a task error carrying the exception text.
		String path = "";
		String file = null;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 201:
						file = ((HLProtocol.FileComponent)dh).file;
						break;

					case 202:
						path = ((HLProtocol.PathComponent)dh).path;
						break;
				}
			}
		}

		if (file == null) {
			protocolError("Did not receive required components for file get info.");
			return;
		}

		// Check with server's policy
		String fileGetInfoAllowed = hls.hsp.approveFileGetInfo(this, path, file);

		if (fileGetInfoAllowed != null) {
			sendTaskError(packet.header.trans, fileGetInfoAllowed);
			return;
		}

		// Attempt to get file information
		try {
			HLProtocol.FileInfo fileInfo = hls.hsp.obtainFileInfo(this, path, file);

			// Construct components for reply
			HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[] {
				hlp.new DataComponent((short)201, fileInfo.name.getBytes(characterEncoding)),
				hlp.new DataComponent((short)210, fileInfo.comment.getBytes(characterEncoding)),
				hlp.new DataComponent((short)207, intToByteArray((int)fileInfo.size)), // int even if size is long?
				hlp.new DataComponent((short)205, fileInfo.type.getBytes(characterEncoding)),
				hlp.new DataComponent((short)206, fileInfo.creator.getBytes(characterEncoding)),
				hlp.new DataComponent((short)213, fileInfo.icon.getBytes(characterEncoding)),
				hlp.new DateComponent((short)208, fileInfo.created),
				hlp.new DateComponent((short)209, fileInfo.modified)
			};

			sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, dataComponents));
		}
		catch(UnsupportedEncodingException uee)
		{
			// An encoding failure is only printed, and the client receives no reply for this
			// transaction.
			uee.printStackTrace();
		}
		catch (java.io.IOException e) {
			if (DebuggerOutput.on) e.printStackTrace();
			sendTaskError(packet.header.trans, e.toString());
		}
	}

	// Attempts to modify the file/directory comment.
	void dispatchFileInfoSet(Packet packet) throws Exception {
		// Needs a file and at least one of a new name (211) or a new comment (210). A rename
		// happens first and stays in the same parent folder. The comment is then written with
		// writeHeader, which receives hostPath's current name, type, creator, dates and flags next
		// to the new comment.
		String path = "";
		String file = null;

		String newName = null;
		String newComment = null;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 201:
						file = ((HLProtocol.FileComponent)dh).file;
						break;
					case 202:
						path = ((HLProtocol.PathComponent)dh).path;
						break;
					case 210:
						newComment = new String(dh.data, characterEncoding);
						break;
					case 211:
						newName = new String(dh.data, characterEncoding);
						break;
				}
			}
		}

		// A request that names a file but carries neither change is treated as a protocol error,
		// not as a no-op.
		if (file == null || (newName == null && newComment == null)) {
			protocolError("Did not receive required components for file set info.");
			return;
		}

		// Check with server's policy
		String fileSetInfoAllowed = hls.hsp.approveFileSetInfo(this, path, file, newName, newComment);

		if (fileSetInfoAllowed != null) {
			sendTaskError(packet.header.trans, fileSetInfoAllowed);
			return;
		}

		MacFile hostPath = null;

		// Resolve the path and attempt to rename and/or write the comment
		try {
			hostPath = hls.hsp.resolvePathOrPartial(this, path+':'+file, true, false);

			if (newName != null) {
				// Hack for the possible use of LNK files to create symbolic links
			        String verifyname = newName;
				// Lowercased, so .LNK and .Lnk are caught as well. Any new name containing .lnk
				// anywhere is refused.
				verifyname = verifyname.toLowerCase();  
			        if (verifyname.indexOf(".lnk") != -1) {
				  sendTaskError(packet.header.trans, "You are not allowed to hack servers ;)");
			        }                       
				else if (!hostPath.renameTo(new java.io.File(hostPath.getFile().getParent(), newName))) {
					// A failed rename becomes an IOException, which the catch below turns into a
					// task error with this text.
					throw new java.io.IOException("Could not rename "+file+". Perhaps a problem with symbolic links.");
				}
			}

			if (newComment != null) {
				hostPath.writeHeader(
					hostPath.getFile().getName(),
					hostPath.getType(),
					hostPath.getCreator(),
					newComment,
					hostPath.getCreationDate(),
					hostPath.getModificationDate(),
					hostPath.getFinderFlags());
			}

			// Send reply
			sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, null));
		}
		catch (java.io.IOException e) {
			if (DebuggerOutput.on) e.printStackTrace();
			sendTaskError(packet.header.trans, e.toString());
		}
		finally {
			if (hostPath != null) {
				try {
					hostPath.close();
				}
				catch (IOException e) {
					if (DebuggerOutput.on) e.printStackTrace();
				}
			}
		}
	}

	// Moves a file or folder from a path to another
	void dispatchFileMove(Packet packet) throws Exception {
		// Moves an item by renaming it into the target folder under its current name. The file
		// name is decoded from the raw 201 bytes here instead of through FileComponent. For
		// example, source ":A", file "x" and target ":B" send ":A:x" and ":B" to the policy and
		// rename the item to x inside the resolved target folder.
		String source = null;
		String target = null;
		String file = null;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 201:
						file = new String(dh.data, characterEncoding);
						break;
					case 202:
						source = ((HLProtocol.PathComponent)dh).path;
						break;
					case 212:
						target = ((HLProtocol.PathComponent)dh).path;
						break;
				}
			}
		}

		// A missing source means the item is taken relative to the empty path, so only the file
		// name and target are required.
		if (source == null) {
			source = "";
		}

		if (file == null || target == null) {
			protocolError("Did not receive required components for file move.");
			return;
		}

		// Check with server's policy
		String fileMoveAllowed = hls.hsp.approveFileMove(this, source+':'+file, target);

		if (fileMoveAllowed != null) {
			sendTaskError(packet.header.trans, fileMoveAllowed);
			return;
		}

		// Attempt moving by renaming
		MacFile sourceFile = null;
		MacFile targetFile = null;
		try {
			sourceFile = hls.hsp.resolvePathOrPartial(this, source+':'+file, true, true);
			targetFile = hls.hsp.resolvePathOrPartial(this, target, true, false);

			DebuggerOutput.debug("HLServerDispatcher.dispatchFileMove: sourceFile = "+sourceFile);
			DebuggerOutput.debug("HLServerDispatcher.dispatchFileMove: targetFile = "+targetFile);

			// A false result from renameTo, for example when a same-named item already exists in
			// the target, becomes a task error, not an exception.
			if (sourceFile.renameTo(new java.io.File(targetFile.getFile(), file))) {
				sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, null));
			}
			else {
				sendTaskError(packet.header.trans, "Could not move the file or directory. Perhaps there is a file or directory in the way.");
			}
		}
		catch (java.io.IOException e) {
			if (DebuggerOutput.on) e.printStackTrace();
			sendTaskError(packet.header.trans, e.toString());
		}
		finally {
			// Each MacFile is closed in its own try, so a failure closing the source still lets
			// the target be closed.
			if (sourceFile != null) {
				try {
					sourceFile.close();
				}
				catch (IOException e) {
					DebuggerOutput.stackTrace(e);
				}
			}
			if (targetFile != null) {
				try {
					targetFile.close();
				}
				catch (IOException e) {
					DebuggerOutput.stackTrace(e);
				}
			}
		}
	}

	// Starts an upload of a file.
	void dispatchFileUpload(Packet packet) {
		// Registers an upload into path:file with ".hpf" appended and replies with the transfer
		// reference. With resume, it also sends a ResumeTransferComponent holding the current
		// sizes of both forks of that partial file. resume is true only when the 204 component
		// decodes to exactly 1.
		String path = "";
		String file = null;
		boolean resume = false;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 201:
						file = ((HLProtocol.FileComponent)dh).file;
						break;
					case 202:
						path = ((HLProtocol.PathComponent)dh).path;
						break;
					case 204:
						resume = (byteArrayToShort(dh.data) == 1);
						break;
				}
			}
		}

		if (file == null) {
			protocolError("Did not receive required components for file upload.");
			return;
		}

		// Check with server's policy
		String fileUploadAllowed = hls.hsp.approveFileUpload(this, path, ':'+file, resume);

		// The policy receives ':' + file and the resume flag before any path is resolved or any
		// transfer is queued.
		if (fileUploadAllowed != null) {
			sendTaskError(packet.header.trans, fileUploadAllowed);
			return;
		}

		try {
			// Resolve the paths
			MacFile hostPath = hls.hsp.resolvePath(this, path+':'+file+".hpf", true, true, true);

			// Prepare request
			HLServer.TransferRequest request = hls.getTransferQueue().createUpload(this, hostPath);

			// Local alias uploads get a transfer listener
			if (client.getInetAddress().getHostAddress().equals("127.0.0.1") && file.endsWith(velrerix.utils.vam.VirtualAliasManager.getAliasFileExtension())) {
				request.addTransferListener(this);
			}

			// Prepare reply
			HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[resume ? 2 : 1];
			dataComponents[0] = hlp.new DataComponent((short)107, intToByteArray(request.ref));
			if (resume) {
				dataComponents[1] = hlp.new ResumeTransferComponent(
					hostPath.getDataFork().size(),
					hostPath.getResourceFork().size());
			}

			sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, dataComponents));
		}
		catch (java.io.IOException e) {
			if (DebuggerOutput.on) e.printStackTrace();
			sendTaskError(packet.header.trans, e.toString());
		}
		catch (TooManyTransfersException e) {
			sendTaskError(packet.header.trans, e.getMessage());
		}
	}

	// Inline transfer according to TransferListener.
	public void transferDone(TransferEvent te) {

		Object source = te.getSource();

		// Inline alias creation code
		if (source instanceof HLServer.TransferRequest) {

			java.io.File aliasFile = ((HLServer.TransferRequest)source).local.getFile();
			String tempName = aliasFile.getName();

			if (tempName.endsWith(velrerix.utils.vam.VirtualAliasManager.getAliasFileExtension()+".hpf")) {
				tempName = tempName.substring(0, tempName.length()-4);
				aliasFile = new java.io.File(aliasFile.getParentFile(), tempName);
				hls.vam.addTargetFile(aliasFile);
			}
			else if (tempName.endsWith(velrerix.utils.vam.VirtualAliasManager.getAliasFileExtension())) {
				hls.vam.addTargetFile(aliasFile);
			}
		}
	}

	// Fetches the flat news.
	void dispatchFlatnewsGet(Packet packet) {
		// The whole flat news text comes from hls.getFlatnews().get() and is sent as one 101
		// component. A policy refusal becomes a task error.
		String flatnewsGetAllowed = hls.hsp.approveFlatnewsGet(this);

		if (flatnewsGetAllowed == null) {
			try {
				HLProtocol.DataComponent dataComponents[] = new HLProtocol.DataComponent[] {
					hlp.new DataComponent((short)101, hls.getFlatnews().get().getBytes(characterEncoding))
				};
				sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, dataComponents));
			}
			catch(UnsupportedEncodingException uee)
			{
				uee.printStackTrace();
			}
		}
		else {
			sendTaskError(packet.header.trans, flatnewsGetAllowed);
		}
	}

	// Handle posting to the hlserver's flat news
	void dispatchFlatnewsPost(Packet packet) throws Exception {
		String newPost = null;

		// Every component is examined; only 101 is used, and if several arrive the last one wins.
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			switch (dh.type) {
				case 101:
					newPost = new String(dh.data, characterEncoding);
					break;
			}
		}

		if (newPost == null) {
			protocolError("Didn't receive content for flat news post.");
			return;
		}

		// Get permission
		String flatnewsPostAllowed = hls.hsp.approveFlatnewsPost(this, newPost);

		// The task reply is sent before the post is formatted and stored, so the client is already
		// acknowledged if those later steps throw.
		if (flatnewsPostAllowed == null) {

			// Write reply
			sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, null));

			// Format post
			newPost = hls.hsp.formatFlatnewsPost(this, newPost);

			// Add to flat news
			hls.postFlatnews(newPost);

			hls.log(client.getInetAddress(), "Accepted flat news post.");
		}
		else {
			hls.log(client.getInetAddress(), "Rejected flat news post ("+flatnewsPostAllowed+")");
			sendTaskError(packet.header.trans, flatnewsPostAllowed);
		}
	}

	// Handle login.
	void dispatchLogin(Packet packet) throws Exception {

		// Parsing, approval and the login replies all run under userStateLock, so getUser()
		// callers never see a half-applied nick, icon or login.
		synchronized (userStateLock) {

			while (packet.hasMoreComponents()) {
				DataComponent dh = packet.nextComponent();

				if (dh.data != null) {

					switch (dh.type) {

						case 102:
							nick = new String(dh.data, characterEncoding);
							break;

						case 104:
							icon = (short)byteArrayToInt(dh.data);
							break;

						case 105:
							// An empty login keeps the current value, guest by default. An empty
							// password, or one that is exactly a single zero byte, keeps the
							// current password, "" by default.
							if (dh.data.length>0) {
								login = new String(hlp.invert(dh.data), characterEncoding);
							}
							break;

						case 106:
							if (dh.data.length>0) {
								if (dh.data.length != 1 || dh.data[0] != 0) {
									password = new String(hlp.invert(dh.data), characterEncoding);
								}
							}
							break;

						case 160:
							clientversion = (short)byteArrayToInt(dh.data);
							break;
					}
				}
			}

			// Authenticate
			String loginApproved = hls.hsp.approveLogin(this);
			// A refused login gets a task error, is logged, and the connection ends after this
			// packet. No socket ID is allocated.
			if (loginApproved != null) {
				sendTaskError(packet.header.trans, loginApproved);

				hls.log(client.getInetAddress(), loginApproved);

				// Close connection. Should we disconnect, or just send a clean error of some sort?
				connected = false;
			}
			else {
				hls.log(client.getInetAddress(), "Authentication successful for "+login);

				try {
					// Generate socket ID
					sock = hls.allocateSocketID();

					// Server name and version extension for newer clients
					HLProtocol.DataComponent[] dataComponents = null;
					// Clients with a version above 150 get three extra components with the fixed
					// values 198 and 0 and the server name. Others get a task reply with no
					// components.
					if (clientversion>150) {
						dataComponents = new HLProtocol.DataComponent[] {
							hlp.new DataComponent((short)160, ToArrayConverters.shortToByteArray((short)198)),
							hlp.new DataComponent((short)161, ToArrayConverters.shortToByteArray((short)0)),
							hlp.new DataComponent((short)162, hls.getServerName().getBytes(characterEncoding))
						};
					}
					sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, dataComponents));

					// Send agreement
					String agreement = hls.getAgreement().get();
					// Below version 150, the agreement text replaces dataComponents only if an
					// agreement exists and privilege bit 0x10000000 is clear; otherwise the
					// earlier reply components are resent. From version 150 upward, the client
					// gets either the agreement text or a 0x9a component with value 1. Version
					// exactly 150 takes the second branch but got no extension components above.
					if (clientversion<150) {
						if ((privileges & 0x10000000L) != 0x10000000L) {
							if (agreement != null) {
								dataComponents = new HLProtocol.DataComponent[] {
									hlp.new DataComponent((short)101, agreement.getBytes(characterEncoding))
								};
							}
						}
					} else {
						if (agreement == null || (privileges & 0x10000000L) == 0x10000000L) {
							dataComponents = new HLProtocol.DataComponent[] {
								hlp.new DataComponent((short)0x9a, ToArrayConverters.shortToByteArray((short)1))
							};
						} else {
							dataComponents = new HLProtocol.DataComponent[] {
								hlp.new DataComponent((short)101, agreement.getBytes(characterEncoding))
							};
						}
					}

					// The agreement packet 0x6d reuses the login request's transaction number
					// rather than one from nextTrans().
					send(hlp.new Packet(0x6d, packet.header.trans, dataComponents));
				}
				catch (OutOfSocketIDsException e) {
					hls.log(client.getInetAddress(), "Connection refused because the server is out of socket ID's (too many connected users).");
					connected = false;
				}
				catch(UnsupportedEncodingException uee)
				{
					uee.printStackTrace();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					DebuggerOutput.debug("Error: "+ex);
					hls.log(client.getInetAddress(), "erreur");
				}
			}
		}

		// For old clients add the user right away.
		if (connected && clientversion<150) {
			hls.changeUserExcept(this, sock, "AnonymousOldClient", icon, color);
			hls.hsl.userJoined(this);
		}
	}

	/**
	 * Stores the nick, icon and restriction bits sent after login and passes them to
	 * hls.changeUserExcept. It then sends packet 0x162 carrying the current privileges and finally
	 * an empty task reply, both on the request's transaction number. Components that are absent
	 * leave the current values in place.
	 */
	void dispatchRegisterUserInfo(Packet packet) throws Exception {

		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 102:
						nick = new String(dh.data, characterEncoding);
						break;
					case 104:
						icon = (short)byteArrayToRelevantNumber(dh.data);
						break;
					case 113:
						// A restriction outside the allowed range is ignored without error, and
						// color keeps its current bits.
						setUserRestriction((short)byteArrayToRelevantNumber(dh.data));
						break;
				}
			}
		}

		hls.changeUserExcept(this, sock, nick, icon, color);

		// Send "Here's your new privileges" message
		HLProtocol.DataComponent[] dataComponents = null;
		hls.log(client.getInetAddress(),String.valueOf(privileges));
		dataComponents = new HLProtocol.DataComponent[] {
			hlp.new DataComponent((short)110, ToArrayConverters.swapByteArray(ToArrayConverters.longToByteArray(privileges))),
		};
		send(hlp.new Packet(0x162, packet.header.trans, dataComponents));

		// Send task reply
		sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, null));
	}

	/**
	 * Replaces bits 2 and 3 of color with the restriction shifted left by two, but only when
	 * checkUserRestrictionRange allows it. For example, color 0x0d with restriction 2 gives 0x0d &
	 * 0xf3 = 0x01, then 0x01 | 0x08 = 0x09.
	 */
	void setUserRestriction(short restriction) {
		if (checkUserRestrictionRange(restriction)) {
			color &= 0xf3;
			color |= (restriction << 2);
		}
	}

	// Send a private message to a user
	void dispatchMessage(Packet packet) throws Exception {
		// The local sock shadows the field of the same name and holds the recipient's socket ID.
		// The value -1 marks it as missing.
		String msg = null;
		int sock = -1;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 101:
						msg = new String(dh.data, characterEncoding);
						break;
					case 103:
						sock = byteArrayToInt(dh.data);
						break;
				}
			}
		}

		if (sock == -1 || msg == null) {
			protocolError("Did not receive required components for message transmit.");
			return;
		}

		// Check with server's policy
		String messageAllowed = hls.hsp.approveMessage(this, sock, msg);

		if (messageAllowed == null) {
			// A false result from sendPrivateMessage is reported as the recipient having left.
			if (hls.sendPrivateMessage(this, sock, msg)) {
				sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, null));
			}
			else {
				sendTaskError(packet.header.trans, "Could not send message because the user is no longer connected to the server.");
			}
		}
		else {
			sendTaskError(packet.header.trans, messageAllowed);
		}
	}

	// Create a private chat
	void dispatchPrivateChatCreate(Packet packet) {
		// Creates a realm owned by this client and replies with the realm number and this client's
		// icon, nick, color and socket ID. It then sends invite packet 0x71 with transaction 0 to
		// the invited user, unless that user is the creator. The local sock is the invited user's
		// ID and shadows the field.
		int sock = -1;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 103:
						sock = byteArrayToInt(dh.data);
						break;
				}
			}
		}

		if (sock == -1) {
			protocolError("Did not receive required components for private chat create.");
			return;
		}

		// Get HLServerDispatcher for invited user
		HLServerDispatcher client = hls.resolveSocketID(sock);
		// The local client shadows the socket field and holds the invited user's dispatcher. A
		// missing user gets a task error before the policy is even asked.
		if (client == null) {
			sendTaskError(packet.header.trans, "Could not create private chat because your party is no longer connected to the server.");
			return;
		}

		// Check with server's policy
		String privChatCreateAllowed = hls.hsp.approvePrivateChatCreate(this, sock);
		if (privChatCreateAllowed != null) {
			sendTaskError(packet.header.trans, privChatCreateAllowed);
			return;
		}

		// Create realm
		Integer refObject = (Integer)hls.getRealmTable().createRealm(this.sock);

		HLProtocol.DataComponent[] dataComponents = null;

		// Acknowledge
		synchronized (userStateLock) {
			// If encoding the nick fails, dataComponents stays null and the task reply goes out
			// with no components.
			try
			{
			// Prepare reply
			dataComponents = new HLProtocol.DataComponent[] {
				hlp.new DataComponent((short)114, intToByteArray(refObject.intValue())),
				hlp.new DataComponent((short)104, intToByteArray(icon)),
				hlp.new DataComponent((short)102, nick.getBytes(characterEncoding)),
				hlp.new DataComponent((short)112, intToByteArray(color)),
				hlp.new DataComponent((short)103, intToByteArray(this.sock))
			};
			}catch(UnsupportedEncodingException uee){uee.printStackTrace();}
		}
		sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, dataComponents));

		// Notify invited user

		// Don't send the invite if the user creating the
		// private chat has also invited herself (the creator has
		// already been added to the realm.
		if (this.sock != sock) {
			try
			{
			dataComponents = new HLProtocol.DataComponent[] {
				hlp.new DataComponent((short)114, intToByteArray(refObject.intValue())),
				hlp.new DataComponent((short)103, intToByteArray(this.sock)),
				hlp.new DataComponent((short)102, nick.getBytes(characterEncoding))
			};

			// The invite is written on the invited user's connection through that dispatcher's
			// send(), not on this one.
			client.send(hlp.new Packet(0x71, 0, dataComponents));
			}catch(UnsupportedEncodingException uee){uee.printStackTrace();}
		}
	}

	// Decline an invitation
	void dispatchPrivateChatDecline(Packet packet) {
		// Declining sends no task reply on success. Instead it broadcasts a notice line with the
		// realm number to everyone in that realm, using a fresh transaction number.
		Integer refObject = null;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 114:
						refObject = new Integer(byteArrayToInt(dh.data));
						break;
				}
			}
		}

		if (refObject == null) {
			protocolError("Did not receive required components for private chat decline.");
			return;
		}

		try {
			// Post a message to the realm indicating refusal
			HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[2];
			synchronized (userStateLock) {
				try {
					// If encoding fails, slot 0 stays null while slot 1 is still filled and the
					// packet is still broadcast.
					dataComponents[0] = hlp.new DataComponent((short)101, new String("<<< "+this.nick+" declined invitation to chat >>>").getBytes(characterEncoding));
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			dataComponents[1] = hlp.new DataComponent((short)114, intToByteArray(refObject.intValue()));
			hls.getRealmTable().broadcastPacket(refObject, hlp.new Packet(0x6a, nextTrans(), dataComponents));
		}
		catch (InvalidRealmException e) {
			sendTaskError(packet.header.trans, "Cannot decline private chat that does not exist (anymore).");
		}
	}

	// Invite a user to a private chat
	void dispatchPrivateChatInvite(Packet packet) {
		// Sends an invite packet 0x71 for an existing realm to another user after policy approval.
		// No task reply goes to the inviter in any case, and inviting oneself passes the checks
		// but sends nothing.
		int sock = -1;
		Integer refObject = null;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 103:
						sock = byteArrayToInt(dh.data);
						break;
					case 114:
						refObject = new Integer(byteArrayToInt(dh.data));
						break;
				}
			}
		}

		if (sock == -1 || refObject == null) {
			protocolError("Did not receive required components for private chat invite.");
			return;
		}

		// Get HLServerDispatcher for invited user
		HLServerDispatcher client = hls.resolveSocketID(sock);
		if (client == null) {
			sendTaskError(packet.header.trans, "Could not invite user because your party is no longer connected to the server.");
			return;
		}

		// Check with server's policy
		String privChatInviteAllowed = hls.hsp.approvePrivateChatInvite(this, refObject, sock);
		if (privChatInviteAllowed != null) {
			sendTaskError(packet.header.trans, privChatInviteAllowed);
			return;
		}

		// Notify invited user
		HLProtocol.DataComponent[] dataComponents = null;
		if (this.sock != sock) {
			try
			{
			dataComponents = new HLProtocol.DataComponent[] {
				hlp.new DataComponent((short)114, intToByteArray(refObject.intValue())),
				hlp.new DataComponent((short)103, intToByteArray(this.sock)),
				hlp.new DataComponent((short)102, nick.getBytes(characterEncoding))
			};

			client.send(hlp.new Packet(0x71, 0, dataComponents));
			}catch(UnsupportedEncodingException uee){uee.printStackTrace();}
		}
	}

	// Join a private chat
	void dispatchPrivateChatJoin(Packet packet) {
		// Adds this client to a realm and replies with the user list of that realm. It then passes
		// the join through hls.changeUser with the realm number, packet id 0x75 and -1. The
		// membership change happens under userStateLock, so it is ordered with other user state
		// updates.
		Integer refObject = null;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 114:
						refObject = new Integer(byteArrayToInt(dh.data));
						break;
				}
			}
		}

		if (refObject == null) {
			protocolError("Did not receive required components for private chat join.");
			return;
		}

		// Check with server's policy
		String privChatJoinAllowed = hls.hsp.approvePrivateChatJoin(this, refObject);
		if (privChatJoinAllowed != null) {
			sendTaskError(packet.header.trans, privChatJoinAllowed);
			return;
		}

		// Try to add the user into the realm
		synchronized (userStateLock) {
			// A false result from addUser means the realm has already been closed. The client gets
			// a task error and no user list.
			if (!hls.getRealmTable().addUser(refObject, this.sock)) {
				sendTaskError(packet.header.trans, "Cannot join that private chat because it has already been closed.");
				return;
			}
		}

		try {
			// Send reply to the client containing userlist components of all users in the chat
			HLProtocol.UserListComponent[] dataComponents = hls.getRealmTable().getUsers(refObject);
			sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, dataComponents));

			// Notify other clients of user join
			hls.changeUser(this, sock, nick, icon, color, refObject, 0x75, -1);
		}
		catch (InvalidRealmException e) {
			// shouldn't happen
		}
	}

	// Leave a private chat
	void dispatchPrivateChatLeave(Packet packet) {
		// Removes this client from the realm under userStateLock. A successful leave sends no task
		// reply; only a missing realm produces an error.
		Integer refObject = null;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 114:
						refObject = new Integer(byteArrayToInt(dh.data));
						break;
				}
			}
		}

		if (refObject == null) {
			protocolError("Did not receive required components for private chat leave.");
			return;
		}

		// Remove client from realm
		synchronized (userStateLock) {
			if (!hls.getRealmTable().removeUser(refObject, this.sock)) {
				sendTaskError(packet.header.trans, "Cannot leave private chat that does not exist (anymore).");
				return;
			}
		}
	}

	// Set the subject for a private chat
	void dispatchPrivateChatSubject(Packet packet) throws Exception {
		// Broadcasts a new subject to everyone in a private chat as packet 0x77 with a fresh
		// transaction number. Both the realm number (114) and the subject (115) are required, and
		// the requester gets no task reply on success.
		String subject = null;
		Integer refObject = null;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 114:
						refObject = new Integer(byteArrayToInt(dh.data));
						break;
					case 115:
						subject = new String(dh.data, characterEncoding);
						break;
				}
			}
		}

		if (subject == null || refObject == null) {
			protocolError("Did not receive required components for private chat subject.");
			return;
		}

		// Check with server's policy
		String privChatSubjectAllowed = hls.hsp.approvePrivateChatSubject(this, refObject, subject);
		if (privChatSubjectAllowed != null) {
			sendTaskError(packet.header.trans, privChatSubjectAllowed);
			return;
		}

		try {
			HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[2];
			dataComponents[0] = hlp.new DataComponent((short)114, intToByteArray(refObject.intValue()));
			dataComponents[1] = hlp.new DataComponent((short)115, subject.getBytes(characterEncoding));
			hls.getRealmTable().broadcastPacket(refObject, hlp.new Packet(0x77, nextTrans(), dataComponents));
		}
		catch (InvalidRealmException e) {
			sendTaskError(packet.header.trans, "Cannot set chat subject on that chat because it does not exist (anymore).");
		}
		catch(UnsupportedEncodingException uee)
		{
			uee.printStackTrace();
		}
	}

	// Dispatches a packet for client user changes, such as color, nick and icon
	// modifications.
	void dispatchUserChange(Packet packet) throws Exception {
		// The local icon starts at -1 and shadows the field. -1 means no 104 component arrived,
		// and the current icon is then kept below.
		byte[] n = null; 
		short icon = -1;
		String newNick = null;

		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 102:
						n = dh.data;
						break;
					case 104:
						icon = (short)byteArrayToRelevantNumber(dh.data);
						break;
					case 113:
						// The restriction bits are written into color while components are read,
						// so they are already applied when the policy sees the change below.
						setUserRestriction((short)byteArrayToRelevantNumber(dh.data));
						break;					
				}
			}
		}

		synchronized (userStateLock) {
			if (n != null) {
				newNick = new String(n, characterEncoding);
			}

			// Check with server's policy
			String changeAllowed = hls.hsp.approveUserChange(this, hlp.new UserListComponent(sock, icon, color, newNick));
			if (changeAllowed != null) {
				try {
					hls.log(client.getInetAddress(), "User change not allowed: "+changeAllowed);
					HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[1];
					dataComponents[0] = hlp.new DataComponent((short)101, changeAllowed.getBytes(characterEncoding));
					// A refusal is sent as a separate packet 104 with a new transaction number
					// from trans++, not as a task error, and the request itself gets no reply.
					send(hlp.new Packet(104, trans++, dataComponents));
				}
				catch(UnsupportedEncodingException uee)
				{
					uee.printStackTrace();
				}
				return;
			}

			// Only allow nick changes for users with the right privileges
			if (newNick != null && (privileges & 0x20000000L) == 0x20000000L) {
				nick = newNick;
			}

			// Keep the current icon if none was sent
			this.icon = ((icon == -1) ? this.icon : icon);
		}

		// Tell the whole world
		hls.changeUser(this, sock, nick, this.icon, color);
		hls.hsl.userChanged(this);
	}

        // Handle a FakeRed request for a user
        void dispatchFakeRed(Packet packet) {
                // The local sock names the target user and shadows the field. -1 marks it as
                // missing, which is a protocol error.
                int sock = -1;

                // Get components
                while (packet.hasMoreComponents()) {
                        DataComponent dh = packet.nextComponent();

                        if (dh.data != null) {

                                switch (dh.type) {

                                        case 103:
                                                sock = byteArrayToInt(dh.data);
                                        break;
                                }
                        }
                }

                if (sock == -1) {
                        protocolError("Did not receive required components for FakeRed.");
                        return;
                }

                // Check with server's policy
                String userFakeRedAllowed = hls.hsp.approveFakeRed(this, sock);

                if (userFakeRedAllowed == null) {
                        // A false result from hls.fakeRed is reported to the requester as the
                        // target having left the server.
                        boolean fakeRed = hls.fakeRed(sock);
                        if (!fakeRed) {
                                sendTaskError(packet.header.trans, "Could not fakeRed, the user is no longer connected to the server.");
                        }
                        else {
                                sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, null));
                        }
                }
                else {
                        sendTaskError(packet.header.trans, userFakeRedAllowed);      
                }
        }

      
	// Broadcast an administrator message
	void dispatchBroadcast(Packet packet) throws Exception {
		// Requires both a 101 text and a 103 socket component, and approval goes through
		// approveMessage with that socket. The text is then passed to
		// broadcastAdministratorMessage, which takes no socket. Each non-null component prints a
		// running counter to standard output.
		String msg = null;
		int sock = -1;
                int test = 0;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {
                                System.out.println(test++);
				switch (dh.type) {
					case 101:
						msg = new String(dh.data, characterEncoding);
                                                System.out.println("msg:"+msg);
						break;
					case 103:
						sock = byteArrayToInt(dh.data);
                                                System.out.println("sock:"+sock);
						break;
				}
			}
		}

		if (sock == -1 || msg == null) {
			protocolError("Did not receive required components for message transmit.");
			return;
		}

		// Check with server's policy
		String messageAllowed = hls.hsp.approveMessage(this, sock, msg);

		// After approval the requester gets an empty task reply once the broadcast call has
		// returned.
		if (messageAllowed == null) {
			//Send the message
				hls.broadcastAdministratorMessage(msg);
				sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, null));
		}
		else {
			sendTaskError(packet.header.trans, messageAllowed);
		}
	}

	// Return info about a user
	void dispatchUserInfoGet(Packet packet) {
		// The local sock holds the target user's socket ID. -1 marks it as missing, which is a
		// protocol error.
		int sock = -1;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {
					case 103:
						sock = byteArrayToInt(dh.data);
						break;
				}
			}
		}

		if (sock == -1) {
			protocolError("Did not receive required components for user get info.");
			return;
		}

		// Check with server's policy
		String userInfoGetAllowed = hls.hsp.approveUserGetInfo(this, sock);

		if (userInfoGetAllowed == null) {
			// Get user info
			String userInfo = hls.getUserInfo(sock);

			if (userInfo != null) {

				// Line separators are turned into carriage returns. For example, on a system whose
				// separator is \n, the text a\nb is sent as a\rb.
				try
				{
				// Prepare reply with line separators converted
				// to carriage returns
				HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[] {
					hlp.new DataComponent((short)101, TextUtils.findAndReplace(userInfo, System.getProperty("line.separator"), "\r").getBytes(characterEncoding))
				};
				sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, dataComponents));
				}
				catch(UnsupportedEncodingException uee)
				{
					uee.printStackTrace();
				}
			}
			else {
				sendTaskError(packet.header.trans, "Could not get info because the user is no longer connected to the server.");
			}
		}
		else {
			sendTaskError(packet.header.trans, userInfoGetAllowed);
		}
	}

	// Dispatches kick requests to the server.
	void dispatchUserKick(Packet packet) {
		// Kicks the user named by the 103 component. The user is banned as well only when the 113
		// component decodes to exactly 1; any other value, or none, means a plain kick.
		int sock = -1;
		short ban = 0;

		// Get components
		while (packet.hasMoreComponents()) {
			DataComponent dh = packet.nextComponent();

			if (dh.data != null) {

				switch (dh.type) {

					case 103:
						sock = byteArrayToInt(dh.data);
						break;
					case 113:
						ban = byteArrayToShort(dh.data);
						break;
				}
			}
		}

		if (sock != -1) {
			// Check with server's policy
			String userKickAllowed = hls.hsp.approveUserKick(this, sock, ban==1);

			if (userKickAllowed == null) {

				// Kick user
				if (hls.kickUser(sock, (ban == 1))) {

					// The log line is written only if the kicked client is still in the server's
					// list when it is searched. Each getUser() call takes that client's own lock.
					HLServerDispatcher clients[] = hls.getClients();
					for (int i=0; i<clients.length; i++) {
						if (clients[i].getUser().sock == sock) {
							// Here client is this dispatcher's socket field, so the log line is
							// tagged with the kicker's address.
							hls.log(client.getInetAddress(), new String(getUser().nick)+" has kicked "+(ban==1?("(and banned)"):(""))+new String(clients[i].getUser().nick));
							break;
						}
					}

					// Send reply
					sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, null));
				}
				else {
					sendTaskError(packet.header.trans, "Could not disconnect user.");
				}
			}
			else {
				sendTaskError(packet.header.trans, userKickAllowed);
			}
		}
		else {
			protocolError("Did not receive required components for user kick.");
		}
	}

	// Lists connected users to the client
	void dispatchUserList(Packet packet) {
		// Builds the user list in two passes. The first takes one getUser() snapshot per client
		// and counts the visible ones. The second copies them into an array of exactly that size.
		// For example, four clients, one with sock -1, produce three components.
		HLServerDispatcher[] clients = hls.getClients();

		// Don't report invisible clients. Their sock id's are set to -1.
		int numberOfConnectedClients = 0;
		HLProtocol.UserListComponent[] ul = new HLProtocol.UserListComponent[clients.length];
		for (int i=0; i<clients.length; i++) {
			ul[i] = clients[i].getUser();
			if (ul[i].sock != -1) {
				numberOfConnectedClients++;
			}
		}

		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[numberOfConnectedClients];
		int j=0;
		// Reusing the snapshots in ul means both passes see the same sock values, even if a client
		// changes in between.
		for (int i=0; i<clients.length; i++) {
			if (ul[i].sock != -1) {
				dataComponents[j++] = ul[i];
			}
		}

		// Send reply
		sendTaskReply(hlp.new Packet(0x10000, packet.header.trans, dataComponents));
	}

	/**
	 * Returns the value before incrementing, so successive calls yield 0, 1, 2 and so on.
	 */
	int nextTrans() {
		return trans++;
	}

	/**
	 * Logs the error and counts it toward the consecutive limit. The disconnect happens only when
	 * the count exceeds the maximum; with a maximum of 3, the fourth consecutive bad packet drops
	 * the client.
	 */
	void protocolError(String err) {
		hls.log(client.getInetAddress(), "[protocol error] "+err);
		protocolErrors++;
		protocolErrorOccurredDuringDispatch = true;

		if (protocolErrors > hls.getMaximumProtocolErrors()) {
			hls.log(client.getInetAddress(), "Disconnecting client because too many consecutive protocol errors occurred ("+protocolErrors+").");
			this.connected = false;
		}
	}

	// Send a packet to the client
	void send(Packet packet) {

		// Chat packets (106) are only sent to clients with the 0x2000 privilege
		if (connected) {
			// Once connected is false, every send is dropped silently. That includes replies
			// queued after a handler decides to disconnect.
			try {
				// Packets with any other id are always written; packet 106 needs privilege bit
				// 0x2000.
				if (packet.header.id != 106 || (privileges & 0x2000L) == 0x2000L) {
					DebuggerOutput.debug("HLServerDispatcher.send: sending packet "+packet.toString());
					packet.write(output);
				}
			}
			catch (IOException e) {
				// A write failure clears connected but throws nothing to the caller, so the
				// handler goes on and run() stops after the current packet.
				hls.log(client.getInetAddress(), "Disconnected client because of a write error: "+e.getMessage());
				this.connected = false;
			}
		}
	}

	// Send queue position update (refNum) to the client
	void sendQueuePosition(int ref, int position) {
		// Notifies the client of a queue change for transfer reference ref with packet 0xd3, using
		// a fresh transaction number.
		HLProtocol.DataComponent[] dataComponents = new HLProtocol.DataComponent[] {
			hlp.new DataComponent((short)107, intToByteArray(ref)),
			hlp.new DataComponent((short)116, intToByteArray(position))
		};
		send(hlp.new Packet(0xd3, nextTrans(), dataComponents));
	}

	// Send an error packet to the client
	void sendTaskError(int trans, String msg) {
		try
		{
		// The error text travels in a 100 component, encoded with the server's character encoding.
		DataComponent[] dataComponents = new HLProtocol.DataComponent[] {
			hlp.new DataComponent((short)100, msg.getBytes(characterEncoding))
		};
		Packet p = hlp.new Packet(0x10000, trans, dataComponents);
		// isError and cls are both set, marking this as an error reply to the request with the
		// given transaction number.
		p.header.isError = 1;
		p.header.cls = 1;
		// If encoding the text fails, the exception is printed and the client receives nothing for
		// this transaction.
		send(p);
		}catch(UnsupportedEncodingException uee){uee.printStackTrace();}
	}

	// Send a packet to the client indicating a task reply
	void sendTaskReply(Packet p) {
		// Callers build these packets with id 0x10000 and the request's transaction number, so the
		// client can match the reply to its request.
		p.header.cls = 1; // indicate task reply
		send(p);
	}
}
