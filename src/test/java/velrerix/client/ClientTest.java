/*
 * End-to-end tests of the Swing client, run the way a user would drive it. One client is started
 * in this JVM before any test and shared through the static shell. Each test starts its own
 * loopback server in a fresh temporary folder, opens connections, and works the menus and dialogs
 * through ClientTestSupport. Those helpers post clicks to the event thread and poll with waitFor
 * until the expected state appears. All tests share Main's global state (shells, machines, rlo
 * options), so each one resets the options it changes and dismisses its dialogs so that no modal
 * window blocks the next test. Quitting is tested in child JVMs, because Quit must end the whole
 * program.
 */
package velrerix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static velrerix.client.ClientTestSupport.*;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JTabbedPane;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import velrerix.hotline.HLServer;
import velrerix.hotline.UserChange;
import velrerix.utils.DebuggerOutput;

/**
 * The client's jobs as a user runs them (issue 5): the program is started as Main starts it and
 * driven through its menus and dialogs, against the project's server on loopback.
 */
public class ClientTest
{
	/**
	 * Gives each test its own folders, removed after the test, so server files and child homes
	 * never mix between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Shell shell;

	@BeforeClass
	public static void start() throws Exception
	{
		// startClient starts the program only once per JVM and afterwards returns the same first
		// window.
		shell = startClient();
	}

	/** C01, C02: a started client quits through its menu (asking while transfers run), and the next start reads the stored settings. */
	@Test(timeout = 60000)
	public void quitStoresOptionsReadAtNextStart() throws Exception
	{
		// This folder becomes the child's user.home and working folder, so the options file lands
		// under it and both children see the same one.
		File home = tmp.newFolder("home");
		// runChild fails unless the child exits with 0, so choosing Yes to quit must end the
		// program normally before the child's own exit 3.
		String out = runChild(home, Child.class, "quit");
		// A count of 2 after answering No shows that the question cancelled the quit.
		assertTrue(out, out.contains("still running 2"));
		assertTrue(new File(home, ".velrerixgl/options.dat").isFile());
		// A second JVM with the same home can only print the nick if the first one stored the
		// options while quitting.
		out = runChild(home, Child.class, "read");
		assertTrue(out, out.contains("nick=Stored"));
	}

