package velrerix.client;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import velrerix.Version;
import velrerix.hotline.HLIconFile;
import velrerix.locales.URLResourceBundle;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;
import velrerix.utils.MemoryMeterFrame;
import velrerix.utils.SystemEventHandler;
import velrerix.utils.TextUtils;

/**
 * Start of the client: builds the options, the resource bundle, the images and sounds, and opens
 * the first main window. Holds the state every window shares: the open windows, the live
 * connections and the tool windows that are created once.
 */
public class Main
{
	/** Base name of the user interface resource bundle. */
	static final String BUNDLE_BASE_NAME = "velrerix.client.Resources";

	/** Images of the "FunctionIcons" set, in the order of Options' *_ICON constants. */
	static final String[] FUNCTION_ICONS = {
		"img/chat.gif", "img/news.gif", "img/files.gif", "img/message.gif", "img/stop.gif",
		"img/disconnect.gif", "img/user.gif", "img/upload.gif", "img/download.gif",
		"img/refresh.gif", "img/trash.gif", "img/folder.gif", "img/find.gif", "img/info.gif",
		"img/spacer.gif", "img/newuser.gif", "img/openuser.gif", "img/fakered.gif",
		"img/setaway.gif", "img/blockdl.gif", "img/visibility.gif", "img/changenickicon.gif",
		"img/broadcast.gif", "img/flatnews.gif", "img/threadednews.gif" };

	/** Images of the "Spinner" set. */
	static final String[] SPINNER_IMAGES = { "img/spinner.gif" };

	/** Name of the icon library file, looked for in the configuration folder and the working folder. */
	static final String ICON_FILE_NAME = "hotline.dat";

	public static ResourceBundle rsrcb;
	public static Options rlo;
	public static File CONFIGURATION_DIRECTORY;
	public static File CONFIGURATION_FILE;
	public static HLIconFile iconFile;
	public static MemoryMeterFrame mmf;
	public static SharingInterface sharingInterface;
	public static TrackerInterface tubeTracker;
	public static BookmarkInterface tubeBookmarks;
	public static AboutInterface tubeAboutInterface;
	public static ManualInterface tubeManualInterface;
	public static OptionsInterface rloInterface;
	public static SystemEventHandler systemEvents;

	/** The open main windows. */
	public static Vector shells = new Vector();

	/** The live connections. */
	static Vector machines = new Vector();

	static Shell activeShell;

