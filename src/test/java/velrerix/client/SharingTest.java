package velrerix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static velrerix.client.ClientTestSupport.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import velrerix.graphics.ArrayListTableModel;
import velrerix.hotline.HLProtocol;
import velrerix.hotline.HLTracker;
import velrerix.server.ServerInterface;
import velrerix.server.ServerRig;
import velrerix.stubs.Tracker;
import velrerix.utils.DroppedLocationEvent;
import velrerix.utils.LoggerUIPanel;
import velrerix.utils.vam.VirtualAliasManager;

/**
 * The Sharing window (the server hosted by the client, issue 11), opened from the menu of the
 * running client and driven through its fields and buttons. Its CustomSecurityManager stays
 * installed in this JVM: every check but the ban check at accept passes, and the tests leave the
 * ban list empty.
 */
public class SharingTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static Shell shell;
	static SharingInterface si;
	static File home, logs;
	static String encoding;

	/**
	 * Opens Sharing setup once with a guest account in the server's accounts file, and sets a free
	 * port and a shared folder through the window's fields.
	 */
	@BeforeClass
	public static void open() throws Exception
	{
		shell = startClient();
		home = tmp.newFolder("shared");
		logs = tmp.newFolder("logs");
		write(new File(Main.CONFIGURATION_DIRECTORY, "accounts"), "guest:Guest:" + (-1L & ~0x10000000L) + ":\n");
		Main.rlo.setProperty("Path.Downloads.Default", tmp.newFolder("downloads"));
		Main.rlo.setProperty("Path.Downloads.Behaviour", "DefaultFolderDontAsk");
		Main.rlo.setBooleanProperty("Toggle.QueueDownloads", false);
		Main.rlo.setProperty("MacFileMethod", "Split");
		clickMenu(shell, "SharingSetup");
		waitFor("sharing window", 20000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Main.sharingInterface != null && Main.sharingInterface.f.isShowing();
			}
		});
		si = Main.sharingInterface;
		encoding = si.hls.getEncoding();
		final int port = ServerRig.freePorts();
		onEdt(new Runnable()
		{
			public void run()
			{
				enter(info().getHomeDirInputField(), home.getPath());
				((JTextField) find(info(), JTextField.class, info().getPortString())).setText("" + port);
			}
		});
	}

	/**
	 * Stops the server and gives the other servers of this JVM back the encoding that its start
	 * set for all of them (HLServer keeps it in a static field).
	 */
	@AfterClass
	public static void stopServer() throws Exception
	{
		stop();
		si.hls.setEncoding(encoding);
	}

	static ServerBasicInfoSettingPanel info()
	{
		try
		{
			java.lang.reflect.Field f = SharingInterface.class.getDeclaredField("basicInfoPanel");
			f.setAccessible(true);
			return (ServerBasicInfoSettingPanel) f.get(si);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Types the text into the field and presses Enter. */
	static void enter(JTextField field, String value)
	{
		field.setText(value);
		field.postActionEvent();
	}

	static void click(final AbstractButton b) throws Exception
	{
		onEdt(new Runnable()
		{
			public void run()
			{
				b.doClick();
			}
		});
	}

	static void start() throws Exception
	{
		if (!si.serverRunning())
			click(si.startStop);
		waitFor("server ready", 20000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return si.admin.isEnabled();
			}
		});
	}

	static void stop() throws Exception
	{
		if (si.serverRunning())
			click(si.startStop);
		waitFor("server stopped", 20000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !si.serverRunning() && si.startStop.getText().equals(text("menuStart"));
			}
		});
	}

	static String status(int index)
	{
		return si.serverStatusPanel.values[index].getText();
	}

	static void waitStatus(final int index, final String value) throws Exception
	{
		waitFor("status " + index + " " + value, 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return status(index).equals(value);
			}
		});
	}

	/** Waits for a showing window holding a component of that type (a JOptionPane: whose message ends so) and returns it. */
	static Component showing(final Class type, final String messageEnd) throws Exception
	{
		final Component[] c = new Component[1];
		waitFor(type.getName(), 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				Window[] ws = Window.getWindows();
				for (int i = 0; i < ws.length; i++)
				{
					Component x = ws[i].isShowing() ? find(ws[i], type, null) : null;
					if (x != null && (messageEnd == null || ((JOptionPane) x).getMessage().toString().replaceAll("\\s+", " ").endsWith(messageEnd)))
						c[0] = x;
				}
				return c[0] != null;
			}
		});
		return c[0];
	}

	/** Clicks Admin and returns the connection it opens, once logged in. */
	static ConnectionInterface admin() throws Exception
	{
		click(si.admin);
		final Machine[] m = new Machine[1];
		waitFor("admin logged in", 20000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				for (Iterator i = Main.getMachines(); i.hasNext();)
				{
					Machine x = (Machine) i.next();
					if (x.getLogin().equals(si.adminAccount.login) && x.isConnected())
						m[0] = x;
				}
				return m[0] != null;
			}
		});
		return (ConnectionInterface) m[0].rli;
	}

	static void close(final ConnectionInterface ci) throws Exception
	{
		onEdt(new Runnable()
		{
			public void run()
			{
				ci.close();
			}
		});
	}

	/** C35: name and folder are taken on Enter, a missing folder is refused with the code's message, the limits apply at the start and are kept. */
	@Test(timeout = 60000)
	public void configure() throws Exception
	{
		stop();
		onEdt(new Runnable()
		{
			public void run()
			{
				enter(info().getServerNameInputField(), "Shared Here");
				enter(info().getHomeDirInputField(), new File(home, "missing").getPath());
				si.serverStatusPanel.accessConfigFields[0].setText("7");
			}
		});
		assertEquals("Shared Here", si.hls.getServerName());
		assertEquals("Shared Here", Main.rlo.getStringProperty("ServerName"));
		JOptionPane pane = (JOptionPane) showing(JOptionPane.class, " does not exist. " + text("SelectAnotherHomeDirectory"));
		click((AbstractButton) find(pane, AbstractButton.class, text("ok")));
		assertEquals(home, si.hls.getHomeDirectory());
		assertEquals(home, Main.rlo.getProperty("Path.ServerHome"));
		start();
		assertEquals(7, si.hls.getMaximumUsers());
		assertEquals(Integer.parseInt(info().getPortString()), si.hls.getPort());
		click(si.cancel);
		assertFalse(si.f.isShowing());
		assertEquals(new Integer(7), Main.rlo.getProperty("MaximumUsers"));
	}

	/** C36: Start, the status counting a user and a download, Stop. */
	@Test(timeout = 60000)
	public void startCountAndStop() throws Exception
	{
		stop();
		Files.write(new File(home, "doc.txt").toPath(), "document".getBytes());
		start();
		assertEquals(text("menuStop"), si.startStop.getText());
		assertFalse(status(ServerStatusPanel.SINCE).equals("--"));
		ConnectionInterface guest = connect(si.hls.getPort(), "guest", "", "Visitor");
		waitStatus(ServerStatusPanel.CURRENTLY_CONNECTED, "1");
		waitStatus(ServerStatusPanel.CONNECTION_COUNTER, "1");
		guest.tripFiles.download(entry(guest, "doc.txt"));
		waitStatus(ServerStatusPanel.DOWNLOAD_COUNTER, "1");
		close(guest);
		waitStatus(ServerStatusPanel.CURRENTLY_CONNECTED, "0");
		stop();
		waitStatus(ServerStatusPanel.DOWNLOAD_COUNTER, "0");
		assertEquals("--", status(ServerStatusPanel.SINCE));
		assertTrue(si.serverLogPanel.textArea.getText().contains("Server shut down complete."));
	}

	/**
	 * Waits for the name in the connection's file list. The list is asked for again only when no
	 * transfer runs and at most once a second, as the server drops a client that floods it.
	 */
	static FilesInterface.Entry entry(final ConnectionInterface ci, final String name) throws Exception
	{
		final FilesInterface.Entry[] e = new FilesInterface.Entry[1];
		final long[] reloaded = new long[1];
		waitFor(name + " listed", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				Object[] es = ci.tripFiles.model.toArray();
				for (int i = 0; i < es.length; i++)
					if (((FilesInterface.Entry) es[i]).file.fileName.equals(name))
						e[0] = (FilesInterface.Entry) es[i];
				if (e[0] == null && ci.rlm.transfers.isEmpty() && System.currentTimeMillis() - reloaded[0] >= 1000)
				{
					ci.tripFiles.reload();
					reloaded[0] = System.currentTimeMillis();
				}
				return e[0] != null;
			}
		});
		return e[0];
	}

	/** C37: Admin opens an administrator session named after the server; at the client's start ServerAutoStart and AdminAutoConnect do it unasked. */
	@Test(timeout = 60000)
	public void adminConnects() throws Exception
	{
		start();
		ConnectionInterface ci = admin();
		assertEquals(info().getAdminNick(), ci.rlm.getNick());
		assertEquals(-1L, si.adminAccount.privileges);
		close(ci);

		File childHome = childHome("child", "ServerAutoStart", "AdminAutoConnect", "TrashDirActive");
		String out = runChild(childHome, AutoStartChild.class);
		assertTrue(out, out.contains("admin connected, trash active true, field true"));
	}

	/** A home for a child client, whose stored options have these toggles on and a free server port. */
	File childHome(String name, String... toggles) throws Exception
	{
		File childHome = tmp.newFolder(name);
		new File(childHome, ".velrerixgl").mkdirs();
		for (int i = 0; i < toggles.length; i++)
			Main.rlo.setBooleanProperty(toggles[i], true);
		Main.rlo.setProperty("ServerPort", "" + ServerRig.freePorts());
		try
		{
			Main.rlo.store(new File(childHome, ".velrerixgl/options.dat"));
		}
		finally
		{
			for (int i = 0; i < toggles.length; i++)
				Main.rlo.setBooleanProperty(toggles[i], false);
		}
		return childHome;
	}

	/** C36: where the host's own name does not resolve, the started server's Stop and Admin buttons are enabled all the same. */
	@Test(timeout = 60000)
	public void startWithUnresolvableHostName() throws Exception
	{
		File childHome = childHome("unresolved", "ServerAutoStart");
		File hosts = new File(childHome, "hosts");
		write(hosts, "127.0.0.1 localhost\n");
		String out = runChild(childHome, UnresolvedHostChild.class, hosts.getPath());
		assertTrue(out, out.contains("stop and admin enabled"));
	}

	/** The client started with ServerAutoStart where the host's own name does not resolve (hosts file args[0]). */
	public static class UnresolvedHostChild
	{
		public static void main(String[] args) throws Exception
		{
			System.setProperty("jdk.net.hosts.file", args[0]);
			Main.main(new String[0]);
			try
			{
				waitFor("stop and admin enabled", 20000, new Callable<Boolean>()
				{
					public Boolean call()
					{
						SharingInterface si = Main.sharingInterface;
						return si != null && si.serverRunning() && si.startStop.isEnabled() && si.admin.isEnabled();
					}
				});
			}
			catch (AssertionError e)
			{
				System.out.println(e.getMessage());
				System.exit(4);
			}
			System.out.println("stop and admin enabled");
			System.exit(0);
		}
	}

	/** The client started with ServerAutoStart, AdminAutoConnect and the trash folder's use stored. */
	public static class AutoStartChild
	{
		public static void main(String[] args) throws Exception
		{
			Main.main(new String[0]);
			waitFor("admin session", 20000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					Iterator i = Main.getMachines();
					return Main.sharingInterface != null && Main.sharingInterface.serverRunning() && i.hasNext()
							&& ((Machine) i.next()).isConnected();
				}
			});
			si = Main.sharingInterface;
			System.out.println("admin connected, trash active " + si.hls.isTrashDirectoryActive() + ", field " + info().getTrashDirInputField().isEnabled());
			System.exit(0);
		}
	}

	/** C38: a tracker added, enabled and applied gets the server's registration, and lists it. */
	@Test(timeout = 60000)
	public void registersWithTracker() throws Exception
	{
		Tracker tracker = new Tracker(InetAddress.getByName("127.0.0.9"), 0, 5499);
		tracker.start();
		try
		{
			stop();
			final ServerTrackerPanel2 panel = si.serverTrackerPanel2;
			final JTable table = (JTable) find(panel, JTable.class, null);
			onEdt(new Runnable()
			{
				public void run()
				{
					((JTextField) find(panel, JTextField.class, "")).setText("127.0.0.9");
					((AbstractButton) find(panel, AbstractButton.class, text("add"))).doClick();
					table.setValueAt(Boolean.TRUE, table.getRowCount() - 1, 0);
					panel.getApplyChangeButton().doClick();
				}
			});
			start();
			final HLTracker ht = new HLTracker("127.0.0.9", tracker.getListPort());
			waitFor("server listed", 10000, new Callable<Boolean>()
			{
				public Boolean call() throws Exception
				{
					HLProtocol.ServerInfo[] list = ht.getServerList();
					return list.length == 1 && list[0].name.equals(si.hls.getServerName()) && list[0].port == si.hls.getPort();
				}
			});
			waitFor("uplink shown", 10000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return text("ServerUplinkStatus.Success").equals(table.getValueAt(table.getRowCount() - 1, 4));
				}
			});
		}
		finally
		{
			tracker.close();
		}
	}

	/** C39: an added pattern refuses a client from that address at accept (an IPv6 client is let in), a bad pattern is refused. */
	@Test(timeout = 60000)
	public void banRefusesAddress() throws Exception
	{
		start();
		final BanManagerPanel panel = si.banManagerPanel;
		final JTable table = (JTable) find(panel, JTable.class, null);
		final JTextField input = (JTextField) find(panel, JTextField.class, null);
		final AbstractButton add = (AbstractButton) find(panel, AbstractButton.class, text("add"));
		onEdt(new Runnable()
		{
			public void run()
			{
				input.setText("127.0-10.*");
				add.doClick();
			}
		});
		assertEquals(0, table.getRowCount());
		assertEquals("127.0-10.*", input.getText());
		try
		{
			onEdt(new Runnable()
			{
				public void run()
				{
					input.setText("127.0.*.1-9");
					add.doClick();
				}
			});
			assertEquals(1, table.getRowCount());
			Socket s = new Socket("127.0.0.1", si.hls.getPort());
			s.setSoTimeout(5000);
			assertEquals(-1, s.getInputStream().read());
			s.close();
			waitFor("refusal logged", 5000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return si.serverLogPanel.textArea.getText().contains("127.0.0.1 [/127.0.0.1] is on the ban list. Disconnected.");
				}
			});
			try
			{
				s = new Socket("::1", si.hls.getPort());
				s.setSoTimeout(1000);
				try
				{
					s.getInputStream().read();
					fail("IPv6 client refused");
				}
				catch (SocketTimeoutException e)
				{
					// let in, as no ban pattern matches an IPv6 address
				}
				s.close();
				assertTrue(si.serverRunning());
			}
			catch (SocketException noIPv6)
			{
			}
		}
		finally
		{
			onEdt(new Runnable()
			{
				public void run()
				{
					table.setRowSelectionInterval(0, 0);
					((AbstractButton) find(panel, AbstractButton.class, text("removeSelection"))).doClick();
				}
			});
		}
		assertEquals(0, si.banManagerPanel.getModel().getAddressList().size());
	}

	/** C39's table model: columns and rows of uneven length, and values set beyond the table, leave every cell readable and every column named. */
	@Test
	public void tableModelKeepsColumnsInStep()
	{
		ArrayListTableModel m = new ArrayListTableModel();
		m.addColumn("a", new ArrayList(Arrays.asList(new String[] { "a0", "a1" })));
		m.addColumn("b", new ArrayList(Arrays.asList(new String[] { "b0" })));
		assertEquals(2, m.getRowCount());
		assertEquals("a1", m.getValueAt(1, 0));
		m.addRow(new ArrayList(Arrays.asList(new String[] { "a2" })));
		assertEquals("", m.getValueAt(2, 1));
		m.addValueAt("d1", 1, 3);
		m.addValueAt("c4", 4, 2);
		assertEquals(4, m.getColumnCount());
		assertEquals(5, m.getRowCount());
		assertEquals(Object.class, m.getColumnClass(3));
		assertEquals("", m.getColumnName(3));
		assertEquals("d1", m.getValueAt(1, 3));
		assertEquals("c4", m.getValueAt(4, 2));
		assertEquals("", m.getValueAt(4, 0));
		m.addColumn("e", new ArrayList(Arrays.asList(new String[] { "e0", "e1", "e2", "e3", "e4", "e5" })));
		assertEquals(6, m.getRowCount());
		assertEquals("", m.getValueAt(5, 3));
	}

	/** C40: a real file put in the alias manager, its alias dropped on the admin's file browser, is listed and downloadable in that folder. */
	@Test(timeout = 60000)
	public void aliasDownloadableInSecondFolder() throws Exception
	{
		File real = new File(tmp.newFolder("first"), "song.txt");
		Files.write(real.toPath(), "real content".getBytes());
		start();
		ConnectionInterface ci = admin();
		final VirtualAliasManager vam = si.vam;
		assertTrue(vam.getVAMTableModel().addFileListItem(real));
		onEdt(new Runnable()
		{
			public void run()
			{
				int row = vam.getJTable().getRowCount() - 1;
				vam.getJTable().setRowSelectionInterval(row, row);
			}
		});
		File alias = (File) ((List) vam.getTransferData(DataFlavor.javaFileListFlavor)).get(0);
		ci.tripFiles.dropped(new DroppedLocationEvent(ci.tripFiles, alias));

		ConnectionInterface guest = connect(si.hls.getPort(), "guest", "", "Listener");
		FilesInterface.Entry e = entry(guest, "song.txt.vaf");
		assertEquals(12, e.file.fileSize);
		guest.tripFiles.download(e);
		final File got = new File((File) Main.rlo.getProperty("Path.Downloads.Default"), "song.txt.vaf");
		waitFor("alias downloaded", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return got.length() == 12;
			}
		});
		assertEquals("real content", new String(Files.readAllBytes(got.toPath())));
		close(guest);
		close(ci);
	}

	/**
	 * C40: two real files of one name each drag an alias holding their own row's ID; an alias
	 * whose ID is no longer in the map, dropped on the admin's browser, is uploaded as it is.
	 */
	@Test(timeout = 60000)
	public void aliasFilesHoldTheirRowsID() throws Exception
	{
		final VirtualAliasManager vam = si.vam;
		for (int i = 0; i < 2; i++)
		{
			File real = new File(tmp.newFolder(), "same.txt");
			assertTrue(vam.getVAMTableModel().addFileListItem(real));
			final int row = vam.getJTable().getRowCount() - 1;
			onEdt(new Runnable()
			{
				public void run()
				{
					vam.getJTable().setRowSelectionInterval(row, row);
				}
			});
			File alias = (File) ((List) vam.getTransferData(DataFlavor.javaFileListFlavor)).get(0);
			assertEquals(vam.getVAMTableModel().getIDList().get(row), new String(Files.readAllBytes(alias.toPath())));
		}
		start();
		ConnectionInterface ci = admin();
		File stale = new File(tmp.newFolder(), "gone.txt.vaf");
		Files.write(stale.toPath(), "12345".getBytes());
		ci.tripFiles.dropped(new DroppedLocationEvent(ci.tripFiles, stale));
		assertEquals(5, entry(ci, "gone.txt.vaf").file.fileSize);
		close(ci);
	}

	/**
	 * C41: a log folder that is not there yet is made, with the month's folder if ticked; the
	 * names take the date of the day the file is made, not of the day the panel was made (26
	 * hours earlier by the time zones here).
	 */
	@Test(timeout = 60000)
	public void logFileMadeInNewFolderWithTodaysDate() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		try
		{
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
			LoggerUIPanel panel = new LoggerUIPanel(Main.rlo);
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
			Date now = new Date();
			File folder = new File(tmp.getRoot(), "not/yet");
			panel.setLogFolderFieldPath(folder.getPath());
			File made = new File(folder, new SimpleDateFormat("dd").format(now));
			assertEquals(made, panel.createLogFile());
			assertTrue(made.isFile());
			click((AbstractButton) find(panel, AbstractButton.class, text(LoggerUIPanel.KEY_CHECK_CREATE_FOLDER_PER_MONTH)));
			panel.setLogFolderFieldPath(new File(folder, "deeper").getPath());
			made = new File(new File(new File(folder, "deeper"), new SimpleDateFormat("yyyyMM").format(now)), made.getName());
			assertEquals(made, panel.createLogFile());
			assertTrue(made.isFile());
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	/** C41: with filing ticked and a log folder browsed to, a server event shows in the Log tab and goes into the log file. */
	@Test(timeout = 60000)
	public void logShownAndWritten() throws Exception
	{
		stop();
		final AbstractButton check = (AbstractButton) find(si.serverLogPanel, AbstractButton.class,
				text(LoggerUIPanel.KEY_CHECK_LOG_AVAILABILITY));
		if (!check.isSelected())
			click(check);
		final AbstractButton browse = (AbstractButton) find(si.serverLogPanel, AbstractButton.class,
				text(LoggerUIPanel.KEY_LOG_FOLDER_BROWSE));
		javax.swing.SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				browse.doClick();
			}
		});
		final JFileChooser fc = (JFileChooser) showing(JFileChooser.class, null);
		onEdt(new Runnable()
		{
			public void run()
			{
				fc.setCurrentDirectory(logs.getParentFile());
				fc.setSelectedFile(logs);
				((AbstractButton) find(fc, AbstractButton.class, text("Select"))).doClick();
			}
		});
		waitFor("folder taken", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return si.serverLogPanel.getLogFolderPath().startsWith(logs.getPath() + File.separator);
			}
		});
		TimeZone zone = TimeZone.getDefault();
		try
		{
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
			start();
			ConnectionInterface guest = connect(si.hls.getPort(), "guest", "", "Logged");
			close(guest);
			// the guest's leave is filed too, so no server thread writes the log while the day changes below
			waitFor("log shown and filed", 10000, new Callable<Boolean>()
			{
				public Boolean call() throws Exception
				{
					File[] fs = logs.listFiles();
					String filed = fs.length == 1 ? new String(Files.readAllBytes(fs[0].toPath())) : "";
					return si.serverLogPanel.textArea.getText().contains("now known as Logged")
							&& filed.contains("now known as Logged") && filed.contains("Connection closed.");
				}
			});
			// 26 hours later by the clock, the running server files into the new day's log
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
			si.logLine("next day");
			File today = new File(si.serverLogPanel.getLogFolderPath());
			assertEquals(2, logs.listFiles().length);
			assertTrue(new String(Files.readAllBytes(today.toPath())).contains("next day"));
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	/** L09: a tracker entered in the older sharing window is shown again by the next one, and its password field holds no address. */
	@Test(timeout = 60000)
	public void olderSharingWindowRestoresTracker() throws Exception
	{
		final ServerInterface[] w = new ServerInterface[2];
		try
		{
			for (int i = 0; i < w.length; i++)
			{
				final int n = i;
				onEdt(new Runnable()
				{
					public void run()
					{
						w[n] = new ServerInterface(Main.rlo);
						if (n == 0)
							enter(trackerFields(w[0], "addresses")[1], "127.0.0.1");
					}
				});
			}
			assertEquals(InetAddress.getByName("127.0.0.1").getHostName(), trackerFields(w[1], "addresses")[1].getText());
			assertEquals("", trackerFields(w[1], "passwords")[1].getText());
			assertEquals("", trackerFields(w[1], "addresses")[0].getText());
		}
		finally
		{
			Main.rlo.setProperty("ServerTrackerAddress1", null);
			for (int i = 0; i < w.length; i++)
				if (w[i] != null)
					((Window) field(w[i], "f")).dispose();
		}
	}


	/** The tracker address or password fields of a ServerInterface. */
	static JTextField[] trackerFields(ServerInterface w, String name)
	{
		return (JTextField[]) field(field(w, "serverTrackerPanel"), name);
	}
}
