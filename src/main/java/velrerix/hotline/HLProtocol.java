package velrerix.hotline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The Hotline wire protocol shared by the client and the server: the magic
 * constants, transactions (<code>Packet</code>) with their fields
 * (<code>DataComponent</code> and its typed subclasses), the file transfer
 * headers and the tracker records.
 * <p>
 * All nested classes are inner classes: strings inside typed components are
 * encoded and decoded with this protocol object's encoding, so they are built
 * as <code>hlp.new X(...)</code>.
 */
public class HLProtocol {

	/** Magic a client sends after connecting: "TRTPHOTL", version 1, sub-version 2. */
	public static final byte[] HTLC_MAGIC = { 'T', 'R', 'T', 'P', 'H', 'O', 'T', 'L', 0, 1, 0, 2 };

	/** Magic a server answers with: "TRTP" and a zero error code. */
	public static final byte[] HTLS_MAGIC = { 'T', 'R', 'T', 'P', 0, 0, 0, 0 };

	/** Magic exchanged with a tracker: "HTRK", version 1. */
	public static final byte[] HTRK_MAGIC = { 'H', 'T', 'R', 'K', 0, 1 };

	/** Encoding of the strings inside typed components. */
	String encoding = "ISO-8859-1";

	/**
	 * Creates a protocol object with the default encoding (ISO-8859-1).
	 */
	public HLProtocol() {
	}

	/**
	 * Creates a protocol object with the given encoding; null keeps the default.
	 */
	public HLProtocol(String encoding) {
		setEncoding(encoding);
	}

	/**
	 * Sets the encoding of component strings; null keeps the current one.
	 */
	public void setEncoding(String enc) {
		if (enc != null) {
			encoding = enc;
		}
	}