	/** Driver of quitStoresOptionsReadAtNextStart's child JVM. */
	public static class Child
	{
		public static void main(String[] args) throws Exception
		{
			Main.main(new String[0]);
			// In read mode the child prints the stored nick and exits with 0 without touching the
			// menus.
			if (args[0].equals("read"))
			{
				System.out.println("nick=" + Main.rlo.getStringProperty("User.Nick"));
				System.exit(0);
			}
			// A value that can only reappear at the next start if Quit writes the options.
			Main.rlo.setStringProperty("User.Nick", "Stored");
			// Opens a second window so that the number printed after declining shows that nothing
			// was closed.
			clickMenu(Main.getActiveShell(), "OpenNewWindow");
			waitFor("second window", 10000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return Main.shells.size() == 2;
				}
			});
			Shell s = Main.getActiveShell();
			// One running transfer makes Quit ask quitQuestion before closing anything.
			s.activeTransfers = 1;
			clickMenu(s, "Quit");
			clickButton(text("quitQuestion"), "No");
			// Gives the No answer time to be handled before the windows are counted.
			Thread.sleep(1000);
			System.out.println("still running " + Main.shells.size());
			clickMenu(s, "Quit");
			clickButton(text("quitQuestion"), "Yes");
			// Yes should end the JVM during this pause; if it doesn't, exit 3 makes runChild fail
			// with the output attached.
			Thread.sleep(20000);
			System.exit(3);
		}
	}

	/** C02: a second window opens; closing it asks while transfers run, and leaves the first window active. */
	@Test(timeout = 60000)
	public void secondWindowAndClosing() throws Exception
	{
		HLServer hls = startServer(tmp.newFolder("srv"), null);
		// The window count is read rather than assumed, because the tests share Main.shells and
		// earlier tests may have left windows open.
		final int windows = Main.shells.size();
		clickMenu(shell, "OpenNewWindow");
		waitFor("second window", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Main.shells.size() == windows + 1;
			}
		});
		final Shell second = Main.getActiveShell();
		// connect opens the connection in the active window, which is now the second one, as the
		// next assertion checks.
		final ConnectionInterface ci = connect(hls.getPort(), "guest", "", "InSecond");
		assertEquals(1, second.connections.size());
		second.activeTransfers = 1;
		// With a transfer running, closing asks first; answering No must keep the window.
		close(second);
		clickButton(text("quitQuestion"), "No");
		Thread.sleep(500);
		assertEquals(windows + 1, Main.shells.size());
		second.activeTransfers = 0;
		// Clears earlier event-thread errors so only those thrown by this close are checked.
		edtErrors.clear();
		close(second);
		waitFor("second window closed", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Main.shells.size() == windows;
			}
		});
		// The pause lets exceptions thrown late on the event thread during the close reach
		// edtErrors before the check.
		Thread.sleep(500);
		assertTrue(edtErrors.toString(), edtErrors.isEmpty());
		assertTrue(Main.getActiveShell() != second && Main.getActiveShell().f != null);
		// Closing a window must end its connections and remove their machines from Main.machines.
		assertFalse(ci.rlm.isConnected());
		assertFalse(Main.machines.contains(ci.rlm));
	}

	/**
	 * Posts WINDOW_CLOSING with invokeLater, not invokeAndWait, because the close may open a modal
	 * question that would block the caller; clickButton answers it afterwards.
	 */
	static void close(final Shell s) throws Exception
	{
		javax.swing.SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				s.f.dispatchEvent(new WindowEvent(s.f, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	/** C03, C04, C06: the New connection dialog refuses an empty address, then logs in; Close connection ends it. */
	@Test(timeout = 60000)
	public void newConnectionLoginAndDisconnect() throws Exception
	{
		final HLServer hls = startServer(tmp.newFolder("srv"), null);
		// Turns on keep-alive so a PeriodicalPacketSender thread starts for the new connection; it
		// is set back to false at the end.
		Main.rlo.setBooleanProperty("Toggle.KeepActive", true);
		Main.setActiveShell(shell);
		// A copy, not the live values view, so the new connection can be found later as the
		// difference.
		final java.util.Collection before = new java.util.Vector(shell.connections.values());
		clickMenu(shell, "NewConnection");
		waitFor("dialog", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return shell.tripConnect != null && shell.tripConnect.dialog.isShowing();
			}
		});
		final ConnectInterface d = shell.tripConnect;
		onEdt(new Runnable()
		{
			public void run()
			{
				// A blank address must be refused with an error dialog and must add no connection,
				// as the size check after clicking OK shows.
				d.address.setText(" ");
				d.connect.doClick();
			}
		});
		// The error dialog is found by its bundle title prefix and dismissed with its bundle OK
		// label.
		clickButton(text("error"), text("ok"));
		assertEquals(before.size(), shell.connections.size());
		onEdt(new Runnable()
		{
			public void run()
			{
				d.address.setText("127.0.0.1");
				d.port.setText("" + hls.getPort());
				d.login.setText("guest");
				d.nick.setText("Dialer");
				// Accepts the agreement automatically, so logging in needs no answer in a dialog.
				d.autoAcceptAgreement.setSelected(true);
				d.connect.doClick();
			}
		});
		waitFor("new tab", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return shell.connections.size() == before.size() + 1;
			}
		});
		// The connections after, minus those before, leave exactly the one this dialog opened.
		java.util.Vector added = new java.util.Vector(shell.connections.values());
		added.removeAll(before);
		final ConnectionInterface ci = (ConnectionInterface) added.firstElement();
		// The tab is renamed to the server's name, set to TestServer by startServer.
		waitFor("tab named after the server", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				int i = shell.connectionsPanel.indexOfComponent(ci.pane);
				return i >= 0 && "TestServer".equals(shell.connectionsPanel.getTitleAt(i));
			}
		});
		waitFor("own nick in the user list", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// On a fresh server the only user listed is this client itself, under the nick
				// typed in the dialog.
				return ci.rlm.isConnected() && ci.tripUsers.model.getSize() == 1 && "Dialer".equals(((User) ci.tripUsers.model.getElementAt(0)).nick);
			}
		});
		waitFor("keep-alive", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// keepAlives counts every live PeriodicalPacketSender in the JVM, not only this
				// connection's.
				return keepAlives() > 0;
			}
		});

		onEdt(new Runnable()
		{
			public void run()
			{
				// Selects this connection's tab so that the CloseConnection command acts on it.
				shell.connectionsPanel.setSelectedComponent(ci.pane);
			}
		});
		clickMenu(shell, "CloseConnection");
		waitFor("tab removed", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Both the client's tab and the server's side of the link must be gone.
				return shell.connectionsPanel.indexOfComponent(ci.pane) < 0 && hls.getClients().length == 0;
			}
		});
		assertFalse(ci.rlm.isConnected());
		// The count must drop back to 0, so the sender ends with its connection.
		assertEquals(0, keepAlives());
		Main.rlo.setBooleanProperty("Toggle.KeepActive", false);
	}

	/** C04, C06 error paths: a refused login shows the server's reason and drops the tab; so does a lost link. */
	@Test(timeout = 60000)
	public void refusedLoginAndLostLink() throws Exception
	{
		final HLServer hls = startServer(tmp.newFolder("srv"), null);
		Main.setActiveShell(shell);
		// A one-element array lets the Runnable hand back the object it created on the event
		// thread.
		final ConnectionInterface[] ci = new ConnectionInterface[1];
		onEdt(new Runnable()
		{
			public void run()
			{
				// The admin account with a wrong password, which the server refuses; the other
				// arguments follow the pattern connect uses.
				ci[0] = new ConnectionInterface("127.0.0.1", hls.getPort(), "admin", "wrong", "", "Intruder", "ISO-8859-1", false, true, false);
			}
		});
		waitFor("refusal shown", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Waits for both the refusal dialog and the removal of the connection from the
				// shell.
				return findButton(text("error"), text("ok")) != null && !shell.connections.containsValue(ci[0]);
			}
		});
		clickButton(text("error"), text("ok"));
		assertFalse(ci[0].rlm.isConnected());

		final ConnectionInterface lost = connect(hls.getPort(), "guest", "", "Left");
		// Shutting the server down breaks the link of the connection that is still logged in.
		hls.shutdown("bye");
		waitFor("tab gone after the link broke", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !shell.connections.containsValue(lost) && !lost.rlm.isConnected();
			}
		});
		// The broken link produces both an error dialog and an adminMessage dialog, and each is
		// dismissed.
		clickButton(text("error"), text("ok"));
		clickButton(text("adminMessage"), text("ok"));
		// the refused login may also report its closed link; no modal dialog stays for the next test
		while (findButton(text("error"), text("ok")) != null)
			UserActionsTest.nextError();
		// The lost connection's machine must also be removed from Main.machines.
		assertFalse(Main.machines.contains(lost.rlm));
	}

	/** C05: the server's agreement is shown; Yes logs in, No ends the connection. */
	@Test(timeout = 60000)
	public void agreementAcceptedOrDeclined() throws Exception
	{
		// Passing an agreement text makes the server send it at every login.
		HLServer hls = startServer(tmp.newFolder("srv"), "Be nice.");
		Main.setActiveShell(shell);
		// open does not accept the agreement automatically, so the agreement dialog appears and
		// waits for an answer.
		final ConnectionInterface yes = open(hls.getPort(), "Agreeing");
		clickButton(text("agreement"), "Yes");
		waitFor("login after Yes", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return yes.rlm.isConnected();
			}
		});
		final ConnectionInterface no = open(hls.getPort(), "Declining");
		clickButton(text("agreement"), "No");
		waitFor("connection gone after No", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !shell.connections.containsValue(no);
			}
		});
		assertFalse(no.rlm.isConnected());
		assertTrue(yes.rlm.isConnected());
		yes.close();
	}

	/** A connection as a bookmark opens it: agreement not accepted automatically. */
	static ConnectionInterface open(final int port, final String nick) throws Exception
	{
		// A one-element array carries the connection back from the event thread.
		final ConnectionInterface[] ci = new ConnectionInterface[1];
		onEdt(new Runnable()
		{
			public void run()
			{
				// The port is part of the address, as in a bookmark; the login succeeds only if
				// that port wins over the separate 5500 argument.
				ci[0] = new ConnectionInterface("127.0.0.1:" + port, 5500, "guest", "", "", nick, "ISO-8859-1", false, false, false);
			}
		});
		return ci[0];
	}

	/** C07: chat both ways between two clients, an action line, and the chat log. */
	@Test(timeout = 60000)
	public void publicChat() throws Exception
	{
		HLServer hls = startServer(tmp.newFolder("srv"), null);
		final ConnectionInterface a = connect(hls.getPort(), "guest", "", "Anna");
		final ConnectionInterface b = connect(hls.getPort(), "admin", "pw", "Bert");
		onEdt(new Runnable()
		{
			public void run()
			{
				// Switches logging on through its checkbox; the assertion then checks the
				// connection's own flag.
				a.chat.logEnabled.doClick();
			}
		});
		assertTrue(a.rlm.isLogEnabled());
		say(a, "hello Bert");
		seen(b, "hello Bert");
		// A /me line reaches the other client as an action, without the /me prefix.
		say(a, "/me waves");
		seen(b, "waves");
		assertFalse(b.chat.chat.getText().contains("/me"));
		onEdt(new Runnable()
		{
			public void run()
			{
				// Anna's tab to the front, and the focus in her chat field
				for (Component c = a.chat.input; c.getParent() != null; c = c.getParent())
					if (c.getParent() instanceof JTabbedPane)
						((JTabbedPane) c.getParent()).setSelectedComponent(c);
				// show is expected to bring Anna's chat to the front and give its input field the
				// focus, which the next wait checks.
				a.chat.input.setText("bow");
				a.chat.show();
			}
		});
		waitFor("focus in the chat field", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return a.chat.input.isFocusOwner();
			}
		});
		// Shift+Enter, through the event queue as the keyboard sends it, sends the text as typed as an action, a short one too
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(a.chat.input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_ENTER, '\n'));
		// Expected action format: three asterisks, the nick, then the text as typed.
		seen(b, "*** Anna bow");
		say(b, "hi Anna");
		seen(a, "hi Anna");
		// The log is named either after the address or after the server, so both names are tried.
		File log = new File(Main.CONFIGURATION_DIRECTORY, "Log/127.0.0.1.log");
		if (!log.exists())
			log = new File(Main.CONFIGURATION_DIRECTORY, "Log/TestServer.log");
		// Read as ISO-8859-1, the encoding every connection here is opened with.
		assertTrue(new String(Files.readAllBytes(log.toPath()), "ISO-8859-1").contains("hi Anna"));
		a.close();
		b.close();
	}

	/** C07: a chat in a window of its own (not in the tab) shows again after the user closed it. */
	@Test(timeout = 60000)
	public void ownChatWindowShownAgain() throws Exception
	{
		HLServer hls = startServer(tmp.newFolder("srv"), null);
		boolean swallow = Main.rlo.getBooleanProperty("Toggle.SwallowConnections");
		// With swallowing off, the chat opens in a frame of its own; the old setting comes back in
		// finally even if connecting fails.
		Main.rlo.setBooleanProperty("Toggle.SwallowConnections", false);
		final ConnectionInterface a;
		try
		{
			a = connect(hls.getPort(), "guest", "", "OwnChat");
		}
		finally
		{
			Main.rlo.setBooleanProperty("Toggle.SwallowConnections", swallow);
		}
		onEdt(new Runnable()
		{
			public void run()
			{
				// Closing the chat frame hides it, and show must make it visible again.
				a.chat.chatFrame.dispatchEvent(new WindowEvent(a.chat.chatFrame, WindowEvent.WINDOW_CLOSING));
				assertFalse(a.chat.chatFrame.isVisible());
				a.chat.show();
			}
		});
		assertTrue(a.chat.chatFrame.isVisible());
		a.close();
	}

	/**
	 * postActionEvent fires the field's action listeners just as Enter would, sending the line.
	 */
	static void say(final ConnectionInterface ci, final String line) throws Exception
	{
		onEdt(new Runnable()
		{
			public void run()
			{
				ci.chat.input.setText(line);
				ci.chat.input.postActionEvent();
			}
		});
	}

	/**
	 * Polls the whole chat text, so any prefix or formatting around the line does not matter.
	 */
	static void seen(final ConnectionInterface ci, final String line) throws Exception
	{
		waitFor("chat line " + line, 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ci.chat.chat.getText().contains(line);
			}
		});
	}

	/** C10: the user list shows a join, a nick change and a leave. */
	@Test(timeout = 60000)
	public void userList() throws Exception
	{
		HLServer hls = startServer(tmp.newFolder("srv"), null);
		final ConnectionInterface a = connect(hls.getPort(), "guest", "", "Watcher");
		final ConnectionInterface b = connect(hls.getPort(), "guest", "", "Comer");
		waitFor("join", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return a.tripUsers.model.getSize() == 2 && nicks(a).contains("Comer");
			}
		});
		// Sends the nick change for b through the protocol layer directly rather than through a
		// dialog.
		UserChange.request(b.rlm.getHLC(), "Renamed", 2003);
		waitFor("nick change", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return nicks(a).contains("Renamed") && !nicks(a).contains("Comer");
			}
		});
		b.close();
		waitFor("leave", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// After b leaves, the list must shrink back to Watcher alone.
				return a.tripUsers.model.getSize() == 1 && !nicks(a).contains("Renamed");
			}
		});
		a.close();
	}

	/**
	 * Joins the listed nicks with commas, so that the tests can check them with contains.
	 */
	static String nicks(ConnectionInterface ci)
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < ci.tripUsers.model.getSize(); i++)
			s.append(((User) ci.tripUsers.model.getElementAt(i)).nick).append(',');
		return s.toString();
	}

	/** C42: Help shows About and the manual. */
	@Test(timeout = 60000)
	public void aboutAndManual() throws Exception
	{
		clickMenu(shell, "ActivateAbout");
		waitFor("about dialog", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The About dialog is found by its bundle title.
				return findWindow(text("about")) != null;
			}
		});
		clickMenu(shell, "ActivateManual");
		waitFor("manual", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// A document longer than 100 characters shows that the manual has loaded, not just
				// that its frame is open.
				return Main.tubeManualInterface != null && Main.tubeManualInterface.f.isShowing()
						&& Main.tubeManualInterface.page.getDocument().getLength() > 100;
			}
		});
		findWindow(text("about")).dispose();
		Main.tubeManualInterface.f.setVisible(false);
	}

	/** C43: Help's memory meter, debug output toggle, garbage collection and thread list. */
	@Test(timeout = 60000)
	public void diagnostics() throws Exception
	{
		clickMenu(shell, "ShowMemoryMonitor");
		waitFor("memory meter", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Main.mmf != null && Main.mmf.isShowing();
			}
		});
		// Debug output is toggled twice, so it ends as it started; the assertion below checks
		// this.
		final boolean debug = DebuggerOutput.on;
		clickMenu(shell, "ToggleDebuggingOutput");
		waitFor("debug toggled", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return DebuggerOutput.on != debug;
			}
		});
		clickMenu(shell, "ToggleDebuggingOutput");
		clickMenu(shell, "CollectGarbage");
		clickMenu(shell, "ThreadList");
		waitFor("thread list", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The thread list is found by a literal title, not by bundle text.
				return findWindow("Thread list") != null;
			}
		});
		assertEquals(debug, DebuggerOutput.on);
		findWindow("Thread list").dispose();
		// Stops the memory meter so it does not keep running into later tests.
		Main.mmf.processStop();
	}

	/** C44: Reload sounds picks up a sound file put in the Sounds folder. */
	@Test(timeout = 60000)
	public void reloadSounds() throws Exception
	{
		// The sounds folder comes from the Path.Sounds option and may not exist yet.
		File sounds = (File) Main.rlo.getProperty("Path.Sounds");
		sounds.mkdirs();
		// 800 zero bytes of 8 kHz mono signed 8-bit PCM make 800 frames, which is 0.1 s of
		// silence, enough for a valid WAVE file.
		AudioFormat f = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), f, 800),
				AudioFileFormat.Type.WAVE, new File(sounds, "login.wav"));
		clickMenu(shell, "ReloadSounds");
		waitFor("sound registered", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The file login.wav must be registered under the key login.
				return Options.audioFileTable != null && Options.audioFileTable.containsKey("login");
			}
		});
		assertNotNull(Options.audioFileTable.get("login"));
	}
}
