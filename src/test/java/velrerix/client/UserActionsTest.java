/*
 * Drives the running client the way a user would, against a fresh server on loopback, so that each
 * user action is checked end to end. Each test opens connections with connect(), which records
 * them so tearDown can close them. The tests then find windows by title prefix and button text and
 * click buttons through the event queue. They wait with bounded polls for what the other
 * connection or the server shows. The static helpers read and drive Swing components from the test
 * thread and are also used by NewsTest. Text set or events posted on components go through the
 * event thread.
 */
package velrerix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.codec.digest.Crypt;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import velrerix.crypto.UnixCrypt;
import velrerix.hotline.HLServer;
import velrerix.hotline.UserChange;

/**
 * Issue 6 in the running client: two or three connections of the program to the project's server
 * on loopback, driven through the windows and toolbars a user clicks.
 */
public class UserActionsTest {

	/**
	 * A fresh root per test, so each server gets its own home folder and nothing carries over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HLServer hls;
	/**
	 * Every connection a test opens, in order; tearDown closes them all, including one opened
	 * without connect().
	 */
	Vector connections = new Vector();

	@BeforeClass
	public static void client() throws Exception {
		// The client starts once per class; only the server is rebuilt before each test.
		ClientTestSupport.startClient();
	}

	@Before
	public void server() throws Exception {
		// Every test gets a new server, so accounts added or deleted by one test are gone in the
		// next.
		hls = ClientTestSupport.startServer(tmp.newFolder("server"), null);
	}

	/**
	 * Connections are closed before the server is shut down, and leftover windows are disposed so
	 * the next test's window searches do not find stale dialogs.
	 */
	@After
	public void tearDown() throws Exception {
		for (int i = 0; i < connections.size(); i++) {
			// Final copy so the anonymous Runnable can capture it; close() runs on the event
			// thread because it touches Swing state.
			final ConnectionInterface ci = (ConnectionInterface)connections.elementAt(i);
			ClientTestSupport.onEdt(new Runnable() {
				public void run() {
					ci.close();
				}
			});
		}
		disposeWindows();
		hls.shutdown(null);
	}

	// --- helpers shared with NewsTest ---------------------------------------------------------