	/**
	 * Returns a new array holding the bitwise complement of every byte
	 * (the obfuscation of login and password fields).
	 */
	public static byte[] invert(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = (byte) ~b[i];
		}
		return r;
	}

	/** Decodes bytes with the protocol encoding. */
	String decode(byte[] b, int off, int len) {
		try {
			return new String(b, off, len, encoding);
		}
		catch (UnsupportedEncodingException e) {
			return new String(b, off, len);
		}
	}

	/** Encodes a string (null is empty) with the protocol encoding. */
	byte[] encode(String s) {
		if (s == null) {
			return new byte[0];
		}
		try {
			return s.getBytes(encoding);
		}
		catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	/** Reads a four character type or creator code byte for byte. */
	static String readCode(DataInputStream in) throws IOException {
		byte[] b = new byte[4];
		in.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	/** Writes a type or creator code as exactly four bytes, padded with spaces. */
	static void writeCode(DataOutputStream out, String code) throws IOException {
		byte[] b = { ' ', ' ', ' ', ' ' };
		if (code != null) {
			byte[] c = code.getBytes("ISO-8859-1");
			System.arraycopy(c, 0, b, 0, Math.min(4, c.length));
		}
		out.write(b);
	}

	/** Reads a string preceded by a one byte length. */
	String readString8(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedByte()];
		in.readFully(b);
		return decode(b, 0, b.length);
	}

	/** Reads a string preceded by a two byte length. */
	String readString16(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return decode(b, 0, b.length);
	}

	/**
	 * Reads an 8 byte date: year, milliseconds, seconds since January 1st of that year.
	 */
	static Calendar readDate(DataInputStream in) throws IOException {
		int year = in.readUnsignedShort();
		int millis = in.readUnsignedShort();
		long seconds = in.readInt() & 0xFFFFFFFFL;
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, Calendar.JANUARY, 1, 0, 0, 0);
		c.setTimeInMillis(c.getTimeInMillis() + seconds * 1000L + millis);
		return c;
	}

	/**
	 * Writes a date in the 8 byte form of <code>readDate</code>; null writes zeros.
	 */
	static void writeDate(DataOutputStream out, Calendar date) throws IOException {
		if (date == null) {
			out.writeLong(0);
			return;
		}
		Calendar start = (Calendar) date.clone();
		start.clear();
		start.set(date.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
		long delta = date.getTimeInMillis() - start.getTimeInMillis();
		out.writeShort(date.get(Calendar.YEAR));
		out.writeShort((int) (delta % 1000));
		out.writeInt((int) (delta / 1000));
	}

	/**
	 * Makes the component for a field read from the wire: the typed subclass
	 * for the field ids that have one, a plain DataComponent otherwise.
	 */
	DataComponent createComponent(short type, byte[] data) {
		switch (type) {
			case 200:
				return new FileListComponent(data);
			case 201:
				return new FileComponent(data);
			case 202:
			case 212:
				return new PathComponent(type, data);
			case 203:
				return new ResumeTransferComponent(data);
			case 208:
			case 209:
				return new DateComponent(type, data);
			case 300:
				return new UserListComponent(data);
			case 321:
				return new NewsThreadListComponent(data);
			case 323:
				return new NewsBundleListComponent(data);
			case 333:
				return new NewsArticleComponent(data);
			default:
				return new DataComponent(type, data);
		}
	}

	/**
	 * The 20 byte transaction header plus the field count.
	 */
	public class PacketHeader {
		/** Transaction type; 0x10000 for every reply. */
		public int id;
		/** Transaction id, echoed by the reply. */
		public int trans;
		/** Error code; 1 when a reply reports an error. */
		public int isError;
		/** 1 for a reply, 0 for a request. */
		public int cls;
		/** Number of fields. */
		public int hc;
		/** Total data size and the size of this part. */
		public int len, len2;

		public String toString() {
			return "PacketHeader[id=" + id + ", trans=" + trans + ", isError=" + isError
				+ ", cls=" + cls + ", hc=" + hc + ", len=" + len + "]";
		}
	}

	/**
	 * One transaction: header and fields.
	 */
	public class Packet {
		public PacketHeader header = new PacketHeader();
		DataComponent[] components;
		int cursor = 0;

		/**
		 * Builds a transaction; null entries of <code>comps</code> (or a null array) are left out.
		 */
		public Packet(int id, int trans, DataComponent[] comps) {
			header.id = id;
			header.trans = trans;
			Vector v = new Vector();
			if (comps != null) {
				for (int i = 0; i < comps.length; i++) {
					if (comps[i] != null) {
						v.addElement(comps[i]);
					}
				}
			}
			components = new DataComponent[v.size()];
			v.copyInto(components);
			header.hc = components.length;
			header.len = header.len2 = dataSize();
		}

		/**
		 * Reads one whole transaction (blocking); EOFException when the stream ends.
		 */
		public Packet(DataInputStream in) throws IOException {
			int raw = in.readInt();
			header.cls = (raw >>> 16) & 0xFF;
			header.id = header.cls != 0 ? 0x10000 : raw & 0xFFFF;
			header.trans = in.readInt();
			header.isError = in.readInt();
			header.len = in.readInt();
			header.len2 = in.readInt();
			byte[] buf = new byte[header.len2];
			in.readFully(buf);
			Vector v = new Vector();
			if (buf.length >= 2) {
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(buf));
				int count = d.readUnsignedShort();
				try {
					for (int i = 0; i < count; i++) {
						short type = d.readShort();
						byte[] data = new byte[d.readUnsignedShort()];
						d.readFully(data);
						v.addElement(createComponent(type, data));
					}
				}
				catch (IOException e) {
					// fields cut short by the sender: keep those read whole
				}
			}
			components = new DataComponent[v.size()];
			v.copyInto(components);
			header.hc = components.length;
		}

		/** Size of the data part: field count plus every field with its 4 byte head. */
		int dataSize() {
			int size = 2;
			for (int i = 0; i < components.length; i++) {
				size += 4 + Math.min(components[i].data.length, 0xFFFF);
			}
			return size;
		}

		/** True while fields remain for <code>nextComponent</code>. */
		public boolean hasMoreComponents() {
			return cursor < components.length;
		}

		/** Returns the next field, typed by its id. */
		public DataComponent nextComponent() {
			return components[cursor++];
		}

		/**
		 * Writes the transaction from the current header values in one piece and flushes.
		 */
		public void write(DataOutputStream out) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bytes);
			int size = dataSize();
			d.writeInt((header.id & 0xFFFF) | ((header.cls != 0 || (header.id >>> 16) != 0) ? 0x10000 : 0));
			d.writeInt(header.trans);
			d.writeInt(header.isError);
			d.writeInt(size);
			d.writeInt(size);
			d.writeShort(components.length);
			for (int i = 0; i < components.length; i++) {
				int len = Math.min(components[i].data.length, 0xFFFF);
				d.writeShort(components[i].type);
				d.writeShort(len);
				d.write(components[i].data, 0, len);
			}
			synchronized (out) {
				bytes.writeTo(out);
				out.flush();
			}
		}

		public String toString() {
			StringBuffer s = new StringBuffer("Packet[" + header);
			for (int i = 0; i < components.length; i++) {
				s.append(", ").append(components[i]);
			}
			return s.append("]").toString();
		}
	}

	/**
	 * A field: type and raw data. Typed subclasses keep the raw bytes in <code>data</code> too.
	 */
	public class DataComponent {
		public short type;
		public byte[] data;

		/** Builds a field; null data is empty. */
		public DataComponent(short type, byte[] data) {
			this.type = type;
			this.data = data == null ? new byte[0] : data;
		}

		/** For subclasses that compute their data. */
		protected DataComponent() {
		}

		public String toString() {
			return "DataComponent[type=" + type + ", len=" + data.length + "]";
		}
	}

	/**
	 * Field 300: a user record (socket, icon, status bits, nick).
	 */
	public class UserListComponent extends DataComponent {
		public short sock, icon, clr;
		public String nick;

		public UserListComponent(short sock, short icon, short clr, String nick) {
			type = 300;
			this.sock = sock;
			this.icon = icon;
			this.clr = clr;
			this.nick = nick;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(bytes);
				byte[] n = encode(nick);
				d.writeShort(sock);
				d.writeShort(icon);
				d.writeShort(clr);
				d.writeShort(n.length);
				d.write(n);
				data = bytes.toByteArray();
			}
			catch (IOException e) {
				data = new byte[0];
			}
		}

		UserListComponent(byte[] data) {
			super((short) 300, data);
			try {
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
				sock = d.readShort();
				icon = d.readShort();
				clr = d.readShort();
				nick = readString16(d);
			}
			catch (IOException e) {
				// short record: keep what was read
			}
		}

		public String toString() {
			return "UserListComponent[sock=" + sock + ", icon=" + icon + ", clr=" + clr + ", nick=" + nick + "]";
		}
	}

	/**
	 * Field 200: one entry of a directory listing.
	 */
	public class FileListComponent extends DataComponent {
		public String fileName, fileType, fileCreator;
		/** Size in bytes; for folders the number of items. */
		public long fileSize;

		public FileListComponent(String fileName, String fileType, String fileCreator, long fileSize) {
			type = 200;
			this.fileName = fileName;
			this.fileType = fileType;
			this.fileCreator = fileCreator;
			this.fileSize = fileSize;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(bytes);
				byte[] n = encode(fileName);
				writeCode(d, fileType);
				writeCode(d, fileCreator);
				d.writeInt((int) fileSize);
				d.writeInt(0);
				d.writeShort(0);
				d.writeShort(n.length);
				d.write(n);
				data = bytes.toByteArray();
			}
			catch (IOException e) {
				data = new byte[0];
			}
		}

		FileListComponent(byte[] data) {
			super((short) 200, data);
			try {
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
				fileType = readCode(d);
				fileCreator = readCode(d);
				fileSize = d.readInt() & 0xFFFFFFFFL;
				d.skipBytes(6);
				fileName = readString16(d);
			}
			catch (IOException e) {
				// short record: keep what was read
			}
		}
	}

	/**
	 * Field 201: a file name.
	 */
	public class FileComponent extends DataComponent {
		public String file;

		public FileComponent(String file) {
			super((short) 201, encode(file));
			this.file = file;
		}

		FileComponent(byte[] data) {
			super((short) 201, data);
			file = decode(this.data, 0, this.data.length);
		}
	}

	/**
	 * Fields 202 and 212 (and the news path 325): a folder path. As a string the
	 * levels are joined with ':' after a leading ':' (":A:B"); no levels give "".
	 */
	public class PathComponent extends DataComponent {
		public String path;

		/**
		 * Builds a path field from a ':'-separated path; empty levels are dropped.
		 */
		public PathComponent(short type, String path) {
			this.type = type;
			StringTokenizer st = new StringTokenizer(path == null ? "" : path, ":");
			StringBuffer p = new StringBuffer();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(bytes);
				d.writeShort(st.countTokens());
				while (st.hasMoreTokens()) {
					String level = st.nextToken();
					byte[] n = encode(level);
					d.writeShort(0);
					d.writeByte(Math.min(n.length, 255));
					d.write(n, 0, Math.min(n.length, 255));
					p.append(':').append(level);
				}
				data = bytes.toByteArray();
			}
			catch (IOException e) {
				data = new byte[0];
			}
			this.path = p.toString();
		}

		PathComponent(short type, byte[] data) {
			super(type, data);
			StringBuffer p = new StringBuffer();
			try {
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
				int count = d.readUnsignedShort();
				for (int i = 0; i < count; i++) {
					d.skipBytes(2);
					p.append(':').append(readString8(d));
				}
			}
			catch (IOException e) {
				// short path: keep the levels read
			}
			path = p.toString();
		}
	}

	/**
	 * Field 203: the fork sizes a transfer resumes from ("DATA" and "MACR" to Long).
	 */
	public class ResumeTransferComponent extends DataComponent {
		public Hashtable chunks = new Hashtable();

		/**
		 * Resumes from the start of both forks.
		 */
		public ResumeTransferComponent() {
			this(0L, 0L);
		}

		public ResumeTransferComponent(long dataSize, long rsrcSize) {
			type = 203;
			chunks.put("DATA", new Long(dataSize));
			chunks.put("MACR", new Long(rsrcSize));
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(bytes);
				d.writeBytes("RFLT");
				d.writeShort(1);
				d.write(new byte[34]);
				d.writeShort(2);
				d.writeBytes("DATA");
				d.writeInt((int) dataSize);
				d.writeLong(0);
				d.writeBytes("MACR");
				d.writeInt((int) rsrcSize);
				d.writeLong(0);
				data = bytes.toByteArray();
			}
			catch (IOException e) {
				data = new byte[0];
			}
		}

		ResumeTransferComponent(byte[] data) {
			super((short) 203, data);
			chunks.put("DATA", new Long(0));
			chunks.put("MACR", new Long(0));
			try {
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
				d.skipBytes(40);
				int count = d.readUnsignedShort();
				for (int i = 0; i < count; i++) {
					String fork = readCode(d);
					chunks.put(fork, new Long(d.readInt() & 0xFFFFFFFFL));
					d.skipBytes(8);
				}
			}
			catch (IOException e) {
				// short record: keep what was read
			}
		}
	}

	/**
	 * Fields 208 (created) and 209 (modified): a date.
	 */
	public class DateComponent extends DataComponent {
		public Calendar date;

		public DateComponent(short type, Calendar date) {
			this.type = type;
			this.date = date;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				writeDate(new DataOutputStream(bytes), date);
				data = bytes.toByteArray();
			}
			catch (IOException e) {
				data = new byte[0];
			}
		}

		DateComponent(short type, byte[] data) {
			super(type, data);
			try {
				date = readDate(new DataInputStream(new ByteArrayInputStream(data)));
			}
			catch (IOException e) {
				date = Calendar.getInstance();
			}
		}
	}

	/**
	 * Field 323: an entry of a news bundle or category list.
	 */
	public class NewsBundleListComponent extends DataComponent {
		/** 2 for a bundle, 3 for a category. */
		public int componentType;
		/** Number of entries inside. */
		public int bundleSize;
		public String bundleTitle;

		NewsBundleListComponent(byte[] data) {
			super((short) 323, data);
			try {
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
				componentType = d.readUnsignedShort();
				bundleSize = d.readUnsignedShort();
				if (componentType == 3) {
					d.skipBytes(24);
				}
				bundleTitle = readString8(d);
			}
			catch (IOException e) {
				// short record: keep what was read
			}
		}
	}

	/**
	 * Field 321: the article list of a news category, as parallel arrays.
	 */
	public class NewsThreadListComponent extends DataComponent {
		public int numberOfArticles;
		public int[] articleIndexes, repliesFor, yearfour, sizeOfBytes;
		/** Seconds since January 1st of the year in <code>yearfour</code>. */
		public long[] secondsOfDays;
		public String[] titles, posters;

		NewsThreadListComponent(byte[] data) {
			super((short) 321, data);
			try {
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
				d.skipBytes(4);
				int count = d.readInt();
				readString8(d);
				readString8(d);
				articleIndexes = new int[count];
				repliesFor = new int[count];
				yearfour = new int[count];
				sizeOfBytes = new int[count];
				secondsOfDays = new long[count];
				titles = new String[count];
				posters = new String[count];
				for (int i = 0; i < count; i++) {
					articleIndexes[i] = d.readInt();
					yearfour[i] = d.readUnsignedShort();
					d.skipBytes(2);
					secondsOfDays[i] = d.readInt() & 0xFFFFFFFFL;
					repliesFor[i] = d.readInt();
					d.skipBytes(4);
					int flavors = d.readUnsignedShort();
					titles[i] = readString8(d);
					posters[i] = readString8(d);
					for (int f = 0; f < flavors; f++) {
						readString8(d);
						sizeOfBytes[i] += d.readUnsignedShort();
					}
					numberOfArticles = i + 1;
				}
			}
			catch (IOException e) {
				// short list: numberOfArticles counts the articles read whole
			}
		}
	}

	/**
	 * Field 333: the text of a news article.
	 */
	public class NewsArticleComponent extends DataComponent {
		public String article;

		NewsArticleComponent(byte[] data) {
			super((short) 333, data);
			article = decode(this.data, 0, this.data.length);
		}
	}

	/**
	 * An account: login, nick, crypted password, privileges and home folder (may be null).
	 */
	public class AccountInfo {
		public String login, nick, password, homeDirectory;
		public long privileges;

		public AccountInfo(String login, String nick, String password, long privileges, String homeDirectory) {
			this.login = login;
			this.nick = nick;
			this.password = password;
			this.privileges = privileges;
			this.homeDirectory = homeDirectory;
		}
	}

	/**
	 * The information about a file (reply to a file info request).
	 */
	public class FileInfo {
		public String icon, type, creator, name, comment;
		public long size;
		public Calendar created, modified;

		public FileInfo() {
		}
	}

	/**
	 * The 16 byte header opening a connection to the transfer port:
	 * "HTXF", reference number, total length, reserved.
	 */
	public class FileTransferHeader {
		public int ref;
		public long len;

		public FileTransferHeader(int ref, long len) {
			this.ref = ref;
			this.len = len;
		}

		public FileTransferHeader(DataInputStream in) throws IOException {
			in.readInt();
			ref = in.readInt();
			len = in.readInt() & 0xFFFFFFFFL;
			in.readInt();
		}

		/**
		 * Writes the header and flushes.
		 */
		public void write(DataOutputStream out) throws IOException {
			out.writeBytes("HTXF");
			out.writeInt(ref);
			out.writeInt((int) len);
			out.writeInt(0);
			out.flush();
		}

		public String toString() {
			return "FileTransferHeader[ref=" + ref + ", len=" + len + "]";
		}
	}

	/**
	 * The flattened file object sent ahead of the forks of a transfer: the
	 * "FILP" header with the fork count, and the "INFO" fork with type,
	 * creator, flags, dates, name and comment. <code>data</code> holds exactly
	 * the bytes written or read; the DATA and MACR fork headers are not part of it.
	 * A built one announces 2 forks (INFO and DATA): the uploading client sends
	 * no MACR fork header when the resource fork is empty.
	 */
	public class FileTransferInfo {
		public String fileName, fileType, fileCreator, fileComment;
		public Calendar creationDate, modificationDate;
		public int finderFlags;
		/** Number of forks following the FILP header (2 = INFO + DATA, 3 = also MACR). */
		public int numberOfBlocks;
		public byte[] data;

		public FileTransferInfo(String name, String type, String creator, String comment,
			Calendar created, Calendar modified, int finderFlags) {
			fileName = name;
			fileType = type;
			fileCreator = creator;
			fileComment = comment;
			creationDate = created;
			modificationDate = modified;
			this.finderFlags = finderFlags;
			numberOfBlocks = 2;
			try {
				data = flatten();
			}
			catch (IOException e) {
				data = new byte[0];
			}
		}

		/** Builds the bytes of the FILP header and the INFO fork. */
		byte[] flatten() throws IOException {
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(info);
			byte[] n = encode(fileName);
			byte[] c = encode(fileComment);
			d.writeBytes("AMAC");
			writeCode(d, fileType);
			writeCode(d, fileCreator);
			d.writeInt(finderFlags);
			d.writeInt(0);
			d.write(new byte[32]);
			writeDate(d, creationDate);
			writeDate(d, modificationDate);
			d.writeShort(0);
			d.writeShort(n.length);
			d.write(n);
			d.writeShort(c.length);
			d.write(c);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			d = new DataOutputStream(bytes);
			d.writeBytes("FILP");
			d.writeShort(1);
			d.write(new byte[16]);
			d.writeShort(numberOfBlocks);
			d.writeBytes("INFO");
			d.writeInt(0);
			d.writeInt(0);
			d.writeInt(info.size());
			info.writeTo(d);
			return bytes.toByteArray();
		}

		public FileTransferInfo(DataInputStream in) throws IOException {
			byte[] head = new byte[40];
			in.readFully(head);
			DataInputStream h = new DataInputStream(new ByteArrayInputStream(head));
			h.skipBytes(22);
			numberOfBlocks = h.readUnsignedShort();
			h.skipBytes(12);
			byte[] info = new byte[h.readInt()];
			in.readFully(info);
			data = new byte[head.length + info.length];
			System.arraycopy(head, 0, data, 0, head.length);
			System.arraycopy(info, 0, data, head.length, info.length);

			DataInputStream d = new DataInputStream(new ByteArrayInputStream(info));
			try {
				d.skipBytes(4);
				fileType = readCode(d);
				fileCreator = readCode(d);
				finderFlags = d.readInt();
				d.skipBytes(36);
				creationDate = readDate(d);
				modificationDate = readDate(d);
				d.skipBytes(2);
				fileName = readString16(d);
				fileComment = readString16(d);
			}
			catch (IOException e) {
				// no comment (or a shorter info fork): keep what was read
			}
		}

		public void write(DataOutputStream out) throws IOException {
			out.write(data);
		}

		public String toString() {
			return "FileTransferInfo[name=" + fileName + ", type=" + fileType + ", creator=" + fileCreator
				+ ", forks=" + numberOfBlocks + ", len=" + data.length + "]";
		}
	}

	/**
	 * A server record of a tracker's list.
	 */
	public class ServerInfo {
		byte[] address = new byte[4];
		public int port;
		public short nusers;
		public String name, desc;

		public ServerInfo(DataInputStream in) throws IOException {
			in.readFully(address);
			port = in.readUnsignedShort();
			nusers = in.readShort();
			in.readShort();
			name = readString8(in);
			desc = readString8(in);
		}

		/**
		 * Returns the address as a dotted quad.
		 */
		public String getAddress() {
			return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
		}
	}

	/**
	 * The header of a tracker's list packet: type, data length, total number
	 * of servers and number of records in this packet.
	 */
	public class TrackerPacketHeader {
		public int type, len;
		public int nservers, pack;

		public TrackerPacketHeader(DataInputStream in) throws IOException {
			type = in.readUnsignedShort();
			len = in.readUnsignedShort();
			nservers = in.readUnsignedShort();
			pack = in.readUnsignedShort();
		}
	}
}
