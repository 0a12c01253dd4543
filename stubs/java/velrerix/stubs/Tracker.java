package velrerix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stand-in Hotline tracker for runs and tests (the real trackers are servers
 * outside this project). It accepts the UDP registrations that
 * HLTracker.sendServerInfo sends and serves the servers registered with it,
 * over TCP, in the list layout that HLTracker.getServerList reads. A server
 * that has not registered again for five minutes is dropped. Passwords are
 * not checked.
 * <p>
 * Usage: <code>java velrerix.stubs.Tracker [ADDRESS [TCPPORT [UDPPORT]]]</code>
 * (defaults 127.0.0.1, 5498 and 5499; servers always register on port 5499).
 */
public class Tracker {

	static final byte[] HTRK_MAGIC = { 'H', 'T', 'R', 'K', 0, 1 };
	static final long EXPIRY = 5 * 60 * 1000;
	static final int RECORDS_PER_PACKET = 100;

	ServerSocket listSocket;
	DatagramSocket registrationSocket;
	/**
	 * Registered servers, keyed by "address:port"; each value is { record bytes, Long time }.
	 */
	Hashtable servers = new Hashtable();

	public Tracker(InetAddress address, int tcpPort, int udpPort) throws IOException {
		listSocket = new ServerSocket(tcpPort, 50, address);
		registrationSocket = new DatagramSocket(udpPort, address);
	}

	public static void main(String[] args) throws IOException {
		InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
		int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 5498;
		int udpPort = args.length > 2 ? Integer.parseInt(args[2]) : 5499;
		Tracker t = new Tracker(address, tcpPort, udpPort);
		System.out.println("Tracker on " + address + ", list port " + t.getListPort() + ", registration port " + udpPort + ".");
		t.start();
	}

	public int getListPort() {
		return listSocket.getLocalPort();
	}

	public int getRegistrationPort() {
		return registrationSocket.getLocalPort();
	}

	/**
	 * Starts the registration and the list threads; they end when the tracker is closed.
	 */
	public void start() {
		Thread registrations = new Thread("Tracker registrations") {
			public void run() {
				byte[] buffer = new byte[1024];
				while (!registrationSocket.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buffer, buffer.length);
						registrationSocket.receive(p);
						register(p);
					} catch (IOException e) {
					}
				}
			}
		};
		Thread lists = new Thread("Tracker lists") {
			public void run() {
				while (!listSocket.isClosed()) {
					Socket s = null;
					try {
						s = listSocket.accept();
						s.setSoTimeout(10000);
						serveList(s);
					} catch (IOException e) {
					} finally {
						try {
							if (s != null)
								s.close();
						} catch (IOException e) {
						}
					}
				}
			}
		};
		registrations.start();
		lists.start();
	}

	public void close() {
		registrationSocket.close();
		try {
			listSocket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Reads one registration: u16 1, u16 port, u16 users, u16 0, u32 id, then name,
	 * description and password, each with a one-byte length.
	 */
	void register(DatagramPacket p) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(p.getData(), p.getOffset(), p.getLength()));
		if (in.readUnsignedShort() != 1)
			return;
		int port = in.readUnsignedShort();
		int users = in.readUnsignedShort();
		in.readUnsignedShort();
		in.readInt();
		byte[] name = new byte[in.readUnsignedByte()];
		in.readFully(name);
		byte[] desc = new byte[in.readUnsignedByte()];
		in.readFully(desc);

		// list record: ip[4], u16 port, u16 users, u16 0, name and description with a byte length
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.write(p.getAddress().getAddress(), 0, 4);
		out.writeShort(port);
		out.writeShort(users);
		out.writeShort(0);
		out.writeByte(name.length);
		out.write(name);
		out.writeByte(desc.length);
		out.write(desc);
		servers.put(p.getAddress().getHostAddress() + ":" + port,
			new Object[] { bos.toByteArray(), new Long(System.currentTimeMillis()) });
	}

	/**
	 * Echoes the magic, then sends the servers in packets of at most RECORDS_PER_PACKET, each
	 * after a header: u16 1, u16 data size, u16 total servers, u16 servers in this packet.
	 */
	void serveList(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] magic = new byte[HTRK_MAGIC.length];
		in.readFully(magic);
		for (int i = 0; i < magic.length; i++)
			if (magic[i] != HTRK_MAGIC[i])
				return;

		long now = System.currentTimeMillis();
		java.util.Vector records = new java.util.Vector();
		for (Enumeration en = servers.keys(); en.hasMoreElements(); ) {
			Object key = en.nextElement();
			Object[] entry = (Object[])servers.get(key);
			if (now - ((Long)entry[1]).longValue() > EXPIRY)
				servers.remove(key);
			else
				records.addElement(entry[0]);
		}

		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.write(HTRK_MAGIC);
		int n = records.size();
		for (int first = 0; first == 0 || first < n; first += RECORDS_PER_PACKET) {
			int pack = Math.min(RECORDS_PER_PACKET, n - first);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int i = first; i < first + pack; i++)
				data.write((byte[])records.elementAt(i));
			out.writeShort(1);
			out.writeShort(data.size() + 4);
			out.writeShort(n);
			out.writeShort(pack);
			data.writeTo(out);
		}
		out.flush();
	}
}
