/*
 * Runs a real HLServer on loopback and checks each server job through the sockets a client would
 * use. Before each test, startServer gives a fresh server its own temporary home folder, an admin
 * account with every privilege bit set and a guest account, then runs listen() on a separate
 * thread and polls until it is up; stopServer shuts it down. Client does the magic handshake,
 * numbers each packet it sends and matches a reply by id 0x10000 and that number. Any other packet
 * is queued so a later event() call still finds it in arrival order. File data goes over separate
 * sockets opened by transfer().
 */
package velrerix.hotline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import velrerix.crypto.UnixCrypt;
import velrerix.server.ServerRig;
import velrerix.hotline.HLProtocol.DataComponent;
import velrerix.hotline.HLProtocol.Packet;
import velrerix.utils.ToArrayConverters;
import velrerix.utils.vam.VirtualAliasManager;

/**
 * Server jobs P01-P13: a HLServer on loopback, set up as a program does (accounts, agreement,
 * flat news, home folder), and clients talking to it through HLProtocol packets.
 */
public class HLServerTest {

	/**
	 * JUnit gives each test a new folder and deletes it afterwards, so the home, trash and alias
	 * target folders never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Guest: chat, private chat, messages, news reading, downloads. */
	static final long GUEST = 0x2000L | 0x4000L | 0x1000L | 0x100000L | 0x80000L | 0x20L;

	HLServer hls;
	/**
	 * Taken from the server so that packets and components the tests build use the server's own
	 * protocol instance.
	 */
	HLProtocol hlp;
	File home;
	/**
	 * Chosen by ServerRig.freePorts for each test; transfer() opens its sockets on port + 1.
	 */
	int port;
	/**
	 * Runs hls.listen(); stopServer waits for it to end.
	 */
	Thread listener;

