package velrerix.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import velrerix.hotline.HLProtocol;
import velrerix.utils.ToArrayConverters;

/**
 * STAND-IN, not part of the product: a small threaded-news server for trying the client's
 * threaded news, which the project's own server does not serve. It speaks the project's
 * HLProtocol, logs any client in (no accounts, no agreement), answers the user list, and keeps
 * bundles, categories and articles in memory for the threaded-news transactions the client sends
 * (370/371 lists, 400 article, 410 post, 411 delete article, 380 delete bundle or category,
 * 381/382 create bundle or category). Every other request is refused with an error reply.
 * Nothing is saved: the news is gone when the server stops.
 *
 * Start: java -cp CLASSPATH velrerix.stubs.NewsServer [port [server name]] (port 5500 by default).
 */
public class NewsServer extends Thread {

	/**
	 * A bundle (holding bundles and categories) or a category (holding articles).
	 */
	static class Node {
		String name;
		boolean category;
		Vector children = new Vector();
		Vector articles = new Vector();
		int nextId = 1;

		Node(String name, boolean category) {
			this.name = name;
			this.category = category;
		}

		Node child(String n) {
			for (int i = 0; i < children.size(); i++)
				if (((Node)children.elementAt(i)).name.equals(n))
					return (Node)children.elementAt(i);
			return null;
		}

		Article article(int id) {
			for (int i = 0; i < articles.size(); i++)
				if (((Article)articles.elementAt(i)).id == id)
					return (Article)articles.elementAt(i);
			return null;
		}
	}

	/**
	 * An article of a category; parent 0 starts a thread.
	 */
	static class Article {
		int id;
		int parent;
		String title;
		String poster;
		String flavor;
		byte[] text;
		Calendar date;
	}

	ServerSocket serverSocket;
	String serverName;
	HLProtocol hlp = new HLProtocol();
	/** The top level of the news; its children are the top bundles and categories. */
	Node root = new Node("", false);
	Vector sessions = new Vector();
	int nextSock = 1;

	/**
	 * Serves on the socket once started.
	 */
	public NewsServer(ServerSocket serverSocket, String serverName) {
		super("NewsServer");
		this.serverSocket = serverSocket;
		this.serverName = serverName;
	}

	/**
	 * Accepts clients until the socket is closed.
	 */
	public void run() {
		try {
			while (true) {
				final Socket s = serverSocket.accept();
				new Thread("NewsServer session") {
					public void run() {
						serve(s);
					}
				}.start();
			}
		} catch (IOException e) {
			// socket closed: stop
		}
	}

	/**
	 * Stops accepting and drops every client.
	 */
	public void close() throws IOException {
		serverSocket.close();
		synchronized (sessions) {
			for (int i = 0; i < sessions.size(); i++)
				((Session)sessions.elementAt(i)).socket.close();
		}
	}

	/**
	 * A connected client.
	 */
	class Session {
		Socket socket;
		DataOutputStream out;
		int sock;
		String nick = "";
		int icon;

		void send(HLProtocol.Packet p) throws IOException {
			p.write(out);
		}

		void reply(int trans, HLProtocol.DataComponent[] comps) throws IOException {
			HLProtocol.Packet p = hlp.new Packet(0x10000, trans, comps);
			p.header.cls = 1;
			send(p);
		}

		void error(int trans, String text) throws IOException {
			HLProtocol.Packet p = hlp.new Packet(0x10000, trans,
					new HLProtocol.DataComponent[] { hlp.new DataComponent((short)100, text.getBytes("ISO-8859-1")) });
			p.header.cls = 1;
			p.header.isError = 1;
			send(p);
		}
	}

