package velrerix.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import velrerix.crypto.UnixCrypt;
import velrerix.hotline.HLClient;
import velrerix.hotline.HLServer;
import velrerix.server.AccountsTable;
import velrerix.server.Agreement;
import velrerix.server.ServerRig;
import velrerix.utils.EncodingUtil;

/**
 * Test helper: starts the client as the program does (once per JVM, with its configuration
 * folder in a temporary home), starts project servers on loopback, connects, and drives the
 * windows (menu items, dialog buttons) on the event thread.
 */
public class ClientTestSupport
{
	static File home;
	static Shell firstShell;
	/** Exceptions that reached the top of the event thread. */
	public static java.util.Vector edtErrors = new java.util.Vector();

	/**
	 * Starts the client once: user.home points at a temporary folder, then Main.main runs.
	 */
	public static synchronized Shell startClient() throws Exception
	{
		if (firstShell == null)
		{
			final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
			{
				public void uncaughtException(Thread t, Throwable e)
				{
					if (t.getName().startsWith("AWT-EventQueue"))
						edtErrors.addElement(e);
					if (old != null)
						old.uncaughtException(t, e);
					else
						e.printStackTrace();
				}
			});
			home = Files.createTempDirectory("velrerix-client").toFile();
			System.setProperty("user.home", home.getPath());
			Main.main(new String[0]);
			firstShell = Main.getActiveShell();
		}
		return firstShell;
	}

	/**
	 * A listening project server on 127.0.0.1 (free port and port + 1), named "TestServer", with
	 * the accounts admin/pw (every privilege) and guest/"" (every privilege but skipping the agreement), and an agreement if given.
	 */
	public static HLServer startServer(File dir, String agreement) throws Exception
	{
		dir.mkdirs();
		final HLServer hls = new HLServer();
		hls.setPort(ServerRig.freePorts());
		hls.setAddress(InetAddress.getByName("127.0.0.1"));
		hls.setServerName("TestServer");
		File files = new File(dir, "files");
		files.mkdirs();
		hls.setHomeDirectory(files);
		File accounts = new File(dir, "accounts");
		write(accounts, "admin:Admin:-1:" + UnixCrypt.crypt("aa", "pw") + "\nguest:Guest:" + (-1L & ~0x10000000L) + ":\n");
		AccountsTable at = new AccountsTable(hls, accounts);
		at.load();
		hls.setAccountsTable(at);
		if (agreement != null)
		{
			File af = new File(dir, "agreement");
			write(af, agreement);
			Agreement ag = new Agreement(hls, af);
			ag.load();
			hls.setAgreement(ag);
		}
		Thread t = new Thread("test server")
		{
			public void run()
			{
				try
				{
					hls.listen();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
		waitFor("server listening", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				try
				{
					new Socket("127.0.0.1", hls.getPort()).close();
					return true;
				}
				catch (Exception e)
				{
					return false;
				}
			}
		});
		return hls;
	}

	static void write(File f, String text) throws Exception
	{
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
	}

	/**
	 * Starts main with args in a JVM of its own whose user.home and working folder are dir; its
	 * output goes to dir/out.txt.
	 */
	public static Process startChild(File dir, Class main, String... args) throws Exception
	{
		java.util.Vector cmd = new java.util.Vector(java.util.Arrays.asList(new String[] {
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Djava.security.manager=allow",
				"-Duser.home=" + dir.getPath(), "-cp", System.getProperty("java.class.path"), main.getName() }));
		cmd.addAll(java.util.Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(dir);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "out.txt"));
		return pb.start();
	}

	/**
	 * Runs main as startChild does; returns its output once it has exited 0.
	 */
	public static String runChild(File dir, Class main, String... args) throws Exception
	{
		int status = startChild(dir, main, args).waitFor();
		String out = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()));
		if (status != 0)
			throw new AssertionError("exit " + status + ": " + out);
		return out;
	}

	/**
	 * Opens a connection as the New connection dialog does (agreement accepted automatically)
	 * and waits until it is logged in.
	 */
	public static ConnectionInterface connect(final int port, final String login, final String pw, final String nick) throws Exception
	{
		final ConnectionInterface[] ci = new ConnectionInterface[1];
		onEdt(new Runnable()
		{
			public void run()
			{
				ci[0] = new ConnectionInterface("127.0.0.1", port, login, pw, "", nick,
						"ISO-8859-1", false, true, false);
			}
		});
		try
		{
			waitFor("login of " + nick, 10000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return ci[0].rlm.isConnected();
				}
			});
		}
		catch (AssertionError e)
		{
			StringBuffer state = new StringBuffer(e.getMessage() + " (closed " + ci[0].closed + ")");
			java.util.Map traces = Thread.getAllStackTraces();
			for (java.util.Iterator i = traces.keySet().iterator(); i.hasNext();)
			{
				Thread t = (Thread) i.next();
				if (t.getName().startsWith("Connect") || t.getName().startsWith("AWT-EventQueue"))
					state.append("\n").append(t.getName()).append(java.util.Arrays.asList((Object[]) traces.get(t)));
			}
			throw new AssertionError(state.toString());
		}
		return ci[0];
	}

	/**
	 * Polls until the condition holds; fails after ms milliseconds.
	 */
	public static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.call().booleanValue())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Reads a field of o, whatever its access. */
	static Object field(Object o, String name)
	{
		try
		{
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Puts out in place of the connection's output stream and returns the one it replaced; with
	 * null, every later write fails with "link down".
	 */
	static Object swapOutput(HLClient c, Object out) throws Exception
	{
		java.lang.reflect.Field output = HLClient.class.getDeclaredField("output");
		output.setAccessible(true);
		Object link = output.get(c);
		output.set(c, out != null ? out : new DataOutputStream(new OutputStream()
		{
			public void write(int b) throws IOException
			{
				throw new IOException("link down");
			}
		}));
		return link;
	}

	public static void onEdt(Runnable r) throws Exception
	{
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Clicks the menu item of a main window that sends this command; the click runs later on the
	 * event thread, so a modal dialog it opens does not block the caller.
	 */
	public static void clickMenu(Shell s, String command) throws Exception
	{
		final JMenuItem[] found = new JMenuItem[1];
		JMenuBar bar = s.f.getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++)
		{
			JMenu menu = bar.getMenu(m);
			for (int i = 0; i < menu.getItemCount(); i++)
				if (menu.getItem(i) != null && command.equals(menu.getItem(i).getActionCommand()))
					found[0] = menu.getItem(i);
		}
		if (found[0] == null)
			throw new AssertionError("no menu item for " + command);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				found[0].doClick();
			}
		});
	}

	/**
	 * Waits for a showing window whose title starts with titlePrefix and clicks its button with
	 * that text (later, on the event thread).
	 */
	public static void clickButton(final String titlePrefix, final String buttonText) throws Exception
	{
		final AbstractButton[] b = new AbstractButton[1];
		waitFor("button " + buttonText + " in " + titlePrefix, 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				b[0] = findButton(titlePrefix, buttonText);
				return b[0] != null;
			}
		});
		// A JOptionPane resets its value when its "shown" event arrives; clicking before that
		// would be undone.
		Thread.sleep(300);
		onEdt(new Runnable()
		{
			public void run()
			{
			}
		});
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				b[0].doClick();
			}
		});
	}

	/**
	 * The number of running keep-alive senders.
	 */
	public static int keepAlives()
	{
		int n = 0;
		Thread[] ts = Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
		for (int i = 0; i < ts.length; i++)
			if (ts[i] instanceof velrerix.hotline.PeriodicalPacketSender && ts[i].isAlive())
				n++;
		return n;
	}

	/**
	 * The English text of a bundle key.
	 */
	public static String text(String key)
	{
		return EncodingUtil.convert(Main.rsrcb, key);
	}

	static String title(Window w)
	{
		if (w instanceof Dialog)
			return ((Dialog) w).getTitle();
		if (w instanceof Frame)
			return ((Frame) w).getTitle();
		return null;
	}

	/**
	 * A showing window whose title starts with titlePrefix, or null.
	 */
	public static Window findWindow(String titlePrefix)
	{
		Window[] ws = Window.getWindows();
		for (int i = 0; i < ws.length; i++)
			if (ws[i].isShowing() && title(ws[i]) != null && title(ws[i]).startsWith(titlePrefix))
				return ws[i];
		return null;
	}

	/**
	 * The first component inside c (depth first) of that class which, when text is given, shows
	 * that text (a button or a text field); or null.
	 */
	public static Component find(Container c, Class type, String text)
	{
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++)
		{
			String t = cs[i] instanceof AbstractButton ? ((AbstractButton) cs[i]).getText()
					: cs[i] instanceof javax.swing.text.JTextComponent ? ((javax.swing.text.JTextComponent) cs[i]).getText() : null;
			if (type.isInstance(cs[i]) && (text == null || text.equals(t)))
				return cs[i];
			Component f = cs[i] instanceof Container ? find((Container) cs[i], type, text) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	static AbstractButton findButton(String titlePrefix, String text)
	{
		Window w = findWindow(titlePrefix);
		return w == null ? null : findButton(w, text);
	}

	static AbstractButton findButton(Container c, String text)
	{
		return (AbstractButton) find(c, AbstractButton.class, text);
	}
}
