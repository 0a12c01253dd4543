/*
 * JUnit tests that drive one client shell, started once for the class, against servers started in
 * temporary folders and trackers on loopback addresses. Each test writes bookmark files into the
 * client's bookmark folder or registers servers with trackers, then works the Swing menus, windows
 * and buttons through onEdt and checks the outcome with waitFor, which polls until a condition
 * holds or its time runs out. After each test, cleanUp closes each machine's rli, empties the
 * bookmark folder and rebuilds the Bookmarks menu, so no test sees another's bookmarks or menu
 * entries.
 */
package velrerix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velrerix.client.ClientTestSupport.*;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import velrerix.hotline.HLBookmarkFile;
import velrerix.hotline.HLServer;
import velrerix.hotline.HLServerDispatcher;
import velrerix.hotline.HLTracker;
import velrerix.stubs.Tracker;

/**
 * Bookmarks and trackers as a user runs them (issue 9), against the project's server and the
 * stand-in tracker on loopback.
 */
public class BookmarkTrackerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Shell shell;
	static File bookmarks;

	@BeforeClass
	public static void start() throws Exception
	{
		shell = startClient();
		// The folder comes from the client's properties and is created here because the tests
		// write into it before the client may have done so.
		bookmarks = (File) Main.rlo.getProperty("Path.Bookmarks");
		bookmarks.mkdirs();
	}

	@After
	public void cleanUp() throws Exception
	{
		Iterator i = Main.getMachines();
		while (i.hasNext())
			((Machine) i.next()).rli.close();
		// listFiles returns null when the folder is gone, which the loop condition allows for.
		File[] fs = bookmarks.listFiles();
		for (int f = 0; fs != null && f < fs.length; f++)
			fs[f].delete();
		onEdt(new Runnable()
		{
			public void run()
			{
				// Rebuilds the menu from the now empty folder so that stale bookmark entries
				// vanish.
				shell.displayPropertyChanged("bookmarkentries", "");
			}
		});
	}

	static HLBookmarkFile bookmark(File dir, String name, int port, String nick, boolean autoConnect) throws Exception
	{
		HLBookmarkFile bmf = new HLBookmarkFile(new File(dir, name));
		// Key and value pairs flattened into one array and read two at a time; the guest login has
		// an empty password.
		String[] kv = { "address", "127.0.0.1", "port", Integer.toString(port), "login", "guest", "password", "", "nick", nick,
				"encoding", "ISO-8859-1", "autoConnect", String.valueOf(autoConnect), "autoAcceptAgreement", "true",
				"autoLoadFileList", "false" };
		for (int i = 0; i < kv.length; i += 2)
			bmf.put(kv[i], kv[i + 1]);
		// Stored to disk because the client builds its menu from the files in the folder.
		bmf.store();
		return bmf;
	}

	/** Waits until n clients with this nick are logged in to the server. */
	static void waitForLogin(final HLServer hls, final String nick, final int n) throws Exception
	{
		waitFor(nick + " on " + hls.getServerName(), 15000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Counts exact matches, so the wait keeps polling while more than n clients with
				// this nick are logged in.
				int found = 0;
				HLServerDispatcher[] cs = hls.getClients();
				for (int i = 0; i < cs.length; i++)
					if (nick.equals(cs[i].nick))
						found++;
				return found == n;
			}
		});
	}

	/** Rebuilds the Bookmarks menu as the program does after a change, and clicks the entry. */
	static void clickBookmark(final String name) throws Exception
	{
		onEdt(new Runnable()
		{
			public void run()
			{
				shell.displayPropertyChanged("bookmarkentries", "");
			}
		});
		onEdt(new Runnable()
		{
			public void run()
			{
				((BookmarkMenuItem) find(shell.bookmarkMenu.getPopupMenu(), BookmarkMenuItem.class, name)).doClick();
			}
		});
	}

	/** Sets the text of the field showing old in the showing window with that title. */
	static void edit(final String title, final String old, final String text) throws Exception
	{
		waitFor(title, 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return findWindow(title) != null;
			}
		});
		onEdt(new Runnable()
		{
			public void run()
			{
				((JTextField) find(findWindow(title), JTextField.class, old)).setText(text);
			}
		});
	}

	static void selectFirst() throws Exception
	{
		onEdt(new Runnable()
		{
			public void run()
			{
				// At each use, the manager lists exactly one bookmark, so row 0 is the one under
				// test.
				Main.tubeBookmarks.table.setRowSelectionInterval(0, 0);
			}
		});
	}

	/** C27: a bookmark in the menu connects; a bookmark marked auto-connect connects when the client starts. */
	@Test(timeout = 60000)
	public void connectFromBookmark() throws Exception
	{
		HLServer hls = startServer(tmp.newFolder("srv"), null);
		bookmark(bookmarks, "Mine", hls.getPort(), "FromMenu", false);
		clickBookmark("Mine");
		waitForLogin(hls, "FromMenu", 1);

		File home = tmp.newFolder("home");
		// The child client is given home as its home directory, and the Auto bookmark placed there
		// is marked auto-connect, so a login as AutoStarted shows that it connected at start
		// without any click.
		File dir = new File(home, ".velrerixgl/Bookmarks");
		dir.mkdirs();
		bookmark(dir, "Auto", hls.getPort(), "AutoStarted", true);
		Process p = startChild(home, Main.class);
		try
		{
			waitForLogin(hls, "AutoStarted", 1);
		}
		finally
		{
			// Destroyed in finally so that a failed wait does not leave the child process running.
			p.destroy();
		}
	}

	/** C28: the current connection becomes a bookmark; the manager edits and deletes it; an old "HTsc" file is read and connects. */
	@Test(timeout = 60000)
	public void addManageAndImportBookmarks() throws Exception
	{
		HLServer hls = startServer(tmp.newFolder("srv"), null);
		final ConnectionInterface ci = connect(hls.getPort(), "guest", "", "Adder");
		final File saved = new File(bookmarks, "TestServer");
		// The saved bookmark is named after the server, so the name must have arrived before
		// AddBookmark is clicked.
		waitFor("server name", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return "TestServer".equals(ci.rlm.getServerName());
			}
		});
		clickMenu(ci.getShell(), "AddBookmark");
		waitFor("bookmark in the menu", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return find(shell.bookmarkMenu.getPopupMenu(), BookmarkMenuItem.class, "TestServer") != null;
			}
		});
		HLBookmarkFile bmf = BookmarkReader.read(new HLBookmarkFile(saved));
		assertEquals("127.0.0.1 " + hls.getPort() + " Adder", bmf.get("address") + " " + bmf.get("port") + " " + bmf.get("nick"));
		ci.close();

		clickMenu(shell, "ManageBookmarks");
		waitFor("bookmark manager", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Main.tubeBookmarks != null && Main.tubeBookmarks.frame.isShowing() && Main.tubeBookmarks.getRowCount() == 1;
			}
		});
		selectFirst();
		clickButton(text("bookmarks"), text("menuEdit"));
		edit(text("menuNewConnection"), "Adder", "Edited");
		clickButton(text("menuNewConnection"), text("menuAddBookmark"));
		waitFor("edited bookmark", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return "Edited".equals(BookmarkReader.read(new HLBookmarkFile(saved)).get("nick"));
			}
		});
		// Hides the edit window so that the next lookups by title do not find it.
		findWindow(text("menuNewConnection")).setVisible(false);
		selectFirst();
		clickButton(text("bookmarks"), text("remove"));
		waitFor("deleted", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Deletion must show in all three places: the file, the manager table and the
				// Bookmarks menu.
				return !saved.exists() && Main.tubeBookmarks.getRowCount() == 0
						&& find(shell.bookmarkMenu.getPopupMenu(), BookmarkMenuItem.class, "TestServer") == null;
			}
		});
		Main.tubeBookmarks.frame.setVisible(false);

		// an old-format bookmark: "HTsc", version 1, login at 135, password at 169, "address:port" at 203
		byte[] old = new byte[240];
		// The magic has offset -1, so it is copied to bytes 0 to 3 with no length byte; every
		// other field gets its length at its offset and its text from the next byte, for example
		// the address length at 203 and its text from 204, all within 240 bytes.
		String[] fields = { "HTsc", "guest", "", "127.0.0.1:" + hls.getPort() };
		int[] at = { -1, 135, 169, 203 };
		for (int i = 0; i < fields.length; i++)
		{
			byte[] b = fields[i].getBytes("ISO-8859-1");
			if (i > 0)
				old[at[i]] = (byte) b.length;
			System.arraycopy(b, 0, old, at[i] + 1, b.length);
		}
		old[5] = 1;
		FileOutputStream out = new FileOutputStream(new File(bookmarks, "Old"));
		out.write(old);
		out.close();
		// The old file carries no nick, and the login is expected under the client's User.Nick.
		Main.rlo.setStringProperty("User.Nick", "OldStyle");
		clickBookmark("Old");
		waitForLogin(hls, "OldStyle", 1);
	}

	/** The server registers itself with the tracker through its tracker list, as its monitor does. */
	static void register(HLServer hls, String name, String tracker) throws Exception
	{
		hls.setServerName(name);
		hls.setServerDescription(name + " files");
		// The tracker is added with a null password, then broadcast registers the server.
		hls.getTrackerList().add(tracker, null);
		hls.getTrackerList().broadcast();
	}

	/** Waits until the tracker lists that many servers and the tracker window shows n rows. */
	static void waitForRows(final String tracker, final int listed, final int n) throws Exception
	{
		waitFor(listed + " servers on " + tracker, 10000, new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				// Asks the tracker directly, apart from what the window shows.
				return new HLTracker(tracker).getServerList().length == listed;
			}
		});
		waitFor(n + " rows", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The row count is read only once the window's fetch has stopped running.
				return Main.tubeTracker != null && !Main.tubeTracker.currentTrackerGetter.isRunning
						&& Main.tubeTracker.getRowCount() == n;
			}
		});
	}

	/** C29 and C30: the tracker window lists, filters, adds and removes trackers; a listed server is connected to, bookmarked and edited before connecting. */
	@Test(timeout = 90000)
	public void trackerServers() throws Exception
	{
		// the trackers' ports are fixed, so each stand-in tracker gets a loopback address of its own
		int x = 2 + new Random().nextInt(120);
		// x lies in 2 to 121, so t1 and t2 differ, and t3 (x + 1, used below) is not t1 for any x.
		final String t1 = "127.0.0." + x, t2 = "127.0.0." + (x + 120);
		Tracker tracker1 = new Tracker(InetAddress.getByName(t1), 5498, 5499), tracker2 = new Tracker(InetAddress.getByName(t2), 5498, 5499);
		tracker1.start();
		tracker2.start();
		try
		{
			final HLServer alpha = startServer(tmp.newFolder("alpha"), null);
			// Beta registers only with t1 and Alpha with t1 and t2, so t1 lists two servers and t2
			// one.
			register(startServer(tmp.newFolder("beta"), null), "Beta", t1);
			register(alpha, "Alpha", t1);
			register(alpha, "Alpha", t2);

			// Removes every tracker the client knew, leaving t1 as its only and default tracker.
			String[] old = Main.rlo.getTrackers();
			for (int i = 0; i < old.length; i++)
				Main.rlo.removeTracker(old[i]);
			Main.rlo.addTracker(t1);
			Main.rlo.setStringProperty("Tracker.Default", t1);
			clickMenu(shell, "ManageTrackers");
			waitForRows(t1, 2, 2);
			final TrackerInterface ti = Main.tubeTracker;
			onEdt(new Runnable()
			{
				public void run()
				{
					// Alpha's description is "Alpha files", so this mixed-case filter leaves only
					// Alpha's row while t1 still lists two servers.
					ti.filter.setText("alpha FILES");
					ti.filter.postActionEvent();
				}
			});
			waitForRows(t1, 2, 1);
			assertEquals("Alpha", ti.getValueAt(0, 0));
			onEdt(new Runnable()
			{
				public void run()
				{
					ti.filter.setText("");
					ti.filter.postActionEvent();
					// Choosing t2 in the window adds it to the client's trackers, as the next
					// assertion checks.
					ti.trackerChoice.setSelectedItem(t2);
				}
			});
			waitForRows(t2, 1, 1);
			assertTrue(Arrays.asList(Main.rlo.getTrackers()).contains(t2));
			onEdt(new Runnable()
			{
				public void run()
				{
					// Removes t2, the selected tracker; the window then shows t1's two rows again
					// and t1 is the only tracker.
					ti.removeTracker.doClick();
				}
			});
			waitForRows(t1, 2, 2);
			assertEquals(Arrays.asList(new String[] { t1 }), Arrays.asList(Main.rlo.getTrackers()));

			// C30: connect to the listed Alpha, bookmark it, connect from that bookmark, and edit it before connecting
			final int row = "Alpha".equals(ti.getValueAt(0, 0)) ? 0 : 1;
			// The count of connections before the key press, to show that the space opened none.
			final int tabs = Main.getActiveShell().connections.size();
			onEdt(new Runnable()
			{
				public void run()
				{
					ti.list.setRowSelectionInterval(row, row);
					Main.rlo.setStringProperty("User.Nick", "Listed");
					// a space typed in the filter field connects nowhere
					ti.filter.dispatchEvent(new KeyEvent(ti.filter, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
					assertEquals(tabs, Main.getActiveShell().connections.size());
					// Connects to and bookmarks the selected Alpha row, both under the nick
					// Listed.
					ti.connectToServers.doClick();
					ti.addToBookmarks.doClick();
				}
			});
			waitForLogin(alpha, "Listed", 1);
			assertEquals("127.0.0.1:" + alpha.getPort(), BookmarkReader.read(new HLBookmarkFile(new File(bookmarks, "Alpha"))).get("address"));
			clickBookmark("Alpha");
			// Two logins as Listed now: one from the tracker window, one from the new bookmark.
			waitForLogin(alpha, "Listed", 2);
			onEdt(new Runnable()
			{
				public void run()
				{
					// ToEdit is the nick shown in the edit window, where it is found and replaced
					// by EditedNick before connecting.
					Main.rlo.setStringProperty("User.Nick", "ToEdit");
					ti.editServers.doClick();
				}
			});
			edit(text("menuNewConnection"), "ToEdit", "EditedNick");
			clickButton(text("menuNewConnection"), text("connect"));
			waitForLogin(alpha, "EditedNick", 1);

			// a failed fetch, then Reload once the tracker is up shows the servers, not the old error
			final String t3 = "127.0.0." + (x + 1);
			onEdt(new Runnable()
			{
				public void run()
				{
					// No tracker listens on t3 yet, so this fetch fails and the info line shows an
					// error.
					ti.trackerChoice.setSelectedItem(t3);
				}
			});
			waitFor("error of " + t3, 10000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return !ti.currentTrackerGetter.isRunning && ti.info.getText().startsWith(text("error"));
				}
			});
			Tracker tracker3 = new Tracker(InetAddress.getByName(t3), 5498, 5499);
			tracker3.start();
			try
			{
				register(alpha, "Alpha", t3);
				// The tracker now lists Alpha, while the window still shows no rows, since nothing
				// has fetched again.
				waitForRows(t3, 1, 0);
				onEdt(new Runnable()
				{
					public void run()
					{
						ti.reload.doClick();
					}
				});
				waitFor("servers of " + t3, 10000, new Callable<Boolean>()
				{
					public Boolean call()
					{
						// The info line must show the formatted server count, no longer the
						// earlier error.
						return ti.info.getText().equals(MessageFormat.format(text("trackerServerLength"), new Object[] { new Integer(1), new Integer(1) }));
					}
				});
			}
			finally
			{
				// Closed in finally, so a failed wait does not leave this tracker running.
				tracker3.close();
			}
			ti.frame.setVisible(false);
		}
		finally
		{
			// Both trackers are closed whether the test passes or fails.
			tracker1.close();
			tracker2.close();
		}
	}
}