	/**
	 * Runs one client: magic, then transactions until the connection ends.
	 */
	void serve(Socket s) {
		Session session = new Session();
		session.socket = s;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			session.out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			byte[] magic = new byte[HLProtocol.HTLC_MAGIC.length];
			in.readFully(magic);
			if (!new String(magic, 0, 4, "ISO-8859-1").equals("TRTP"))
				return;
			synchronized (session.out) {
				session.out.write(HLProtocol.HTLS_MAGIC);
				session.out.flush();
			}
			synchronized (sessions) {
				session.sock = nextSock++;
				sessions.addElement(session);
			}
			while (true) {
				HLProtocol.Packet p = hlp.new Packet(in);
				try {
					dispatch(session, p);
				} catch (IllegalArgumentException e) {
					session.error(p.header.trans, e.getMessage());
				}
			}
		} catch (IOException e) {
			// connection ended
		} finally {
			sessions.removeElement(session);
			try { s.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Answers one transaction.
	 */
	void dispatch(Session session, HLProtocol.Packet p) throws IOException {
		int trans = p.header.trans;
		Vector fields = new Vector();
		while (p.hasMoreComponents())
			fields.addElement(p.nextComponent());
		switch (p.header.id) {
			case 107: // login: any account, no agreement to accept
				session.nick = string(fields, 102, "");
				session.reply(trans, new HLProtocol.DataComponent[] {
					hlp.new DataComponent((short)160, ToArrayConverters.shortToByteArray((short)198)),
					hlp.new DataComponent((short)161, ToArrayConverters.shortToByteArray((short)0)),
					hlp.new DataComponent((short)162, serverName.getBytes("ISO-8859-1")) });
				session.send(hlp.new Packet(109, 0, new HLProtocol.DataComponent[] {
					hlp.new DataComponent((short)154, ToArrayConverters.shortToByteArray((short)1)) }));
				break;
			case 121: // user info after login
				session.nick = string(fields, 102, session.nick);
				if (field(fields, 104) != null)
					session.icon = ToArrayConverters.byteArrayToInt(field(fields, 104));
				session.send(hlp.new Packet(354, 0, new HLProtocol.DataComponent[] {
					hlp.new DataComponent((short)110, ToArrayConverters.swapByteArray(ToArrayConverters.longToByteArray(-1L))) }));
				session.reply(trans, null);
				break;
			case 300: {
				Vector users = new Vector();
				synchronized (sessions) {
					for (int i = 0; i < sessions.size(); i++) {
						Session u = (Session)sessions.elementAt(i);
						users.addElement(hlp.new UserListComponent((short)u.sock, (short)u.icon, (short)0, u.nick));
					}
				}
				HLProtocol.DataComponent[] comps = new HLProtocol.DataComponent[users.size()];
				users.copyInto(comps);
				session.reply(trans, comps);
				break;
			}
			case 370:
				session.reply(trans, listContainer(path(fields)));
				break;
			case 371:
				session.reply(trans, new HLProtocol.DataComponent[] { listArticles(path(fields)) });
				break;
			case 400:
				session.reply(trans, getArticle(path(fields), number(fields, 326)));
				break;
			case 410:
				postArticle(path(fields), number(fields, 326), string(fields, 328, ""),
						session.nick, string(fields, 327, "text/plain"), field(fields, 333));
				session.reply(trans, null);
				break;
			case 411:
				deleteArticle(path(fields), number(fields, 326), number(fields, 337) == 1);
				session.reply(trans, null);
				break;
			case 380:
				deleteContainer(path(fields));
				session.reply(trans, null);
				break;
			case 381:
				createContainer(path(fields), string(fields, 201, ""), false);
				session.reply(trans, null);
				break;
			case 382:
				createContainer(path(fields), string(fields, 322, ""), true);
				session.reply(trans, null);
				break;
			default:
				session.error(trans, "This server does not support your request.");
				break;
		}
	}

	/**
	 * Returns the data of the first field with that id, or null.
	 */
	static byte[] field(Vector fields, int id) {
		for (int i = 0; i < fields.size(); i++) {
			HLProtocol.DataComponent dc = (HLProtocol.DataComponent)fields.elementAt(i);
			if (dc.type == id)
				return dc.data;
		}
		return null;
	}

	static String string(Vector fields, int id, String def) throws IOException {
		byte[] b = field(fields, id);
		return b == null ? def : new String(b, "ISO-8859-1");
	}

	static int number(Vector fields, int id) {
		byte[] b = field(fields, id);
		return b == null ? 0 : ToArrayConverters.byteArrayToInt(b);
	}

	/**
	 * Reads the news path of field 325 (u16 count, then u16 0, u8 length, name per level).
	 */
	static String[] path(Vector fields) throws IOException {
		byte[] b = field(fields, 325);
		if (b == null || b.length < 2)
			return new String[0];
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(b));
		String[] levels = new String[d.readUnsignedShort()];
		for (int i = 0; i < levels.length; i++) {
			d.skipBytes(2);
			byte[] n = new byte[d.readUnsignedByte()];
			d.readFully(n);
			levels[i] = new String(n, "ISO-8859-1");
		}
		return levels;
	}

	/**
	 * Finds the node at the path; the empty path is the top level.
	 */
	Node resolve(String[] path) {
		Node n = root;
		for (int i = 0; i < path.length; i++) {
			n = n.child(path[i]);
			if (n == null)
				throw new IllegalArgumentException("There is no news item named \"" + path[i] + "\".");
		}
		return n;
	}

	/**
	 * The entries of a bundle (or the top level) as 323 fields.
	 */
	synchronized HLProtocol.DataComponent[] listContainer(String[] path) throws IOException {
		Node n = resolve(path);
		if (n.category)
			throw new IllegalArgumentException("\"" + n.name + "\" is a category.");
		HLProtocol.DataComponent[] comps = new HLProtocol.DataComponent[n.children.size()];
		for (int i = 0; i < comps.length; i++) {
			Node c = (Node)n.children.elementAt(i);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bytes);
			d.writeShort(c.category ? 3 : 2);
			d.writeShort(c.category ? c.articles.size() : c.children.size());
			if (c.category)
				d.write(new byte[24]); // guid, add and delete serial numbers
			writeString8(d, c.name);
			comps[i] = hlp.new DataComponent((short)323, bytes.toByteArray());
		}
		return comps;
	}

