package velrerix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import velrerix.hotline.HLProtocol;
import velrerix.hotline.HLServerDispatcher;
import velrerix.hotline.HLTracker;
import velrerix.stubs.Tracker;
import velrerix.utils.ToArrayConverters;

/**
 * The console server's jobs (S01-S11 of jobs.md) and the tracker client API (L01), each run
 * against a server started as Main starts it.
 */
public class ServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Vector rigs = new Vector();
	Tracker tracker;

	ServerRig rig() throws IOException {
		ServerRig rig = new ServerRig(tmp.newFolder());
		rigs.addElement(rig);
		return rig;
	}

	@After
	public void cleanUp() throws Exception {
		if (tracker != null)
			tracker.close();
		for (int i = 0; i < rigs.size(); i++) {
			ServerRig rig = (ServerRig)rigs.elementAt(i);
			if (rig.main != null && rig.main.isAlive()) {
				try {
					rig.send("shutdown");
				} catch (IOException e) {
					rig.hls().shutdown(null);
				}
				rig.stop();
			}
		}
	}

	/**
	 * The socket of the client with the given nick, from the output of 'clients'.
	 */
	static int sockOf(String clients, String nick) {
		StringTokenizer st = new StringTokenizer(clients, "\n");
		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			if (line.endsWith("| " + nick))
				return Integer.parseInt(line.substring(0, line.indexOf('|')).trim());
		}
		throw new AssertionError(nick + " not in " + clients);
	}

	static void assertContains(String expected, String text) {
		assertTrue("'" + expected + "' not in: " + text, text.indexOf(expected) != -1);
	}

	@Test(timeout = 60000)
	public void s01StartsWithDefaultsInAFreshDataFolderAndStopsAtTheEndOfStdin() throws Exception {
		ServerRig rig = rig();
		rig.start(false, (String[])null);
		assertContains("Welcome to prd.", rig.readUntil("> "));
		String status = rig.cmd("status");
		assertContains("VelreRix server.", status);
		assertContains(": 1000", status);
		assertContains(new File(rig.root, "files").getPath(), status);
		assertTrue(new File(rig.root, "files").isDirectory() && new File(rig.root, "trash").isDirectory());
		assertEquals("VelreRix server.", rig.hls().getServerDescription());

		rig.out.close();
		assertEquals(0, rig.stop());
		String log = rig.read("prd.log");
		assertContains("Server listening on /127.0.0.1, port " + rig.port, log);
		// maximum uploads / downloads from the symbols, not the HLServer defaults
		assertContains("downloads:    5 /    3", log);
		assertTrue(log, log.indexOf("Server shut down complete.") < log.indexOf("Exiting."));
	}

	@Test(timeout = 60000)
	public void s02RunsTheInitFile() throws Exception {
		ServerRig rig = rig();
		rig.start(true, "# a comment", "", "set server.name Rig", "addu alice pw 0 Alice");
		rig.readUntil("> ");
		assertContains("Rig", rig.cmd("status"));
		assertEquals("Rig", rig.hls().getServerName());
		assertContains(" alice ", rig.cmd("listusers"));
	}

	@Test(timeout = 60000)
	public void s03AdminConsoleOverTcpAndOnStdinWithPassword() throws Exception {
		ServerRig rig = rig();
		rig.start(true, "set admin.password secret");
		rig.readUntil("Password: ");
		rig.send("wrong");
		assertContains("Authentication failed.", rig.readUntil("\u0000"));
		rig.connect();
		rig.readUntil("Password: ");
		rig.send("secret");
		assertContains("Welcome to prd.", rig.readUntil("> "));
		assertContains("prd version", rig.cmd("ver"));
		rig.send("shutdown");
		assertEquals(0, rig.stop());

		ServerRig onStdin = rig();
		onStdin.start(false, "set admin.password secret");
		onStdin.readUntil("Password: ");
		onStdin.send("secret");
		assertContains("Welcome to prd.", onStdin.readUntil("> "));
		assertContains("Unknown command. Try help.", onStdin.cmd("frobnicate"));
		// quit on stdin takes the server down
		onStdin.send("quit");
		assertEquals(0, onStdin.stop());
	}

	@Test(timeout = 60000)
	public void s04HelpStatusSetVersionDebug() throws Exception {
		ServerRig rig = rig();
		rig.start(true);
		rig.readUntil("> ");
		String help = rig.cmd("help");
		assertTrue(help, help.startsWith(Main.copyright + "Commands:"));
		assertContains("xfkill XFREF", help);
		String helpSet = rig.cmd("help se");
		assertContains("Sets the parameter NAME", helpSet);
		assertContains("List of valid NAMEs:", helpSet);
		assertContains("server.maxbanseconds", helpSet);
		assertContains("Disconnects the clients", rig.cmd("help kick"));

		assertContains("Not a number", rig.cmd("set server.maxdl many"));
		assertContains("cannot change", rig.cmd("set server.rootdir /"));
		assertContains("Cannot create", rig.cmd("set server.bogus 1"));
		assertContains("Set server.maxdl to 7.", rig.cmd("set server.maxdl 7"));
		assertEquals(7, rig.hls().getMaximumDownloads());
		assertContains("Currently connected       : 0", rig.cmd("status"));

		assertContains(Main.getVersionString(), rig.cmd("version"));
		assertContains("Debugging output enabled.", rig.cmd("debug"));
		assertContains("Debugging output disabled.", rig.cmd("debug"));
	}

	@Test(timeout = 60000)
	public void s05AccountsFromTheConsole() throws Exception {
		ServerRig rig = rig();
		rig.start(true);
		rig.readUntil("> ");
		assertContains("Created account 'bob'.", rig.cmd("adduser bob pw 0 Bob"));
		assertContains("already exists", rig.cmd("adduser bob other"));
		assertContains(" bob ", rig.cmd("listusers bob"));
		assertTrue(rig.read("accounts").startsWith("bob:Bob:0:"));
		ServerRig.Client c = rig.new Client();
		assertTrue(c.login("bob", "pw", "Bob") instanceof HLProtocol.Packet);

		assertContains("Deleted account 'bob'.", rig.cmd("deluser bob"));
		assertEquals("", rig.read("accounts"));
		assertTrue(rig.new Client().login("bob", "pw", "Bob") instanceof String);
		assertFalse(rig.read("prd.log").contains("changed, reloading"));
	}

	/**
	 * A console session that drops while adduser or deluser holds the accounts table leaves the
	 * table unlocked for the next session.
	 */
	@Test(timeout = 60000)
	public void s05DroppedConsoleUnlocksTheAccounts() throws Exception {
		ServerRig rig = rig();
		rig.start(true);
		rig.readUntil("> ");
		String[] commands = { "adduser bob pw", "deluser bob" };
		for (int i = 0; i < commands.length; i++) {
			int closed = rig.read("prd.log").split("Closing administrator console").length;
			rig.send(commands[i]);
			rig.socket.setSoLinger(true, 0);
			rig.socket.close();
			while (rig.read("prd.log").split("Closing administrator console").length == closed)
				Thread.sleep(100);
			rig.connect();
			rig.readUntil("> ");
			assertEquals(i == 0, rig.cmd("listusers").contains(" bob "));
		}
	}

	@Test(timeout = 60000)
	public void s06ClientsInfoMessageKickBan() throws Exception {
		ServerRig rig = rig();
		rig.start(true, "adduser guest guest", "adduser admin pw -1");
		rig.readUntil("> ");
		ServerRig.Client carl = rig.new Client();
		carl.login("guest", "guest", "Carl");
		int sock = sockOf(rig.cmd("clients"), "Carl");
		assertContains("Nick:      Carl", rig.cmd("info " + sock));
		rig.cmd("message hello all");
		assertEquals("hello all", carl.text(carl.expect(104), 101));

		rig.new Client().login("admin", "pw", "Root");
		int root = sockOf(rig.cmd("clients"), "Root");
		assertContains("Can't kick " + root, rig.cmd("kick " + root));
		assertContains("Kicked " + sock, rig.cmd("kick " + sock));
		assertTrue(carl.closed());

		ServerRig.Client dora = rig.new Client();
		dora.login("guest", "guest", "Dora");
		sock = sockOf(rig.cmd("clients"), "Dora");
		assertContains("Banned " + sock, rig.cmd("ban " + sock));
		assertTrue(dora.closed());
		assertTrue(rig.read("bantable").startsWith("127.0.0.1 "));
		assertTrue("banned address let in", rig.refused());
	}

	@Test(timeout = 60000)
	public void s07ListAndKillTransfers() throws Exception {
		ServerRig rig = rig();
		rig.write("files/file.txt", "0123456789");
		rig.start(true, "adduser admin pw -1");
		rig.readUntil("> ");
		ServerRig.Client c = rig.new Client();
		c.login("admin", "pw", "Ann");
		c.send(202, new HLProtocol.DataComponent[] { c.hlp.new FileComponent("file.txt") });
		HLProtocol.Packet reply = c.expect(0x10000);
		int ref = -1;
		while (reply.hasMoreComponents()) {
			HLProtocol.DataComponent f = reply.nextComponent();
			if (f.type == 107)
				ref = ToArrayConverters.byteArrayToInt(f.data);
		}
		String xfref = Integer.toHexString(ref);
		String list = rig.cmd("xflist");
		assertContains(xfref + " | down | ", list);
		assertContains("file.txt", list);
		assertContains("Killed file.txt.", rig.cmd("xfkill " + xfref));
		assertFalse(rig.cmd("xflist").contains("file.txt"));
	}

	@Test(timeout = 60000)
	public void s08QuitAndShutdown() throws Exception {
		ServerRig rig = rig();
		rig.start(true, "adduser guest guest");
		rig.readUntil("> ");
		rig.send("quit");
		rig.readUntil("\u0000");
		// quit over TCP ends the session only
		rig.connect();
		assertContains("Welcome to prd.", rig.readUntil("> "));
		ServerRig.Client c = rig.new Client();
		c.login("guest", "guest", "Gus");
		rig.send("shutdown going down");
		assertEquals("going down", c.text(c.expect(104), 101));
		assertTrue(c.closed());
		assertEquals(0, rig.stop());
	}

	@Test(timeout = 60000)
	public void s09DataFilesAreWrittenAndReadBack() throws Exception {
		ServerRig rig = rig();
		rig.start(true, "adduser guest guest");
		rig.readUntil("> ");
		rig.cmd("adduser erin pw -1 Erin");
		ServerRig.Client erin = rig.new Client();
		erin.login("erin", "pw", "Erin");
		erin.send(103, new HLProtocol.DataComponent[] { erin.field(101, "hello news".getBytes()) });
		erin.expect(0x10000);
		ServerRig.Client guest = rig.new Client();
		guest.login("guest", "guest", "Gus");
		rig.cmd("ban " + sockOf(rig.cmd("clients"), "Gus"));
		rig.send("shutdown");
		assertEquals(0, rig.stop());
		assertContains("erin:Erin:-1:", rig.read("accounts"));
		assertContains("hello news", rig.read("flatnews"));
		assertTrue(rig.read("bantable").startsWith("127.0.0.1 "));
		rig.write("agreement", "Be nice.\nThanks.\n");

		ServerRig again = new ServerRig(rig.home);
		rigs.addElement(again);
		again.start(true);
		again.readUntil("> ");
		assertContains(" erin ", again.cmd("listusers"));
		assertTrue("ban not read back", again.refused());
		// a ban lifted by hand
		again.write("bantable", "");
		ServerRig.Client g = again.new Client();
		HLProtocol.Packet agreement = (HLProtocol.Packet)g.login("guest", "guest", "Gus");
		assertEquals("Be nice.\rThanks.\r", g.text(agreement, 101));
		ServerRig.Client c = again.new Client();
		c.login("erin", "pw", "Erin");
		c.send(101, null);
		assertContains("hello news", c.text(c.expect(0x10000), 101));

		// an unreadable accounts file, reloaded at the next login, stops the running server
		again.write("accounts", "erin:Erin:many:\n");
		new File(again.root, "accounts").setLastModified(System.currentTimeMillis() + 5000);
		try {
			again.new Client().login("erin", "pw", "Erin");
		} catch (IOException e) {
		}
		assertTrue(c.closed());
		assertEquals(0, again.stop());
	}

	@Test(timeout = 60000)
	public void s10RegistersWithTheTracker() throws Exception {
		tracker = new Tracker(InetAddress.getByName("127.0.0.1"), 0, 5499);
		tracker.start();
		ServerRig rig = rig();
		rig.write("trackers", "127.0.0.1\n");
		rig.start(true, "set server.trackertablefile " + new File(rig.root, "trackers"));
		rig.readUntil("> ");
		rig.wakeMonitor();
		HLProtocol.ServerInfo found = null;
		for (int i = 0; i < 100 && found == null; i++) {
			HLProtocol.ServerInfo[] list = new HLTracker("127.0.0.1", tracker.getListPort()).getServerList();
			for (int j = 0; j < list.length; j++)
				if (list[j].port == rig.port)
					found = list[j];
			Thread.sleep(100);
		}
		assertTrue("not registered", found != null);
		assertEquals("VelreRix", found.name);
		assertEquals("VelreRix server.", found.desc);
		assertEquals("127.0.0.1", found.getAddress());
	}

	@Test(timeout = 60000)
	public void s11IdleFlagAndBanExpiry() throws Exception {
		ServerRig rig = rig();
		rig.start(true, "adduser guest guest", "set server.maxbanseconds 1");
		rig.readUntil("> ");
		ServerRig.Client c = rig.new Client();
		c.login("guest", "guest", "Ida");
		HLServerDispatcher d = rig.hls().getClients()[0];
		d.lastTransmissionTime -= 11 * 60 * 1000;
		rig.wakeMonitor();
		c.expect(301);
		String clients = rig.cmd("clients");
		assertContains("I     | Ida", clients);

		rig.cmd("ban " + sockOf(clients, "Ida"));
		assertTrue("banned address let in", rig.refused());
		Thread.sleep(2100);
		rig.new Client().close();
		assertContains("Expired ban for 127.0.0.1", rig.read("prd.log"));
		assertEquals("", rig.read("bantable"));
	}

	@Test(timeout = 60000)
	public void l01TrackerListAndRegistration() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		tracker = new Tracker(loopback, 0, 0);
		tracker.start();
		// more servers than fit in one list packet
		for (int i = 0; i < 120; i++)
			new HLTracker(loopback, tracker.getRegistrationPort(), null).sendServerInfo(6000 + i, "srv" + i, "desc", (short)i, null);
		HLProtocol.ServerInfo[] list = new HLProtocol.ServerInfo[0];
		for (int i = 0; i < 50 && list.length < 120; i++) {
			Thread.sleep(100);
			list = new HLTracker("127.0.0.1", tracker.getListPort()).getServerList();
		}
		assertEquals(120, list.length);
		for (int i = 0; i < list.length; i++) {
			if (list[i].port == 6007) {
				assertEquals("srv7", list[i].name);
				assertEquals("desc", list[i].desc);
				assertEquals(7, list[i].nusers);
				assertEquals("127.0.0.1", list[i].getAddress());
				return;
			}
		}
		fail("server 6007 not listed");
	}
}