	/**
	 * Disposes every window but the main windows.
	 */
	static void disposeWindows() throws Exception {
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
				Window[] ws = Window.getWindows();
				for (int i = 0; i < ws.length; i++) {
					// A window is kept only if it is the frame of some Shell; every other showing
					// window (dialogs, message windows) is disposed.
					boolean shell = false;
					for (java.util.Iterator it = Main.getShells(); it.hasNext();)
						shell |= ((Shell)it.next()).f == ws[i];
					if (!shell && ws[i].isShowing())
						ws[i].dispose();
				}
			}
		});
	}

	ConnectionInterface connect(String login, String pw, String nick) throws Exception {
		// Records the connection before returning, so it is closed in tearDown even if the test
		// fails later.
		ConnectionInterface ci = ClientTestSupport.connect(hls.getPort(), login, pw, nick);
		connections.addElement(ci);
		return ci;
	}

	/**
	 * The showing windows whose title starts with the prefix.
	 */
	static Vector windows(String titlePrefix) {
		// Only showing windows count, and windows with no title are skipped, so a disposed dialog
		// that stays in Window.getWindows() is never returned.
		Vector v = new Vector();
		Window[] ws = Window.getWindows();
		for (int i = 0; i < ws.length; i++) {
			String t = ClientTestSupport.title(ws[i]);
			if (ws[i].isShowing() && t != null && t.startsWith(titlePrefix))
				v.addElement(ws[i]);
		}
		return v;
	}

	/**
	 * Waits for a showing window with that title prefix holding a button with that text.
	 */
	static Window window(final String titlePrefix, final String buttonText) throws Exception {
		// One-element array because the anonymous Callable cannot assign a local; if several
		// windows match, the last one in Window.getWindows() order wins.
		final Window[] w = new Window[1];
		// Polls for up to 10 000 ms; a null buttonText accepts any window with a matching title.
		ClientTestSupport.waitFor(titlePrefix, 10000, new Callable<Boolean>() {
			public Boolean call() {
				Vector v = windows(titlePrefix);
				for (int i = 0; i < v.size(); i++)
					if (buttonText == null || ClientTestSupport.findButton((Container)v.elementAt(i), buttonText) != null)
						w[0] = (Window)v.elementAt(i);
				return w[0] != null;
			}
		});
		return w[0];
	}

	static void waitGone(final Window w) throws Exception {
		// Used after a click that should close a window, so the next lookup cannot find the same
		// window again.
		ClientTestSupport.waitFor("closing of " + ClientTestSupport.title(w), 10000, new Callable<Boolean>() {
			public Boolean call() {
				return !w.isShowing();
			}
		});
	}

	/**
	 * Clicks the button later on the event thread (a modal dialog it opens does not block).
	 */
	static void click(Container c, String text) {
		// Finds the button by its text anywhere in the container; click asserts it was found.
		click(ClientTestSupport.findButton(c, text));
	}

	/**
	 * Depth-first search of the component tree that returns the first button whose action command
	 * matches, or null. The button test comes before the Container test because AbstractButton is
	 * itself a Container.
	 */
	static AbstractButton command(Container c, String actionCommand) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof AbstractButton && actionCommand.equals(((AbstractButton)cs[i]).getActionCommand()))
				return (AbstractButton)cs[i];
			if (cs[i] instanceof Container) {
				AbstractButton b = command((Container)cs[i], actionCommand);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	static void setText(final JTextComponent t, final String text) throws Exception {
		// Runs on the event thread because Swing text components must be changed there.
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
				t.setText(text);
			}
		});
	}

	/**
	 * The message text of a JOptionPane dialog.
	 */
	static String optionMessage(Window w) {
		JOptionPane p = (JOptionPane)ClientTestSupport.find(w, JOptionPane.class, null);
		// Returns null when the window holds no JOptionPane; String.valueOf turns a non-string
		// message into its text.
		return p == null ? null : String.valueOf(p.getMessage());
	}

	/**
	 * Waits until the connection's user list shows that nick, and returns the user.
	 */
	static User user(final ConnectionInterface ci, final String nick) throws Exception {
		final User[] u = new User[1];
		ClientTestSupport.waitFor("user " + nick, 10000, new Callable<Boolean>() {
			public Boolean call() {
				// Reads the connection's live list model on each poll; if two users share the
				// nick, the last one wins.
				UserListModel m = ci.tripUsers.model;
				for (int i = 0; i < m.getSize(); i++)
					if (nick.equals(((User)m.getElementAt(i)).nick))
						u[0] = (User)m.getElementAt(i);
				return u[0] != null;
			}
		});
		return u[0];
	}

	/**
	 * Selects the user in the connection's list and clicks the users toolbar button that sends
	 * the command.
	 */
	static void userAction(final ConnectionInterface ci, String nick, String actionCommand) throws Exception {
		// First waits until the nick is listed, so the selection below has a user to select.
		final User u = user(ci, nick);
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
				ci.tripUsers.list.setSelectedValue(u, true);
			}
		});
		// The selection is queued on the event thread before the click is posted with invokeLater,
		// so the toolbar sees the selected user.
		click(command(ci.tripUsers.getComponent(), actionCommand));
	}

	/**
	 * Clicks the button later on the event thread.
	 */
	static void click(final AbstractButton b) {
		assertNotNull(b);
		// invokeLater returns at once, so a modal dialog opened by the click does not hold up the
		// test thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/**
	 * Waits for an error dialog (they show one at a time), closes it and returns its text.
	 */
	static String nextError() throws Exception {
		Window w = window(ClientTestSupport.text("error"), null);
		// Line breaks become spaces so callers can search the text with indexOf or contains across
		// lines.
		String text = optionMessage(w).replace('\n', ' ');
		click(w, ClientTestSupport.text("ok"));
		// Waiting for the dialog to close keeps the next nextError() from returning the same
		// dialog twice.
		waitGone(w);
		return text;
	}

	// --- jobs ---------------------------------------------------------------------------------

	/**
	 * C08: a private message is sent, received and replied to; an empty one is not sent.
	 */
	@Test(timeout = 60000)
	public void privateMessage() throws Exception {
		ConnectionInterface alice = connect("admin", "pw", "Alice");
		connect("guest", "", "Bob");
		userAction(alice, "Bob", "ActivateMessage");

		Window send = window("Message to Bob", "Send");
		click(send, "Send");
		// Gives an empty send time to act; the two asserts then check that it did nothing.
		Thread.sleep(500);
		assertTrue("an empty message keeps its window", send.isShowing());
		assertTrue("an empty message is not sent", windows("Message from Alice").isEmpty());
		// Two lines, so the reply's quoting can be checked line by line.
		setText((JTextComponent)ClientTestSupport.find(send, JTextArea.class, null), "Hello Bob\nsecond line");
		click(send, "Send");
		waitGone(send);

		Window received = window("Message from Alice", "Reply");
		assertEquals("Hello Bob\nsecond line", ((JTextArea)ClientTestSupport.find(received, JTextArea.class, null)).getText());
		click(received, "Reply");
		waitGone(received);

		Window reply = window("Message to Alice", "Send");
		JTextArea text = (JTextArea)ClientTestSupport.find(reply, JTextArea.class, null);
		// The reply quotes each received line with "> " and ends with a newline: "Hello
		// Bob\nsecond line" becomes "> Hello Bob\n> second line\n".
		assertEquals("> Hello Bob\n> second line\n", text.getText());
		setText(text, text.getText() + "Hi Alice");
		click(reply, "Send");

		// Bob's reply reaches Alice's connection as a "Message from Bob" window with the quoted
		// text plus the appended line.
		Window back = window("Message from Bob", "Reply");
		assertEquals("> Hello Bob\n> second line\nHi Alice", ((JTextArea)ClientTestSupport.find(back, JTextArea.class, null)).getText());
	}

	/**
	 * C09: the administrator's broadcast from the users toolbar is shown on every client.
	 */
	@Test(timeout = 60000)
	public void broadcast() throws Exception {
		ConnectionInterface alice = connect("admin", "pw", "Alice");
		connect("guest", "", "Bob");
		// Waits until Alice sees Bob logged in, so the broadcast is sent while both connections
		// are on the server.
		user(alice, "Bob");
		click(command(alice.tripUsers.getComponent(), "ActivateBroadcast"));

		final String title = ClientTestSupport.text("adminMessage");
		Window compose = window(title, "Send");
		setText((JTextComponent)ClientTestSupport.find(compose, JTextArea.class, null), "Server restarts soon");
		click(compose, "Send");
		waitGone(compose);

		// Counts windows with the broadcast title that hold a JOptionPane whose text area shows
		// the message; two means one per connection. The compose window has already closed, so it
		// is not counted.
		ClientTestSupport.waitFor("broadcast on both connections", 10000, new Callable<Boolean>() {
			public Boolean call() {
				Vector v = windows(title);
				int shown = 0;
				for (int i = 0; i < v.size(); i++) {
					JTextArea t = (JTextArea)ClientTestSupport.find((Window)v.elementAt(i), JTextArea.class, null);
					if (ClientTestSupport.find((Window)v.elementAt(i), JOptionPane.class, null) != null && t != null
							&& t.getText().equals("Server restarts soon"))
						shown++;
				}
				return shown == 2;
			}
		});
	}

	/**
	 * C11: user info shows the server's text; reload fetches it again, and auto refresh starts
	 * its own fetch.
	 */
	@Test(timeout = 60000)
	public void userInfoWithRefresh() throws Exception {
		ConnectionInterface alice = connect("admin", "pw", "Alice");
		ConnectionInterface bob = connect("guest", "", "Bob");
		userAction(alice, "Bob", "ActivateInfo");

		String title = ClientTestSupport.text("userInfo");
		// No button is required, since the info window is only found by its title.
		final Window w = window(title, null);
		final JTextArea text = (JTextArea)ClientTestSupport.find(w, JTextArea.class, null);
		// The text area is reused; each later wait checks the same component for new text.
		ClientTestSupport.waitFor("info of Bob", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return text.getText().indexOf("Bob") >= 0;
			}
		});

		// Renames Bob through the protocol client directly, not through the UI, then waits until
		// Alice's list shows the new nick before reloading.
		UserChange.request(bob.rlm.getHLC(), "Robert", 0);
		user(alice, "Robert");
		click(command(w, "ActivateReload"));
		ClientTestSupport.waitFor("reloaded info", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return text.getText().indexOf("Robert") >= 0;
			}
		});

		UserChange.request(bob.rlm.getHLC(), "Rob", 0);
		user(alice, "Rob");
		// The window's first checkbox is taken as the auto refresh box; the assert on its action
		// command confirms it.
		JCheckBox auto = (JCheckBox)ClientTestSupport.find(w, JCheckBox.class, null);
		assertEquals("ActivateAutoRefresh", auto.getActionCommand());
		click(auto);
		ClientTestSupport.waitFor("auto refresh", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// "Rob" alone would already match the earlier "Robert", so the nick must end a
				// line or the text.
				return text.getText().indexOf("Rob\n") >= 0 || text.getText().endsWith("Rob");
			}
		});
	}

	/**
	 * C12: a private chat is created and accepted (chat and subject reach both), a declined
	 * invitation is told in the room, and a third member who joins sees everyone in it.
	 */
	@Test(timeout = 60000)
	public void privateChat() throws Exception {
		ConnectionInterface alice = connect("admin", "pw", "Alice");
		ConnectionInterface bob = connect("guest", "", "Bob");
		ConnectionInterface carol = connect("guest", "", "Carol");
		// Waits until Carol is listed for Alice, so she can be picked in the invitation later.
		user(alice, "Carol");
		userAction(alice, "Bob", "ActivatePrivChat");

		String title = ClientTestSupport.text("privateChat");
		// Bob's invitation window has the privateChat title and a Yes button; accepting it joins
		// him to the room.
		click(window(title, "Yes"), "Yes");
		final PrivChatInterface a = room(alice);
		final PrivChatInterface b = room(bob);
		ClientTestSupport.waitFor("members", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// Two members on each side means both rooms saw the join before chat is sent.
				return a.users.size() == 2 && b.users.size() == 2;
			}
		});

		setText(a.input, "hello room");
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
				// postActionEvent acts like pressing Enter in the field, which sends the line; the
				// subject below is set the same way.
				a.input.postActionEvent();
			}
		});
		setText(b.subject, "Plans");
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
				b.subject.postActionEvent();
			}
		});
		ClientTestSupport.waitFor("chat and subject on both", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return a.chat.getText().indexOf("hello room") >= 0 && b.chat.getText().indexOf("hello room") >= 0
					&& a.subject.getText().equals("Plans");
			}
		});

		invite(a, "Carol");
		// Carol declines; Alice's room must then show a line saying so.
		click(window(title, "No"), "No");
		ClientTestSupport.waitFor("decline told", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return a.chat.getText().indexOf("Carol declined invitation to chat") >= 0;
			}
		});

		invite(a, "Carol");
		// The second invitation is accepted, and Carol's room must then list all three nicks.
		click(window(title, "Yes"), "Yes");
		final PrivChatInterface c = room(carol);
		ClientTestSupport.waitFor("every member listed for the joiner", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// The nicks are joined with spaces and searched with indexOf, so their order in
				// the list does not matter.
				String nicks = "";
				for (int i = 0; i < c.users.size(); i++)
					nicks += ((User)c.users.get(i)).nick + " ";
				return nicks.indexOf("Alice") >= 0 && nicks.indexOf("Bob") >= 0 && nicks.indexOf("Carol") >= 0;
			}
		});
	}

	/**
	 * C12: when the join of an accepted invitation cannot be sent, an error shows and the
	 * connection goes on receiving.
	 */
	@Test(timeout = 60000)
	public void privateChatJoinFails() throws Exception {
		ConnectionInterface alice = connect("admin", "pw", "Alice");
		final ConnectionInterface bob = connect("guest", "", "Bob");
		userAction(alice, "Bob", "ActivatePrivChat");
		Window invitation = window(ClientTestSupport.text("privateChat"), "Yes");
		// Replaces Bob's output with null and keeps the old one. The finally block puts it back,
		// so the chat check below and tearDown use a working link.
		Object link = ClientTestSupport.swapOutput(bob.rlm.getHLC(), null);
		try {
			click(invitation, "Yes");
			// The join fails while the link is swapped out, and the error dialog text must mention
			// it.
			assertTrue(nextError().contains("link down"));
		} finally {
			ClientTestSupport.swapOutput(bob.rlm.getHLC(), link);
		}
		// Sent from Alice's protocol client directly; Bob's main chat showing it proves his
		// connection still receives.
		alice.rlm.getHLC().sendChat("still here");
		ClientTestSupport.waitFor("chat after the failed join", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return bob.chat.chat.getText().indexOf("still here") >= 0;
			}
		});
	}

	/**
	 * Invites the user of that nick into the room, through the room's Invite button.
	 */
	static void invite(PrivChatInterface room, final String nick) throws Exception {
		click(room.invite);
		// The chooser reuses the privateChat title but has an OK button, which tells it apart from
		// an invitation.
		Window choose = window(ClientTestSupport.text("privateChat"), "OK");
		final JComboBox box = (JComboBox)ClientTestSupport.find(choose, JComboBox.class, null);
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
				// Selects the entry whose toString matches the nick; if none matches, the
				// selection is left as it was.
				for (int i = 0; i < box.getItemCount(); i++)
					if (box.getItemAt(i).toString().equals(nick))
						box.setSelectedIndex(i);
			}
		});
		click(choose, "OK");
	}

	/**
	 * Waits for the private chat window of that connection.
	 */
	static PrivChatInterface room(final ConnectionInterface ci) throws Exception {
		final PrivChatInterface[] r = new PrivChatInterface[1];
		ClientTestSupport.waitFor("private chat of " + ci.rlm.getNick(), 10000, new Callable<Boolean>() {
			public Boolean call() {
				// toArray takes a snapshot of the children, so the loop does not iterate a
				// collection the event thread may change.
				Object[] cs = ci.children.toArray();
				for (int c = 0; c < cs.length; c++)
					if (cs[c] instanceof PrivChatInterface)
						r[0] = (PrivChatInterface)cs[c];
				return r[0] != null;
			}
		});
		return r[0];
	}

	/**
	 * C13: kick disconnects the user; kick with ban (Shift) also refuses the address on
	 * reconnect.
	 */
	@Test(timeout = 60000)
	public void kickAndBan() throws Exception {
		// Adds an account "dave" whose stored hash is crypt of password "d" with salt "aa". Its
		// privileges have every bit set except 0x10000.
		hls.getAccountsTable().put("dave", hls.getHLProtocol().new AccountInfo("dave", "Dave",
				UnixCrypt.crypt("aa", "d"), -1L & ~0x10000L, null));
		final ConnectionInterface alice = connect("admin", "pw", "Alice");
		final ConnectionInterface dave = connect("dave", "d", "Dave");
		userAction(alice, "Dave", "ActivateKick");
		ClientTestSupport.waitFor("Dave kicked", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// Polls the protocol link; the kick must drop Dave's connection.
				return !dave.rlm.isConnected();
			}
		});

		final ConnectionInterface dave2 = connect("dave", "d", "Dave");
		final User u = user(alice, "Dave");
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
				UserToolBar bar = (UserToolBar)ClientTestSupport.find(alice.tripUsers.getComponent(), UserToolBar.class, null);
				alice.tripUsers.list.setSelectedValue(u, true);
				// Calls the toolbar handler directly so the event carries SHIFT_MASK, which
				// selects kick with ban.
				bar.actionPerformed(new ActionEvent(bar.kick, ActionEvent.ACTION_PERFORMED, "ActivateKick", ActionEvent.SHIFT_MASK));
			}
		});
		ClientTestSupport.waitFor("Dave kicked again", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return !dave2.rlm.isConnected();
			}
		});

		final ConnectionInterface[] again = new ConnectionInterface[1];
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
				// Built on the event thread without the connect() helper. It is still added to
				// connections below, so tearDown closes it.
				again[0] = new ConnectionInterface("127.0.0.1", hls.getPort(), "dave", "d", "", "Dave",
						"ISO-8859-1", false, true, false);
			}
		});
		connections.addElement(again[0]);
		// The ban shows an error dialog on the new connection, which must then be disconnected.
		nextError();
		assertFalse(again[0].rlm.isConnected());
	}

	/**
	 * C14: FakeRed, set away, block downloads, visibility and nick/icon change each send their
	 * request; FakeRed turns the user red, the refusals of the others are shown.
	 */
	@Test(timeout = 60000)
	public void userStateActions() throws Exception {
		ConnectionInterface alice = connect("admin", "pw", "Alice");
		connect("guest", "", "Bob");
		final User bob = user(alice, "Bob");
		// Taken before FakeRed, so the assert below can show the red bit was clear at first.
		int before = bob.color;
		userAction(alice, "Bob", "ActivateFakered");
		ClientTestSupport.waitFor("Bob red", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// The test reads bit 2 of the color as red.
				return (bob.color & 2) == 2;
			}
		});
		assertEquals(0, before & 2);

		userAction(alice, "Bob", "ActivateSetaway");
		userAction(alice, "Bob", "ActivateBlockdl");
		userAction(alice, "Bob", "ActivateVisibility");
		// Set away, block downloads and visibility are each refused, one error dialog per request,
		// in any order.
		for (int i = 0; i < 3; i++)
			assertTrue(nextError().indexOf("does not support") >= 0);

		userAction(alice, "Bob", "Activatechangenickicon");
		String title = ClientTestSupport.text("nickAndIcon");
		// The title is cut at the first '{', and that prefix is used to find the window.
		Window w = window(title.substring(0, title.indexOf('{')), "Send");
		click(w, "Send");
		// Nick and icon changes are two separate requests, each refused with its own dialog. Both
		// texts are joined so their order does not matter.
		String both = nextError() + nextError();
		assertTrue(both, both.indexOf("ChangeNick") >= 0 && both.indexOf("ChangeIcon") >= 0);
	}

	/**
	 * C15: an administrator creates, opens, modifies and deletes an account.
	 */
	@Test(timeout = 60000)
	public void accounts() throws Exception {
		ConnectionInterface alice = connect("admin", "pw", "Alice");
		// Waits until Alice is listed, which shows her login finished before the toolbar is used.
		user(alice, "Alice");
		String title = ClientTestSupport.text("account");

		click(command(alice.tripUsers.getComponent(), "ActivateNewUser"));
		Window w = window(title, "Save");
		UserEditInterface[] edit = editors();
		setText(edit[0].login, "carl");
		setText(edit[0].password, "secret");
		setText(edit[0].nick, "Carl");
		ClientTestSupport.onEdt(new Runnable() {
			public void run() {
				// Reads editors() again on the event thread and selects checkbox 10, the only
				// privilege set.
				editors()[0].privileges[10].setSelected(true); // send chat
			}
		});
		click(w, "Save");
		waitGone(w);
		assertEquals("Carl", hls.getAccountsTable().get("carl").nick);
		// With only checkbox 10 selected, the stored privileges must be exactly 0x2000.
		assertEquals(0x2000L, hls.getAccountsTable().get("carl").privileges);
		String crypted = hls.getAccountsTable().get("carl").password;
		// Crypting "secret" with the stored hash as salt gives that hash back only if the password
		// matches.
		assertEquals(crypted, Crypt.crypt("secret", crypted));

		final UserEditInterface opened = open(alice, "carl");
		assertTrue(opened.privileges[10].isSelected());
		assertFalse(opened.privileges[0].isSelected());
		setText(opened.nick, "Carlos");
		click(opened.f, "Save");
		waitGone(opened.f);
		assertEquals("Carlos", hls.getAccountsTable().get("carl").nick);
		// Saving without typing a password must leave the stored hash as it was.
		assertEquals("an unchanged password stays", crypted,
				hls.getAccountsTable().get("carl").password);

		UserEditInterface again = open(alice, "carl");
		// The editor's delete button removes the account on the server.
		click(again.f, ClientTestSupport.text("menuDelete"));
		waitGone(again.f);
		assertFalse(hls.getAccountsTable().exists("carl"));
	}

	/**
	 * Opens an account through the users toolbar and the login dialog, once it is read.
	 */
	static UserEditInterface open(ConnectionInterface ci, String login) throws Exception {
		click(command(ci.tripUsers.getComponent(), "ActivateOpenUser"));
		// The login is typed into the dialog's text field and sent with OK.
		Window ask = window(ClientTestSupport.text("openAccount"), "OK");
		setText((JTextComponent)ClientTestSupport.find(ask, JTextField.class, null), login);
		click(ask, "OK");
		final UserEditInterface[] e = new UserEditInterface[1];
		ClientTestSupport.waitFor("account read", 10000, new Callable<Boolean>() {
			public Boolean call() {
				UserEditInterface[] es = editors();
				// Exactly one editor must be open. It counts as read once it is no longer new and
				// its delete button is enabled.
				e[0] = es.length == 1 ? es[0] : null;
				return e[0] != null && !e[0].isNew && e[0].delete.isEnabled();
			}
		});
		return e[0];
	}

	/**
	 * The account editors open now.
	 */
	static UserEditInterface[] editors() {
		Vector v = new Vector();
		// Collects showing account editors among the children of every Machine; editors whose
		// window has closed are left out.
		java.util.Iterator it = Main.getMachines();
		while (it.hasNext()) {
			Object[] cs = ((Machine)it.next()).rli.children.toArray();
			for (int c = 0; c < cs.length; c++)
				if (cs[c] instanceof UserEditInterface && ((UserEditInterface)cs[c]).f.isShowing())
					v.addElement(cs[c]);
		}
		UserEditInterface[] es = new UserEditInterface[v.size()];
		v.copyInto(es);
		return es;
	}
}
