/*
 * Runs HLClient against an HLServer on a free loopback port. The agreement is fixed, and the
 * administrator password is the one the tests log in with. Events turns listener callbacks into
 * prefixed strings in a queue, so the test thread can wait for chat, message and user-change
 * events in order. TestMeter lets a transfer test block until the transfer stops and then check
 * for an error. The transfers start from partial files on one side and expect the full content at
 * the end.
 */
package velrerix.hotline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import velrerix.macfiles.MacFile;
import velrerix.server.ServerRig;
import velrerix.utils.Meter;
import velrerix.utils.MeterSource;

/**
 * HLClient against the project's HLServer on loopback: login with the
 * agreement, chat, a private message, and a download and an upload that both
 * resume a partial file.
 */
public class HLClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HLServer hls;
	File home;
	int port;

	@Before
	public void startServer() throws Exception {
		// Each test takes its own port and home folder, so tests do not share files.
		port = ServerRig.freePorts();
		home = tmp.newFolder("home");
		hls = new HLServer();
		hls.setAddress(InetAddress.getLoopbackAddress());
		hls.setPort(port);
		hls.setHomeDirectory(home);
		hls.setAdministratorPassword("secret");
		// A fixed agreement text, so the login goes through the agreement step with known content.
		hls.setAgreement(new HLServerAgreement(hls) {
			public String get() {
				return "Be nice.";
			}
		});
		// listen() runs on its own thread; the loop below polls until the server reports it is
		// running, so no connection is attempted too early.
		new Thread() {
			public void run() {
				try {
					hls.listen();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		while (!hls.isServerRunning()) {
			Thread.sleep(20);
		}
	}

	@After
	public void stopServer() {
		hls.shutdown(null);
	}

	@Test(timeout = 30000)
	public void loginChatMessageAndResumedTransfers() throws Exception {
		Events ea = new Events();
		Events eb = new Events();
		HLClient a = login(ea, "Ann", "secret");
		HLClient b = login(eb, "Bob", "secret");
		// The version number the server reports is compared as it stands.
		assertEquals(198, a.getServerVersion());

		String join = ea.next("change ");
		// Skips user-change events until Bob's appears; "change 3 Bob" gives socket 3 from the
		// second field.
		while (!join.endsWith(" Bob")) {
			join = ea.next("change ");
		}
		int bobSock = Integer.parseInt(join.split(" ")[1]);

		a.sendChat("hello all");
		// eb.next skips events of other kinds until a chat event arrives.
		assertTrue(eb.next("chat ").endsWith("hello all"));

		a.sendPrivateMessage(bobSock, "psst");
		assertTrue(eb.next("message ").endsWith(" Ann psst"));

		// download: the local partial file holds the first 40000 bytes
		byte[] content = new byte[100000];
		// Fixed seed, so the 100 000 bytes are the same on every run.
		new Random(1).nextBytes(content);
		Files.write(new File(home, "down.bin").toPath(), content);
		File partial = new File(tmp.getRoot(), "down.bin.hpf");
		// The local partial file holds the first 40 000 bytes; the download must resume after them
		// and end with all 100 000 bytes.
		Files.write(partial.toPath(), Arrays.copyOf(content, 40000));
		TestMeter dm = new TestMeter();
		a.waitFor(a.requestFileDownload("down.bin", MacFile.createMacFile("Split", partial, 3), dm, false));
		// await returns false if the meter has not stopped within 5 seconds.
		assertTrue(dm.stopped.await(5, TimeUnit.SECONDS));
		assertNull(dm.error);
		assertArrayEquals(content, Files.readAllBytes(partial.toPath()));

		// upload: the server holds the first 30000 bytes as "up.bin.hpf"
		File local = new File(tmp.getRoot(), "up.bin");
		Files.write(local.toPath(), content);
		// The server side holds a 30 000-byte partial file under the ".hpf" name, so the upload
		// resumes from it.
		Files.write(new File(home, "up.bin.hpf").toPath(), Arrays.copyOf(content, 30000));
		TestMeter um = new TestMeter();
		a.requestFileUpload(MacFile.createMacFile("Split", local, 1), "", um, true);
		assertTrue(um.stopped.await(5, TimeUnit.SECONDS));
		assertNull(um.error);
		File uploaded = new File(home, "up.bin");
		// The client's meter can stop before the server has the whole file, so the test polls
		// until it reaches full length.
		while (uploaded.length() < content.length) {
			Thread.sleep(50);
		}
		assertArrayEquals(content, Files.readAllBytes(uploaded.toPath()));

		a.close();
		b.close();
	}

	@Test(timeout = 10000)
	public void emptyFileUploadIsCompleted() throws Exception {
		HLClient a = login(new Events(), "Ann", "secret");
		File local = tmp.newFile("empty.bin");
		TestMeter um = new TestMeter();
		// A zero-byte upload must still stop the meter without error and create the file on the
		// server.
		a.requestFileUpload(MacFile.createMacFile("Split", local, 1), "", um, false);
		assertTrue(um.stopped.await(5, TimeUnit.SECONDS));
		assertNull(um.error);
		while (!new File(home, "empty.bin").exists()) {
			Thread.sleep(50);
		}
		a.close();
	}

	HLClient login(Events e, String nick, String password) throws Exception {
		// The listener is added before connect, so no early event is missed.
		HLClient c = new HLClient(null);
		c.addHLClientListener(e);
		c.connect("127.0.0.1", port);
		// Logs in as "admin" with the password given; "secret" matches the administrator password
		// the server was set up with.
		c.login(nick, 128, "admin", password);
		return c;
	}

	/**
	 * Records the listener calls the test waits for.
	 */
	static class Events extends HLClientAdapter {
		/**
		 * Unbounded queue, so listener callbacks on the client's thread never block, while the
		 * test thread takes events in order.
		 */
		BlockingQueue queue = new LinkedBlockingQueue();

		public void handleChat(String msg) {
			queue.add("chat " + msg);
		}

		public void handleMessage(int sock, String nick, String msg) {
			queue.add("message " + sock + " " + nick + " " + msg);
		}

		public void handleUserChange(int sock, String nick, int icon, int stats) {
			queue.add("change " + sock + " " + nick);
		}

		String next(String prefix) throws InterruptedException {
			while (true) {
				// Each poll waits up to 5 seconds. An event with another prefix is dropped and the
				// wait starts again, so a dropped event cannot be read later.
				String s = (String)queue.poll(5, TimeUnit.SECONDS);
				if (s == null) {
					fail("no '" + prefix + "' event");
				}
				if (s.startsWith(prefix)) {
					return s;
				}
			}
		}
	}

	static class TestMeter implements Meter {
		/**
		 * Counted down once by either stop method, so await returns on success or failure alike.
		 */
		CountDownLatch stopped = new CountDownLatch(1);
		/**
		 * Set only by stopMeterWithError; it stays null when the transfer ends normally.
		 */
		Throwable error;
		MeterSource source;

		public void startMeter(MeterSource ms, int id, String title, long maximum) {
			source = ms;
		}

		public void progressMeter(int id, long increment) {
		}

		public void stopMeter(int id) {
			stopped.countDown();
		}

		public void stopMeterWithError(int id, Throwable t) {
			error = t;
			stopped.countDown();
		}

		public MeterSource getMeterSource() {
			return source;
		}
	}
}