	/**
	 * Starts the client. "-debug" turns the debug output on.
	 */
	public static void main(String[] args)
	{
		// The bundle files are read byte for byte; EncodingUtil.convert decodes their values.
		System.setProperty("java.util.PropertyResourceBundle.encoding", "ISO-8859-1");
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("-debug"))
				DebuggerOutput.setEnabled(true);
		}

		CONFIGURATION_DIRECTORY = new File(System.getProperty("user.home"), ".velrerixgl");
		CONFIGURATION_DIRECTORY.mkdirs();
		CONFIGURATION_FILE = new File(CONFIGURATION_DIRECTORY, "options.dat");

		Options o = new Options();
		if (CONFIGURATION_FILE.exists())
			o.load(CONFIGURATION_FILE);

		Locale locale = Locale.getDefault();
		if (o.properties != null && o.getProperty("locale") instanceof Locale)
			locale = (Locale) o.getProperty("locale");

		try
		{
			URLResourceBundle.init(BUNDLE_BASE_NAME, locale, new java.net.URL[] { CONFIGURATION_DIRECTORY.toURI().toURL() });
			rsrcb = URLResourceBundle.getResourceBundle();
		}
		catch (Exception e)
		{
			try
			{
				rsrcb = ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale);
			}
			catch (Exception e2)
			{
				System.err.println("Cannot load the resource bundle " + BUNDLE_BASE_NAME + ": " + e2);
				if (!java.awt.GraphicsEnvironment.isHeadless())
					JOptionPane.showMessageDialog(null, "Cannot load the resource bundle " + BUNDLE_BASE_NAME + ".");
				System.exit(1);
			}
		}
		o.setResourceBundle(rsrcb);
		rlo = o;

		GraphicUtils.startSplashScreen(EncodingUtil.convert(rsrcb, "applicationName"), getVersionCaption());

		rlo.setupDefaults();
		rlo.registerImageSet("FunctionIcons", FUNCTION_ICONS);
		rlo.registerImageSet("Spinner", SPINNER_IMAGES);
		rlo.registerAudioClips();

		File iconLibrary = new File(CONFIGURATION_DIRECTORY, ICON_FILE_NAME);
		if (!iconLibrary.exists() && new File(ICON_FILE_NAME).exists())
			iconLibrary = new File(ICON_FILE_NAME);
		try
		{
			// Neither here nor in the working folder: the library shipped with the program.
			if (!iconLibrary.exists())
				Files.copy(Main.class.getResourceAsStream(ICON_FILE_NAME), iconLibrary.toPath());
			iconFile = new HLIconFile(iconLibrary);
		}
		catch (Exception e)
		{
			DebuggerOutput.debug("Main: no icon library " + iconLibrary + ": " + e);
			iconFile = null;
		}

		if (rlo.getProperty("Toggle.ToolTip") != null)
			ToolTipManager.sharedInstance().setEnabled(rlo.getBooleanProperty("Toggle.ToolTip"));
		Toolkit.getDefaultToolkit().setDynamicLayout(rlo.getBooleanProperty("Toggle.LiveResizing"));
		if (rlo.getBooleanProperty("Toggle.UseSystemTrayIcon"))
			SystemTrayIcon.install();

		systemEvents = new SystemEventHandler()
		{
			public void handleQuit()
			{
				quit();
			}

			public void handleOpenDocument(File f)
			{
			}

			public void handlePrintDocument(File f)
			{
			}

			public void handleAbout()
			{
			}
		};

		if (rlo.getBooleanProperty("ServerAutoStart"))
		{
			try
			{
				sharingInterface = new SharingInterface(rlo);
				sharingInterface.createAndStartServer();
			}
			catch (Exception e)
			{
				DebuggerOutput.stackTrace(e);
			}
		}

		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					new Shell();
				}
			});
		}
		catch (Exception e)
		{
			DebuggerOutput.stackTrace(e);
		}
		GraphicUtils.endSplashScreen();
	}

	/**
	 * Saves the window place, closes every connection and tool window, stores the options and
	 * exits. Each step runs on its own, since this is also where a failed menu action ends.
	 */
	static void quit()
	{
		try
		{
			int transfers = 0;
			Iterator i = getShells();
			while (i.hasNext())
				transfers += ((Shell) i.next()).activeTransfers;
			// As when a window closes: transfers stop, so ask first.
			if (transfers > 0 && JOptionPane.showConfirmDialog(getActiveShell() == null ? null : getActiveShell().f,
					TextUtils.wordWrap(EncodingUtil.convert(rsrcb, "quitMessage"), 40),
					EncodingUtil.convert(rsrcb, "quitQuestion"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return;
		}
		catch (Exception e)
		{
			DebuggerOutput.stackTrace(e);
		}
		try
		{
			Shell s = getActiveShell();
			if (rlo.getBooleanProperty("Toggle.RememberWindowPositions") && s != null && s.f != null)
			{
				rlo.setProperty("WindowLocation.Main", s.f.getLocation());
				rlo.setProperty("WindowDimension.Main", s.f.getSize());
			}
		}
		catch (Exception e)
		{
			DebuggerOutput.stackTrace(e);
		}
		Iterator i = getShells();
		while (i.hasNext())
		{
			Object[] cis = ((Shell) i.next()).connections.values().toArray();
			for (int c = 0; c < cis.length; c++)
			{
				try
				{
					((ConnectionInterface) cis[c]).close();
				}
				catch (Exception e)
				{
					DebuggerOutput.stackTrace(e);
				}
			}
		}
		try
		{
			if (tubeTracker != null)
				tubeTracker.close();
		}
		catch (Exception e)
		{
			DebuggerOutput.stackTrace(e);
		}
		try
		{
			if (sharingInterface != null)
				sharingInterface.close();
		}
		catch (Exception e)
		{
			DebuggerOutput.stackTrace(e);
		}
		try
		{
			if (mmf != null)
				mmf.processStop();
		}
		catch (Exception e)
		{
			DebuggerOutput.stackTrace(e);
		}
		try
		{
			rlo.store(CONFIGURATION_FILE);
		}
		catch (Exception e)
		{
			DebuggerOutput.stackTrace(e);
		}
		System.exit(0);
	}

	public static void addShell(Shell s)
	{
		shells.addElement(s);
	}

	/**
	 * Forgets a closed window. Another open window becomes the active one; closing the last
	 * window quits.
	 */
	public static void removeShell(Shell s)
	{
		shells.removeElement(s);
		synchronized (shells)
		{
			if (activeShell == s)
				activeShell = shells.isEmpty() ? null : (Shell) shells.lastElement();
		}
		if (shells.isEmpty())
			systemEvents.handleQuit();
	}

	public static void setActiveShell(Shell s)
	{
		activeShell = s;
	}

	public static Shell getActiveShell()
	{
		return activeShell;
	}

	/**
	 * Iterates a copy of the window list, so windows may open and close meanwhile.
	 */
	public static Iterator getShells()
	{
		return new Vector(shells).iterator();
	}

	static void addMachine(Machine m)
	{
		if (!machines.contains(m))
			machines.addElement(m);
	}

	static void removeMachine(Machine m)
	{
		machines.removeElement(m);
	}

	/**
	 * Iterates a copy of the live connections.
	 */
	public static Iterator getMachines()
	{
		return new Vector(machines).iterator();
	}

	public static String getVersionCaption()
	{
		return Version.VERSION + Version.RELEASE_TYPE + " (" + Version.BUILD_DATE + ")" + Version.OPTIONS;
	}
}
