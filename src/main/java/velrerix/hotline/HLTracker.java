package velrerix.hotline;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a client implementation for a HL tracker.
 * <p>
 *
 * Returns an array of <code>ServerInfo</code>, defined in <code>HLProtocol</code>
 */
public class HLTracker {

	InetAddress host;
	int port;	
	/**
	 * Used when no encoding is given; setEncoding(null) keeps the current one.
	 */
	String encoding = "ISO-8859-1"; // default

	//--------------------------------

	public HLTracker(String server) throws IOException {
		// These constructors default to port 5498 for the list query.
		this(InetAddress.getByName(server), 5498, null);
	}

	public HLTracker(InetAddress host) throws IOException {
		this(host, 5498, null);
	}

	public HLTracker(String server, int port) throws IOException {
	    this(InetAddress.getByName(server), port, null);
	}

	public HLTracker(InetAddress h, int p, String e) throws IOException {
		host = h;
		port = p;
		setEncoding(e);
	}

	public HLTracker(String address, int port, String encoding) throws IOException {
		this(InetAddress.getByName(address), port, encoding);
	}

	public void setEncoding(String e) {
		if(e!=null) // keep previous or default
			encoding = e;
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * getServerList: returns an array of HLProtocol.Serverinfo of the
	 * servers connected to the tracker.
	 */
	public HLProtocol.ServerInfo[] getServerList() throws IOException {
		// The tracker must echo the six magic bytes. Server records then follow, split over
		// packets that each have a header.
		HLProtocol hlp = new HLProtocol(encoding);
		Socket socket = new Socket(host, port);
		try {
		socket.setTcpNoDelay(true);
		DataOutputStream output =
			new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		DataInputStream input = new DataInputStream(socket.getInputStream());
		
		// trigger tracker magic handshake
		output.write(HLProtocol.HTRK_MAGIC);
		output.flush();
		
		// wait for answer
		byte[] magic = new byte[6];
		input.readFully(magic, 0, 6);
		
		// check
		for(int m=0; m<6; m++)
			if(magic[m] != HLProtocol.HTRK_MAGIC[m])
				throw new IOException("Bad magic, probably not a tracker.");

		HLProtocol.TrackerPacketHeader th = hlp.new TrackerPacketHeader(input);
		// nservers is the total across all packets; pack is the count in the current packet.
		int nservers = th.nservers;
		if (nservers < 0)
			throw new IOException("Bad server count from tracker.");
		List serverList = new ArrayList();
		int pack = th.pack;
		int i = 0;
		// total is a running sum of pack sizes. For example, packs of 100 and 50 give a total of
		// 150, and reading stops once i reaches nservers.
		long total = pack;
		
		while (i < nservers) {
			// A non-positive pack would never advance i, so it is rejected to avoid looping
			// forever.
			if (pack <= 0)
				throw new IOException("Bad packet size from tracker.");

			// read the packet
			while ((i<total)&&(i<nservers)) {
				serverList.add(hlp.new ServerInfo(input));
				i++;
			}
			
			// get another packet
			if (i < nservers) {
				th=hlp.new TrackerPacketHeader(input);
				pack = th.pack;
				total+=pack;
			}
		}
		
		return (HLProtocol.ServerInfo[]) serverList.toArray(new HLProtocol.ServerInfo[serverList.size()]);
		} finally {
			socket.close();
		}
	}	

	/**
	 * Used by HLServer to send it's info to the tracker once in a while.<br>
	 * A null password means that no authentication is needed.<br>
	 * The other values are truncated to 255 characters.
	 */
	public void sendServerInfo(int serverPort, String name, String description, short nusers, String password) throws IOException {
		if(name==null || description==null) throw new IllegalArgumentException("null argument");

		// Truncation counts characters, but each length prefix is one byte. With a single-byte
		// encoding, 255 characters fit exactly.
		if(name.length()>255) name = name.substring(0,255);
		if(description.length()>255) description = description.substring(0,255);
		if(password != null && password.length()>255)
			password = password.substring(0,255);

		ByteArrayOutputStream bos = new ByteArrayOutputStream(500);
		DataOutputStream output = new DataOutputStream(bos);
		
		// INFORMATION REPORT 
		output.writeShort(1); 
		
		// Only the low 16 bits are sent; port 5500 goes out as 0x157C.
		output.writeShort((char)serverPort);
		output.writeShort(nusers);
		output.writeShort(0); // placeholder
		
		output.writeInt(-270250752); 
		
		byte[] nameBytes = name.getBytes(encoding);
		byte[] descBytes = description.getBytes(encoding);
		
		output.writeByte(nameBytes.length);
		output.write(nameBytes);
		
		output.writeByte(descBytes.length);
		output.write(descBytes);
		
		if(password!=null) {
			byte[] passBytes = password.getBytes(encoding);
			output.writeByte(passBytes.length);
			output.write(passBytes);
		}
		else {
			// A null password goes out as a zero-length field.
			output.writeByte(0);
		}
		byte[] data = bos.toByteArray();
		// Sent as one UDP datagram with no reply read. Returning normally only means it was sent.
		DatagramSocket ds = new DatagramSocket();
		ds.send( new DatagramPacket(data, data.length, host, port));
		ds.close();
	}

	public InetAddress getInetAddress() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