	/**
	 * The articles of a category as one 321 field, every parent before its replies.
	 */
	synchronized HLProtocol.DataComponent listArticles(String[] path) throws IOException {
		Node n = category(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeInt(0);
		d.writeInt(n.articles.size());
		writeString8(d, n.name);
		writeString8(d, "");
		for (int i = 0; i < n.articles.size(); i++) {
			Article a = (Article)n.articles.elementAt(i);
			d.writeInt(a.id);
			writeDate(d, a.date);
			d.writeInt(a.parent);
			d.writeInt(0);
			d.writeShort(1);
			writeString8(d, a.title);
			writeString8(d, a.poster);
			writeString8(d, a.flavor);
			d.writeShort(Math.min(a.text.length, 0xFFFF));
		}
		return hlp.new DataComponent((short)321, bytes.toByteArray());
	}

	/**
	 * An article as its text field (the client reads the other details from the thread list).
	 */
	synchronized HLProtocol.DataComponent[] getArticle(String[] path, int id) {
		return new HLProtocol.DataComponent[] { hlp.new DataComponent((short)333, article(category(path), id).text) };
	}

	/**
	 * Adds an article to a category; parent 0 starts a thread.
	 */
	public synchronized void postArticle(String[] path, int parent, String title, String poster, String flavor, byte[] text) {
		Node n = category(path);
		if (parent != 0)
			article(n, parent);
		Article a = new Article();
		a.id = n.nextId++;
		a.parent = parent;
		a.title = title;
		a.poster = poster;
		a.flavor = flavor;
		a.text = text == null ? new byte[0] : text;
		a.date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		n.articles.addElement(a);
	}

	/**
	 * Deletes an article with its replies, or alone (its replies then answer its parent).
	 */
	synchronized void deleteArticle(String[] path, int id, boolean withReplies) {
		Node n = category(path);
		Article a = article(n, id);
		n.articles.removeElement(a);
		for (int i = 0; i < n.articles.size(); i++) {
			Article r = (Article)n.articles.elementAt(i);
			if (r.parent == id) {
				if (withReplies) {
					deleteArticle(path, r.id, true);
					i = -1;
				} else {
					r.parent = a.parent;
				}
			}
		}
	}

	/**
	 * Deletes a bundle or category with everything in it.
	 */
	synchronized void deleteContainer(String[] path) {
		if (path.length == 0)
			throw new IllegalArgumentException("Nothing to delete.");
		Node n = resolve(path);
		String[] parent = new String[path.length - 1];
		System.arraycopy(path, 0, parent, 0, parent.length);
		resolve(parent).children.removeElement(n);
	}

	/**
	 * Adds a bundle or category inside a bundle (or at the top level).
	 */
	public synchronized void createContainer(String[] path, String name, boolean category) {
		Node n = resolve(path);
		if (n.category)
			throw new IllegalArgumentException("\"" + n.name + "\" is a category.");
		if (name.equals("") || n.child(name) != null)
			throw new IllegalArgumentException("Cannot create \"" + name + "\".");
		n.children.addElement(new Node(name, category));
	}

	Node category(String[] path) {
		Node n = resolve(path);
		if (!n.category)
			throw new IllegalArgumentException("\"" + n.name + "\" is not a category.");
		return n;
	}

	static Article article(Node n, int id) {
		Article a = n.article(id);
		if (a == null)
			throw new IllegalArgumentException("There is no article " + id + ".");
		return a;
	}

	static void writeString8(DataOutputStream d, String s) throws IOException {
		byte[] b = s.getBytes("ISO-8859-1");
		int len = Math.min(b.length, 255);
		d.writeByte(len);
		d.write(b, 0, len);
	}

	/**
	 * Writes a date as year, milliseconds and seconds since January 1st of that year (GMT).
	 */
	static void writeDate(DataOutputStream d, Calendar date) throws IOException {
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		start.clear();
		start.set(date.get(Calendar.YEAR), Calendar.JANUARY, 1);
		long delta = date.getTimeInMillis() - start.getTimeInMillis();
		d.writeShort(date.get(Calendar.YEAR));
		d.writeShort((int)(delta % 1000));
		d.writeInt((int)(delta / 1000));
	}

	/**
	 * Starts the stand-in: [port [server name]].
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5500;
		String name = args.length > 1 ? args[1] : "News stand-in";
		NewsServer server = new NewsServer(new ServerSocket(port), name);
		System.out.println("Threaded news stand-in listening on port " + port);
		server.start();
	}
}
