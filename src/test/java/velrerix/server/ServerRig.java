package velrerix.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import velrerix.hotline.HLProtocol;
import velrerix.hotline.HLServer;
import velrerix.utils.ToArrayConverters;

/**
 * Test helper: starts the console server as Main does, in a data folder of its own (user.home),
 * on free loopback ports, talks to its administrator console (on stdin or over TCP), and logs
 * Hotline clients in.
 */
public class ServerRig {

	final File home;
	final File root;
	int port;
	int status = -1;
	Thread main;
	InputStream in;
	OutputStream out;
	Socket socket;

	private String oldHome;
	private InputStream oldIn;
	private PrintStream oldOut;

	ServerRig(File home) {
		this.home = home;
		this.root = new File(home, ".velrerix");
	}

	/**
	 * Writes a file under the data folder.
	 */
	void write(String name, String text) throws IOException {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(text.getBytes("ISO-8859-1"));
		fos.close();
	}

	String read(String name) throws IOException {
		File f = new File(root, name);
		return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1") : "";
	}

	/**
	 * Starts the server. With tcp the init file points the console at PORT + 2, and the
	 * session is that connection; otherwise the console runs on stdin/stdout, replaced by pipes.
	 * initLines null leaves the data folder untouched (no init file).
	 */
	void start(boolean tcp, String... initLines) throws Exception {
		if (initLines != null) {
			StringBuffer conf = new StringBuffer(tcp ? "set admin.console 127.0.0.1\n" : "");
			for (int i = 0; i < initLines.length; i++)
				conf.append(initLines[i]).append('\n');
			write("prd.conf", conf.toString());
		}
		port = freePorts();
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		if (!tcp) {
			oldIn = System.in;
			oldOut = System.out;
			PipedInputStream stdin = new PipedInputStream(1 << 16);
			out = new PipedOutputStream(stdin);
			PipedInputStream stdout = new PipedInputStream(1 << 20);
			System.setOut(new PrintStream(new PipedOutputStream(stdout), true));
			System.setIn(stdin);
			in = stdout;
		}
		main = new Thread("prd main") {
			public void run() {
				status = Main.run(new String[] { "" + port, "127.0.0.1" });
			}
		};
		main.start();
		if (tcp)
			connect();
	}

	/**
	 * Opens a TCP console session, retrying while the console is not yet listening.
	 */
	void connect() throws Exception {
		for (int i = 0; ; i++) {
			try {
				Socket s = new Socket("127.0.0.1", port + 2);
				s.setSoTimeout(15000);
				socket = s;
				in = s.getInputStream();
				out = s.getOutputStream();
				return;
			} catch (IOException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Reads the session until its text ends with end, or until the end of input.
	 */
	String readUntil(String end) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int b = in.read(); b != -1; b = in.read()) {
			sb.append((char)b);
			if (sb.toString().endsWith(end))
				break;
		}
		return sb.toString();
	}

	void send(String line) throws IOException {
		out.write((line + "\n").getBytes());
		out.flush();
	}

	/**
	 * Runs a console command and returns its output, up to the next prompt.
	 */
	String cmd(String line) throws IOException {
		send(line);
		return readUntil("> ");
	}

	/**
	 * Waits for Main to return and restores what start replaced; returns the exit status.
	 */
	int stop() throws Exception {
		main.join(30000);
		System.setProperty("user.home", oldHome);
		if (oldOut != null) {
			System.setIn(oldIn);
			System.setOut(oldOut);
			oldOut = null;
		}
		return main.isAlive() ? -1 : status;
	}

	/**
	 * The running server, as the console holds it.
	 */
	HLServer hls() {
		return Main.console.hls;
	}

	/**
	 * True when the server turns a new client away (a banned address).
	 */
	boolean refused() {
		try {
			new Client().close();
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Starts the server monitor's next pass now instead of within a minute.
	 */
	void wakeMonitor() throws Exception {
		java.lang.reflect.Field f = HLServer.class.getDeclaredField("hsm");
		f.setAccessible(true);
		Object monitor = f.get(hls());
		synchronized (monitor) {
			monitor.notify();
		}
	}

	/**
	 * Returns a port p with p + 1 and p + 2 free as well.
	 */
	public static int freePorts() throws IOException {
		while (true) {
			ServerSocket s = new ServerSocket(0);
			int p = s.getLocalPort();
			s.close();
			try {
				new ServerSocket(p + 1).close();
				new ServerSocket(p + 2).close();
				if (p + 2 < 65536)
					return p;
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A Hotline client talking HLProtocol packets.
	 */
	class Client {
		HLProtocol hlp = new HLProtocol();
		Socket socket;
		DataInputStream input;
		DataOutputStream output;
		int trans = 1;

		/**
		 * Connects and does the magic handshake.
		 */
		Client() throws IOException {
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(10000);
			input = new DataInputStream(socket.getInputStream());
			output = new DataOutputStream(socket.getOutputStream());
			output.write(HLProtocol.HTLC_MAGIC);
			output.flush();
			input.readFully(new byte[HLProtocol.HTLS_MAGIC.length]);
		}

		void send(int id, HLProtocol.DataComponent[] comps) throws IOException {
			hlp.new Packet(id, trans++, comps).write(output);
			output.flush();
		}

		HLProtocol.DataComponent field(int type, byte[] data) {
			return hlp.new DataComponent((short)type, data);
		}

		/**
		 * Logs in (107) and, unless refused, agrees (121). Returns the error text or the
		 * agreement packet (109).
		 */
		Object login(String login, String password, String nick) throws IOException {
			send(107, new HLProtocol.DataComponent[] {
				field(105, HLProtocol.invert(login.getBytes())),
				field(106, HLProtocol.invert(password.getBytes())),
				field(102, nick.getBytes()),
				field(104, ToArrayConverters.shortToByteArray((short)128)),
				field(160, ToArrayConverters.shortToByteArray((short)190)) });
			HLProtocol.Packet reply = expect(0x10000);
			if (reply.header.isError == 1)
				return text(reply, 100);
			HLProtocol.Packet agreement = expect(109);
			send(121, new HLProtocol.DataComponent[] {
				field(102, nick.getBytes()),
				field(104, ToArrayConverters.shortToByteArray((short)128)) });
			expect(0x10000);
			return agreement;
		}

		/**
		 * Reads packets until one with the given id arrives.
		 */
		HLProtocol.Packet expect(int id) throws IOException {
			while (true) {
				HLProtocol.Packet p = hlp.new Packet(input);
				if (p.header.id == id)
					return p;
			}
		}

		/**
		 * Returns the text of a field, or null.
		 */
		String text(HLProtocol.Packet p, int type) {
			while (p.hasMoreComponents()) {
				HLProtocol.DataComponent c = p.nextComponent();
				if (c.type == type)
					return new String(c.data);
			}
			return null;
		}

		/**
		 * True when the server has closed the connection.
		 */
		boolean closed() {
			try {
				while (true)
					hlp.new Packet(input);
			} catch (IOException e) {
				return !(e instanceof java.net.SocketTimeoutException);
			}
		}

		void close() throws IOException {
			socket.close();
		}
	}
}