	@Before
	public void startServer() throws Exception {
		hls = new HLServer();
		hlp = hls.getHLProtocol();
		home = tmp.newFolder("files");
		hls.setHomeDirectory(home);
		hls.setAddress(InetAddress.getByName("127.0.0.1"));
		port = ServerRig.freePorts();
		hls.setPort(port);
		// -1L sets all 64 privilege bits for admin. Both passwords are stored as UnixCrypt hashes
		// with salt "aa"; the guest's is the hash of the empty string, and login() then sends no
		// password field at all.
		hls.getAccountsTable().put("admin", hlp.new AccountInfo("admin", "Admin", UnixCrypt.crypt("aa", "secret"), -1L, null));
		hls.getAccountsTable().put("guest", hlp.new AccountInfo("guest", "Guest", UnixCrypt.crypt("aa", ""), GUEST, null));
		// P01 expects this text in field 101 of the agreement packet (109), and P06 expects "Old
		// news." at the end of the news.
		hls.getAgreement().agreement = "Be nice.";
		hls.getFlatnews().set("Old news.");
		// listen() runs on its own thread so startServer can go on to poll for readiness; an
		// exception is only printed, and the setup then fails on the assertion below.
		listener = new Thread() {
			public void run() {
				try {
					hls.listen();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		listener.start();
		// At most 250 polls of 20 ms, about 5 s, ending as soon as both hsm and transferServer are
		// set.
		for (int i = 0; i < 250 && (hls.hsm == null || hls.transferServer == null); i++) {
			Thread.sleep(20);
		}
		assertNotNull(hls.transferServer);
	}

	@After
	public void stopServer() throws Exception {
		// After shutdown, join waits at most 5 s, so a listener that does not finish cannot stall
		// the teardown.
		hls.shutdown(null);
		listener.join(5000);
	}

	// ---- field helpers

	DataComponent str(int type, String s) throws IOException {
		return hlp.new DataComponent((short) type, s.getBytes("ISO-8859-1"));
	}

	DataComponent inv(int type, String s) throws IOException {
		// Login and password fields (105, 106) go through HLProtocol.invert, both in login() and
		// in the account requests of P12.
		return hlp.new DataComponent((short) type, HLProtocol.invert(s.getBytes("ISO-8859-1")));
	}

	DataComponent num(int type, int v) {
		// The bytes come from ToArrayConverters.intToByteArray, the same class number() decodes
		// with.
		return hlp.new DataComponent((short) type, ToArrayConverters.intToByteArray(v));
	}

	/**
	 * Returns the first component of that type, or null when the packet has none.
	 */
	static DataComponent field(Packet p, int type) {
		for (int i = 0; i < p.components.length; i++) {
			if (p.components[i].type == type) {
				return p.components[i];
			}
		}
		return null;
	}

	static String text(Packet p, int type) throws IOException {
		DataComponent c = field(p, type);
		// Gives null for a missing field, so assertEquals(text(r, 100), ...) in a passing check
		// simply has no message.
		return c == null ? null : new String(c.data, "ISO-8859-1");
	}

	static int number(Packet p, int type) {
		// The field must be present: field() returns null otherwise and .data throws a
		// NullPointerException.
		return ToArrayConverters.byteArrayToInt(field(p, type).data);
	}

	/** A connection that talks as a client does. */
	class Client {
		Socket socket;
		DataInputStream in;
		DataOutputStream out;
		/**
		 * Transaction number for the next packet; send() advances it once per packet, which lets
		 * request() tell its own reply apart.
		 */
		int trans = 1;
		/**
		 * Packets read while waiting for something else, kept in arrival order; event() looks here
		 * before reading the socket.
		 */
		Vector events = new Vector();

		Client() throws IOException {
			socket = new Socket("127.0.0.1", port);
			// A packet that never arrives ends in a SocketTimeoutException after 5 s instead of
			// blocking the test.
			socket.setSoTimeout(5000);
			in = new DataInputStream(socket.getInputStream());
			// Output is buffered, so the magic below is flushed by hand before waiting for the
			// server's answer.
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.write(HLProtocol.HTLC_MAGIC);
			out.flush();
			byte[] magic = new byte[8];
			in.readFully(magic);
			// The server must answer the client magic with exactly the 8 bytes of HTLS_MAGIC.
			assertArrayEquals(HLProtocol.HTLS_MAGIC, magic);
		}

		/**
		 * Full login: request 107, the agreement packet 109, request 121 with nick and icon 128,
		 * then the access packet 0x162. Only the login "admin" gets the nick "Admin"; every other
		 * one, such as carl or bob in P12, shows as "Guest".
		 */
		Client(String login, String password) throws IOException {
			this();
			Packet r = login(login, password);
			// The error text in field 100 becomes the failure message when the login is refused.
			assertEquals(text(r, 100), 0, r.header.isError);
			event(109);
			assertEquals(0, request(121, str(102, login.equals("admin") ? "Admin" : "Guest"), num(104, 128)).header.isError);
			event(0x162);
		}

		Packet login(String login, String password) throws IOException {
			// With an empty password the middle entry is null, which Packet leaves out when
			// writing, so the request then carries only fields 105 and 160.
			return request(107, inv(105, login), password.length() > 0 ? inv(106, password) : null, num(160, 190));
		}

		Packet send(int id, DataComponent... comps) throws IOException {
			// trans++ gives this packet the current number and moves the counter on for the next
			// one.
			Packet p = hlp.new Packet(id, trans++, comps);
			p.write(out);
			return p;
		}

		/** Sends a request and returns its reply; other packets are kept as events. */
		Packet request(int id, DataComponent... comps) throws IOException {
			// Only a reply (0x10000) carrying this transaction number ends the loop; replies to
			// earlier send() calls land in events with id 0x10000.
			int t = send(id, comps).header.trans;
			while (true) {
				Packet p = hlp.new Packet(in);
				if (p.header.id == 0x10000 && p.header.trans == t) {
					return p;
				}
				events.addElement(p);
			}
		}

		/** Returns the next packet of the given type. */
		Packet event(int id) throws IOException {
			// The earliest queued packet with this id is taken out, so two events of the same type
			// come back in the order they arrived.
			for (int i = 0; i < events.size(); i++) {
				Packet p = (Packet) events.elementAt(i);
				if (p.header.id == id) {
					events.removeElementAt(i);
					return p;
				}
			}
			// Reads until the id appears, queuing every other packet for later calls; the socket
			// timeout ends the wait if it never comes.
			while (true) {
				Packet p = hlp.new Packet(in);
				if (p.header.id == id) {
					return p;
				}
				events.addElement(p);
			}
		}

		/** Returns the socket ID of a user from the user list. */
		int sockOf(String nick) throws IOException {
			// Each component of the reply to 300 is cast to UserListComponent, so the reply must
			// hold nothing else; the first entry with the nick wins.
			Packet r = request(300);
			for (int i = 0; i < r.components.length; i++) {
				HLProtocol.UserListComponent u = (HLProtocol.UserListComponent) r.components[i];
				if (nick.equals(u.nick)) {
					return u.sock;
				}
			}
			fail(nick + " not in the user list");
			// Never reached, since fail() throws; it only satisfies the compiler.
			return -1;
		}

		/** Waits until the server closes the connection. */
		void awaitClose() throws IOException {
			// Reads packets until EOFException; if the server keeps the socket open, the 5 s
			// timeout throws and the test fails.
			try {
				while (true) {
					hlp.new Packet(in);
				}
			} catch (EOFException e) {
				// closed
			}
		}

		void close() throws IOException {
			socket.close();
		}
	}

	/**
	 * Connects to port + 1 and sends a FileTransferHeader with the reference from reply field 107
	 * and a length: 0 for downloads, the total byte count for uploads.
	 */
	Socket transfer(int ref, long len) throws IOException {
		Socket x = new Socket("127.0.0.1", port + 1);
		x.setSoTimeout(5000);
		hlp.new FileTransferHeader(ref, len).write(new DataOutputStream(x.getOutputStream()));
		return x;
	}

	/**
	 * ISO-8859-1 makes "Hello, world" exactly 12 bytes, the size the listing and info checks
	 * expect.
	 */
	void write(File f, String s) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(s.getBytes("ISO-8859-1"));
		out.close();
	}

	// ---- jobs

	/** P01: magic, login with the agreement and 121; a wrong password is refused and disconnected. */
	@Test(timeout = 20000)
	public void p01LoginWithAgreement() throws Exception {
		Client guest = new Client();
		Packet r = guest.login("guest", "");
		assertEquals(0, r.header.isError);
		// The login reply carries field 162 with this string.
		assertEquals("VelreRix", text(r, 162));
		assertEquals("Be nice.", text(guest.event(109), 101));
		assertEquals(0, guest.request(121, str(102, "Guest"), num(104, 128)).header.isError);
		Packet access = guest.event(0x162);
		// The access packet's field 110 holds the privilege mask in swapped byte order; swapping
		// it back gives GUEST.
		assertEquals(GUEST, ToArrayConverters.byteArrayToLong(ToArrayConverters.swapByteArray(field(access, 110).data)));

		Client admin = new Client();
		admin.login("admin", "secret");
		// Only the admin's agreement packet is checked for field 154.
		assertNotNull(field(admin.event(109), 154));

		Client intruder = new Client();
		// A wrong password gets a reply with the error flag set, after which the server closes the
		// connection.
		r = intruder.login("admin", "wrong");
		assertEquals(1, r.header.isError);
		intruder.awaitClose();

		// A stored password of "*" is refused for any password given; the error text starts with
		// "Incorrect login or password".
		hls.getAccountsTable().put("locked", hlp.new AccountInfo("locked", "Locked", "*", 0L, null));
		Client locked = new Client();
		r = locked.login("locked", "any");
		assertTrue(text(r, 100).startsWith("Incorrect login or password"));
		locked.awaitClose();
	}

	/** P02: user list, user info, own nick change seen by others, leave seen by others; unique IDs after a counter wrap. */
	@Test(timeout = 20000)
	public void p02Users() throws Exception {
		Client admin = new Client("admin", "secret");
		hls.socketCounter = HLServer.START_SOCKET_COUNT;
		Client guest = new Client("guest", "");
		int guestSock = admin.sockOf("Guest");
		assertTrue(guestSock != admin.sockOf("Admin"));
		// The user info text (303) for the guest's socket names its login.
		assertTrue(text(admin.request(303, num(103, guestSock)), 101).contains("Login:     guest"));

		// send, not request: the reply to 304 stays unread and later lands in admin's events.
		admin.send(304, str(102, "Boss"), num(104, 7));
		Packet change = guest.event(301);
		assertEquals("Boss", text(change, 102));
		guest.close();
		// Closing the guest makes the server tell admin with 302, whose field 103 is the leaving
		// user's socket ID.
		assertEquals(guestSock, number(admin.event(302), 103));
	}

	/** P03: public chat and a chat action, formatted by the policy, reach the others. */
	@Test(timeout = 20000)
	public void p03Chat() throws Exception {
		Client admin = new Client("admin", "secret");
		Client guest = new Client("guest", "");
		guest.send(105, str(101, "hello"));
		// Chat from "Guest" saying "hello" arrives as "\r", eight spaces, "Guest:  hello".
		assertEquals("\r        Guest:  hello", text(admin.event(106), 101));
		// Field 109 holding the short 1 marks the line as an action, which arrives as "\r ***
		// Guest waves".
		guest.send(105, str(101, "waves"), hlp.new DataComponent((short) 109, ToArrayConverters.shortToByteArray((short) 1)));
		assertEquals("\r *** Guest waves", text(admin.event(106), 101));
	}

	/** P04: a private message reaches its target with the sender; an unknown target is an error. */
	@Test(timeout = 20000)
	public void p04PrivateMessage() throws Exception {
		Client admin = new Client("admin", "secret");
		Client guest = new Client("guest", "");
		int adminSock = guest.sockOf("Admin");
		assertEquals(0, guest.request(108, str(101, "hi"), num(103, adminSock)).header.isError);
		Packet msg = admin.event(104);
		assertEquals("hi", text(msg, 101));
		assertEquals("Guest", text(msg, 102));
		// A target ID of 999 matches no connected user here, so the request is refused.
		assertEquals(1, guest.request(108, str(101, "hi"), num(103, 999)).header.isError);
	}

	/**
	 * P05: create with invitation, join, subject, chat inside, leave; an emptied room is gone;
	 * a user leaving the server while alone in a room is still seen leaving.
	 */
	@Test(timeout = 20000)
	public void p05PrivateChat() throws Exception {
		Client admin = new Client("admin", "secret");
		Client guest = new Client("guest", "");
		int guestSock = admin.sockOf("Guest");
		// Invitation 112 returns the new room's reference in field 114; the guest gets the same
		// reference in invitation 113.
		int ref = number(admin.request(112, num(103, guestSock)), 114);
		assertEquals(ref, number(guest.event(113), 114));
		// The join reply to 115 holds exactly two components.
		assertEquals(2, guest.request(115, num(114, ref)).components.length);
		assertEquals(guestSock, number(admin.event(117), 103));
		admin.send(120, num(114, ref), str(115, "Plans"));
		assertEquals("Plans", text(guest.event(119), 115));
		// Chat carrying field 114 stays in the room, and admin's 106 echoes the reference.
		guest.send(105, str(101, "psst"), num(114, ref));
		assertEquals(ref, number(admin.event(106), 114));
		guest.send(116, num(114, ref));
		assertEquals(guestSock, number(admin.event(118), 103));
		admin.send(116, num(114, ref));
		// With both members gone the room no longer exists, so joining its reference fails.
		assertEquals(1, guest.request(115, num(114, ref)).header.isError);

		// Admin opens a second room the guest never joins and disconnects while alone in it; the
		// guest must still get 302 with admin's ID.
		int adminSock = guest.sockOf("Admin");
		admin.request(112, num(103, guestSock));
		admin.close();
		assertEquals(adminSock, number(guest.event(302), 103));
	}

	/** P05: a join the policy refuses leaves the user out of the room. */
	@Test(timeout = 20000)
	public void p05PrivateChatJoinRefused() throws Exception {
		hls.setHLServerPolicy(new HLServerPolicy(hls) {
			// Any non-null string refuses the join, and that string is the reason.
			public String approvePrivateChatJoin(HLServerDispatcher c, Integer ref) {
				return "Members only.";
			}
		});
		Client admin = new Client("admin", "secret");
		Client guest = new Client("guest", "");
		int ref = number(admin.request(112, num(103, admin.sockOf("Guest"))), 114);
		assertEquals(1, guest.request(115, num(114, ref)).header.isError);
		// Only the creator remains listed in the room.
		assertEquals(1, hls.getRealmTable().getUsers(new Integer(ref)).length);
	}

	/** P06: flat news read, post (formatted, prepended, broadcast); posting needs the privilege. */
	@Test(timeout = 20000)
	public void p06FlatNews() throws Exception {
		Client admin = new Client("admin", "secret");
		Client guest = new Client("guest", "");
		assertEquals("Old news.", text(guest.request(101), 101));
		assertEquals(0, admin.request(103, str(101, "Fresh")).header.isError);
		assertTrue(text(guest.event(102), 101).contains("Fresh"));
		String news = text(guest.request(101), 101);
		// A post is prefixed with "From Admin (" and put before the old text, so the news ends
		// with "Old news.".
		assertTrue(news, news.startsWith("From Admin (") && news.contains("Fresh") && news.endsWith("Old news."));
		// The guest account lacks the posting privilege, so its post is refused.
		assertEquals(1, guest.request(103, str(101, "Spam")).header.isError);
	}

	/**
	 * P07: listing of the home folder and a subfolder; hidden and side files are left out; ".." is
	 * refused; a virtual alias is listed and entered as the folder it stands for.
	 */
	@Test(timeout = 20000)
	public void p07FileListing() throws Exception {
		// Of these three files only readme.txt should be listed: the .info side file and the dot
		// file are left out.
		write(new File(home, "readme.txt"), "Hello, world");
		write(new File(home, "readme.txt.info"), "comment=x\n");
		write(new File(home, ".hidden"), "");
		File stuff = new File(home, "Stuff");
		stuff.mkdir();
		write(new File(stuff, "a.txt"), "a");
		File elsewhere = tmp.newFolder("elsewhere");
		write(new File(elsewhere, "x.txt"), "x");
		// The manager reads these three bundle keys; the help texts are not checked, so "-" does.
		VirtualAliasManager vam = new VirtualAliasManager(new HashMap(), null, null, new ListResourceBundle() {
			protected Object[][] getContents() {
				return new Object[][] { { "_localeFileEncoding", "ISO-8859-1" }, { "AliasManagerHelpText", "-" }, { "ToggleAliasManagerHelpText", "-" } };
			}
		});
		ArrayList targets = new ArrayList();
		targets.add(home);
		// Alias "42" maps to the target list and the folder elsewhere; Tour.vaf below holds that
		// key.
		vam.getAliasMap().put("42", new Object[] { targets, elsewhere });
		write(new File(home, "Tour.vaf"), "42\n");
		hls.setAliasSystem(vam);
		Client guest = new Client("guest", "");
		Packet r = guest.request(200);
		// The root lists Stuff, Tour.vaf and readme.txt; the alias at index 1 shows as a folder.
		assertEquals(3, r.components.length);
		assertEquals("fldr", ((HLProtocol.FileListComponent) r.components[1]).fileType);
		r = guest.request(200, hlp.new PathComponent((short) 202, "Tour.vaf"));
		assertEquals("x.txt", ((HLProtocol.FileListComponent) r.components[0]).fileName);
		// Entering the alias leaves no state behind: a request without a path lists the root
		// again.
		r = guest.request(200);
		HLProtocol.FileListComponent folder = (HLProtocol.FileListComponent) r.components[0];
		HLProtocol.FileListComponent file = (HLProtocol.FileListComponent) r.components[2];
		assertEquals("Stuff", folder.fileName);
		assertEquals("fldr", folder.fileType);
		// Stuff holds one file, and its fileSize reads 1.
		assertEquals(1, folder.fileSize);
		assertEquals("readme.txt", file.fileName);
		assertEquals("TEXT", file.fileType);
		assertEquals(12, file.fileSize);
		r = guest.request(200, hlp.new PathComponent((short) 202, "Stuff"));
		assertEquals("a.txt", ((HLProtocol.FileListComponent) r.components[0]).fileName);
		// A path of ".." is refused with the error flag.
		assertEquals(1, guest.request(200, hlp.new PathComponent((short) 202, "..")).header.isError);
	}

	/** P08: a download through the transfer port: file info, then the data fork. */
	@Test(timeout = 20000)
	public void p08Download() throws Exception {
		write(new File(home, "readme.txt"), "Hello, world");
		Client guest = new Client("guest", "");
		// The reply gives the transfer reference in field 107 and the total size in field 108.
		Packet r = guest.request(202, hlp.new FileComponent("readme.txt"));
		assertEquals(text(r, 100), 0, r.header.isError);
		Socket x = transfer(number(r, 107), 0);
		DataInputStream xi = new DataInputStream(x.getInputStream());
		HLProtocol.FileTransferInfo fti = hlp.new FileTransferInfo(xi);
		assertEquals("readme.txt", fti.fileName);
		// The size in 108 is the 12 data bytes plus the length of the file info block.
		assertEquals(12 + fti.data.length, number(r, 108));
		// Skips the fork type "DATA" and the following int, the same 8 bytes P09 writes, to reach
		// the fork length.
		xi.skipBytes(8);
		byte[] data = new byte[(int) xi.readLong()];
		xi.readFully(data);
		assertEquals("Hello, world", new String(data, "ISO-8859-1"));
		x.close();
	}

	/** P08: a download the server disconnects (as at shutdown) has ended before its request is done. */
	@Test(timeout = 20000)
	public void p08DisconnectedDownload() throws Exception {
		// Sleeping 1 s when "Error sending" is logged holds the transfer thread at that point,
		// widening the window in which transferDone could fire too early.
		hls.setHLServerListener(new HLServerAdapter() {
			public void logLine(String line) {
				if (line.indexOf("Error sending") != -1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		// 20,000,000 bytes keep the transfer running while the test disconnects it.
		Files.write(new File(home, "big.bin").toPath(), new byte[20000000]);
		Client guest = new Client("guest", "");
		Packet r = guest.request(202, hlp.new FileComponent("big.bin"));
		Socket x = transfer(number(r, 107), 0);
		// Reading one byte proves the transfer thread has begun sending.
		x.getInputStream().read();
		HLServer.TransferRequest tr = (HLServer.TransferRequest) hls.getTransferQueue().requests.elementAt(0);
		final TransferThread t = tr.transferThread;
		final boolean[] alive = { true };
		tr.addTransferListener(new TransferListener() {
			// Records whether the thread was still alive at the moment transferDone fired; it must
			// already be dead.
			public void transferDone(TransferEvent e) {
				alive[0] = t.isAlive();
			}
		});
		t.disconnect();
		for (int i = 0; i < 250 && !tr.transferDone; i++) {
			Thread.sleep(20);
		}
		assertTrue(tr.transferDone);
		assertFalse(alive[0]);
		x.close();
	}

	/** P09: an upload cut short stays partial; resumed from the offset the server reports it completes. */
	@Test(timeout = 20000)
	public void p09UploadWithResume() throws Exception {
		byte[] content = new byte[2000000];
		new Random(1).nextBytes(content);
		Calendar now = Calendar.getInstance();
		HLProtocol.FileTransferInfo fti = hlp.new FileTransferInfo("up.bin", "BINA", "dosa", "", now, now, 0);
		Client admin = new Client("admin", "secret");

		Packet r = admin.request(203, hlp.new FileComponent("up.bin"));
		// 16 is the fork header written below: "DATA" (4) plus an int (4) plus a long (8).
		Socket x = transfer(number(r, 107), 16 + content.length + fti.data.length);
		DataOutputStream xo = new DataOutputStream(x.getOutputStream());
		fti.write(xo);
		xo.writeBytes("DATA");
		xo.writeInt(0);
		xo.writeLong(content.length);
		// Only 1,500,000 of the 2,000,000 announced bytes are sent before closing, leaving the
		// partial file up.bin.hpf.
		xo.write(content, 0, 1500000);
		xo.flush();
		x.close();
		File partial = new File(home, "up.bin.hpf");
		// Waits up to 5 s for the cut upload to leave the transfer queue.
		for (int i = 0; i < 250 && hls.getTransferQueue().requests.size() > 0; i++) {
			Thread.sleep(20);
		}
		assertTrue(partial.length() > 0);
		assertFalse(new File(home, "up.bin").exists());

		// Field 204 holding the short 1 asks to resume; the reply's field 203 gives the DATA
		// offset to restart from.
		r = admin.request(203, hlp.new FileComponent("up.bin"), hlp.new DataComponent((short) 204, ToArrayConverters.shortToByteArray((short) 1)));
		int offset = ((Long) ((HLProtocol.ResumeTransferComponent) field(r, 203)).chunks.get("DATA")).intValue();
		assertEquals(partial.length(), offset);
		// The length covers only the rest: with an offset of 1,500,000 it is 16 + 500,000 + the
		// info length.
		x = transfer(number(r, 107), 16 + content.length - offset + fti.data.length);
		xo = new DataOutputStream(x.getOutputStream());
		fti.write(xo);
		xo.writeBytes("DATA");
		xo.writeInt(0);
		xo.writeLong(content.length - offset);
		xo.write(content, offset, content.length - offset);
		xo.flush();
		File done = new File(home, "up.bin");
		// The finished file appears under its own name and the .hpf file is gone.
		for (int i = 0; i < 250 && !done.exists(); i++) {
			Thread.sleep(20);
		}
		x.close();
		assertArrayEquals(content, Files.readAllBytes(done.toPath()));
		assertFalse(partial.exists());
	}

	/** P10: mkdir, rename with comment, info, move, delete (trash inactive, then into the trash). */
	@Test(timeout = 20000)
	public void p10FileOperations() throws Exception {
		write(new File(home, "readme.txt"), "Hello, world");
		Client admin = new Client("admin", "secret");
		assertEquals(0, admin.request(205, hlp.new FileComponent("New")).header.isError);
		assertTrue(new File(home, "New").isDirectory());
		// Rename (207) takes the new name in field 211 and the comment in field 210; é is one
		// ISO-8859-1 byte.
		assertEquals(0, admin.request(207, hlp.new FileComponent("readme.txt"), str(211, "notes.txt"), str(210, "Caf\u00e9 comment")).header.isError);
		Packet info = admin.request(206, hlp.new FileComponent("notes.txt"));
		assertEquals("notes.txt", text(info, 201));
		assertEquals("Caf\u00e9 comment", text(info, 210));
		assertEquals(12, number(info, 207));
		// Move (208) takes the destination folder in field 212.
		assertEquals(0, admin.request(208, hlp.new FileComponent("notes.txt"), hlp.new PathComponent((short) 212, "New")).header.isError);
		assertTrue(new File(home, "New/notes.txt").isFile());
		// Delete (204) with path "New" removes notes.txt inside it; the trash is not active yet,
		// so New ends up empty.
		assertEquals(0, admin.request(204, hlp.new FileComponent("notes.txt"), hlp.new PathComponent((short) 202, "New")).header.isError);
		assertEquals(0, new File(home, "New").list().length);
		File trash = tmp.newFolder("trash");
		hls.setTrashDirectory(trash);
		hls.setTrashDirectoryActivation(true);
		// Once the trash is active, deleting New moves it into the trash folder.
		assertEquals(0, admin.request(204, hlp.new FileComponent("New")).header.isError);
		assertTrue(new File(trash, "New").isDirectory() && !new File(home, "New").exists());
	}

	/** P11: broadcast, fake red, kick with ban (the address is refused afterwards); a guest may not kick. */
	@Test(timeout = 20000)
	public void p11KickBanBroadcast() throws Exception {
		Client admin = new Client("admin", "secret");
		Client guest = new Client("guest", "");
		int guestSock = admin.sockOf("Guest");
		// The guest may not kick, so request 110 fails.
		assertEquals(1, guest.request(110, num(103, admin.sockOf("Admin"))).header.isError);
		assertEquals(0, admin.request(355, str(101, "Hear ye"), num(103, 0)).header.isError);
		assertEquals("Hear ye", text(guest.event(104), 101));
		assertEquals(0, admin.request(125, num(103, guestSock)).header.isError);
		// After 125 the guest sees its own 301 with field 112 equal to 2.
		assertEquals(2, ToArrayConverters.byteArrayToInt(field(guest.event(301), 112).data));
		// Field 113 holding the short 1 adds a ban to the kick.
		assertEquals(0, admin.request(110, num(103, guestSock), hlp.new DataComponent((short) 113, ToArrayConverters.shortToByteArray((short) 1))).header.isError);
		guest.awaitClose();
		try {
			new Client();
			fail("banned address let in");
		} catch (IOException e) {
			// refused
		}
	}

	/**
	 * P12: account create, read, modify (password and home kept: the user logs in and sees his
	 * home), delete; a guest may not read accounts.
	 */
	@Test(timeout = 20000)
	public void p12Accounts() throws Exception {
		hls.getAccountsTable().put("bob", hlp.new AccountInfo("bob", "Bob", UnixCrypt.crypt("aa", "pw"), GUEST, "bobhome"));
		Client admin = new Client("admin", "secret");
		byte[] privileges = ToArrayConverters.swapByteArray(ToArrayConverters.longToByteArray(GUEST));
		// Create (350) takes nick 102, inverted login and password, and privileges 110 in swapped
		// order.
		assertEquals(0, admin.request(350, str(102, "Carl"), inv(105, "carl"), inv(106, "pw"), hlp.new DataComponent((short) 110, privileges)).header.isError);
		String carl = hls.getAccountsTable().get("carl").password;
		// The new account's stored hash starts with "$6$", not in the UnixCrypt form bob has.
		assertTrue(carl.startsWith("$6$"));
		assertEquals(0, admin.request(350, str(102, "Dora"), inv(105, "dora"), inv(106, "pw"), hlp.new DataComponent((short) 110, privileges)).header.isError);
		// The same password gives a different hash for dora, so each account gets its own salt.
		assertFalse(carl.equals(hls.getAccountsTable().get("dora").password));
		new Client("carl", "pw");
		Packet r = admin.request(352, str(105, "carl"));
		assertEquals("Carl", text(r, 102));
		assertArrayEquals(privileges, field(r, 110).data);
		// Modify (353) with a one-byte zero password field keeps bob's old hash and his home
		// folder.
		assertEquals(0, admin.request(353, str(102, "Robert"), inv(105, "bob"), hlp.new DataComponent((short) 106, new byte[1]), hlp.new DataComponent((short) 110, privileges)).header.isError);
		HLProtocol.AccountInfo bob = hls.getAccountsTable().get("bob");
		assertEquals("Robert", bob.nick);
		assertEquals(UnixCrypt.crypt("aa", "pw"), bob.password);
		assertEquals("bobhome", bob.homeDirectory);
		new File(home, "bobhome").mkdir();
		write(new File(home, "bobhome/b.txt"), "b");
		// bob logs in, and his root listing is bobhome, not the server home.
		Packet list = new Client("bob", "pw").request(200);
		assertEquals("b.txt", ((HLProtocol.FileListComponent) list.components[0]).fileName);
		assertEquals(0, admin.request(351, inv(105, "carl")).header.isError);
		assertNull(hls.getAccountsTable().get("carl"));
		Client guest = new Client("guest", "");
		assertEquals(1, guest.request(352, str(105, "bob")).header.isError);
	}

	/** Server data: a save that fails is logged; a tracker entry without an address is left out and the broadcast goes on. */
	@Test(timeout = 20000)
	public void componentsSaveAndTrackerList() throws Exception {
		final Vector lines = new Vector();
		hls.setHLServerListener(new HLServerAdapter() {
			public void logLine(String line) {
				lines.addElement(line);
			}
		});
		// The folder "gone" does not exist, so the write fails and the failure is only logged.
		hls.getFlatnews().write(new File(tmp.getRoot(), "gone/flatnews"));
		assertTrue(lines.toString(), lines.toString().contains("Error writing"));
		// An entry without an address is left out; broadcast() must still finish without an
		// exception.
		hls.getTrackerList().replaceList(new Object[] { new Object[] { null, "pw" } });
		hls.getTrackerList().broadcast();
	}

	/** P13: an unsupported request is refused with an error; a request before login disconnects. */
	@Test(timeout = 20000)
	public void p13Refusals() throws Exception {
		Client guest = new Client("guest", "");
		// Request 370 is refused with this fixed error text.
		Packet r = guest.request(370);
		assertEquals(1, r.header.isError);
		assertEquals("This server does not support your request.", text(r, 100));
		Client early = new Client();
		// Asking for the user list before logging in makes the server close the connection.
		early.send(300);
		early.awaitClose();
	}
}
