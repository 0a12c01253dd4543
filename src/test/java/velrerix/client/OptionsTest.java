/*
 * Exercises the Options window as a user would: each test opens it from the Edit menu, changes its
 * panels' fields on the event thread, then presses Save or Cancel through press. Assertions then
 * read the stored options in Main.rlo and their effect on open connections, on a new login, or on
 * the menu and user list. Some tests start an HLServer in a temporary folder and connect;
 * closeConnections closes what Main still holds afterwards. Checks needing a fresh JVM (a restart,
 * a first run, the standalone mains) go through runChild and the nested Child class, whose printed
 * line the test matches.
 */
package velrerix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static velrerix.client.ClientTestSupport.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import velrerix.hotline.HLServer;
import velrerix.hotline.HLServerDispatcher;
import velrerix.hotline.iconlib.IconSelector;

/**
 * The Options window, icons and colours as a user runs them (issue 10): the window is opened
 * from the Edit menu of the running client, its fields are changed and Save or Cancel pressed.
 */
public class OptionsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One client for the whole class; every test drives this shell.
	 */
	static Shell shell;

	@BeforeClass
	public static void start() throws Exception
	{
		shell = startClient();
	}

	@After
	public void closeConnections() throws Exception
	{
		// Closes each machine's rli still held by Main, so one test's connections don't carry into
		// the next.
		Iterator i = Main.getMachines();
		while (i.hasNext())
			((Machine) i.next()).rli.close();
	}

	/** Opens the Options window from the Edit menu and returns its panel of that class. */
	static Component options(Class panel) throws Exception
	{
		clickMenu(shell, "ActivateOptions");
		waitFor("options window", 15000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The window counts as open once Main.rloInterface is set and the window shows;
				// the panel is then searched for inside it.
				return Main.rloInterface != null && OptionsInterface.f.isShowing();
			}
		});
		return find(OptionsInterface.f, panel, null);
	}

	/** Presses Save or Cancel and waits until the window hid (and, for Save, the options were stored and the windows updated). */
	static void press(String key) throws Exception
	{
		if (key.equals("menuSave"))
			Main.CONFIGURATION_FILE.delete();
		// The button is found by the window title, application name plus the Options label, and
		// the localized text of key.
		clickButton(text("applicationName") + " " + text("menuOptions"), text(key));
		waitFor(key, 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Cancel is done when the window is hidden and rloInterface is null; Save is done
				// when the window is hidden and the configuration file exists again.
				return !OptionsInterface.f.isShowing() && (Main.rloInterface == null || Main.CONFIGURATION_FILE.isFile());
			}
		});
		// The pause and the empty event-thread task let window updates queued after the save run
		// before the test checks them.
		Thread.sleep(300);
		onEdt(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	static HLServerDispatcher client(HLServer hls, String nick)
	{
		// The server-side client with that nick, or null when none matches.
		HLServerDispatcher[] cs = hls.getClients();
		for (int i = 0; i < cs.length; i++)
			if (nick.equals(cs[i].nick))
				return cs[i];
		return null;
	}

	/** The icons shown by an IconSelector page (their tool tips name them), the last one in last[0]. */
	static int icons(Container c, Component[] last)
	{
		int n = 0;
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++)
		{
			// String.valueOf keeps a label without tool tip from failing; only tips starting with
			// "Identity: " count as icons.
			if (cs[i] instanceof JLabel && String.valueOf(((JLabel) cs[i]).getToolTipText()).startsWith("Identity: "))
			{
				last[0] = cs[i];
				n++;
			}
			else if (cs[i] instanceof Container)
				n += icons((Container) cs[i], last);
		}
		return n;
	}

	/** C31: a second nick with its icon, letters refused by the icon number, an icon picked in the IconSelector; the next login uses them. */
	@Test(timeout = 60000)
	public void nickAndIcon() throws Exception
	{
		final NickIconPanel p = (NickIconPanel) options(NickIconPanel.class);
		onEdt(new Runnable()
		{
			public void run()
			{
				p.nickSelector.getEditor().setItem("Second");
				p.icon.setText("");
				// "12x" is entered as typed text; the assertion below requires that Add with it
				// does not add Second.
				p.icon.replaceSelection("12x");
				p.addButton.doClick();
				assertTrue(!((NickIconComboBoxModel) p.nickSelector.getModel()).contains("Second"));
				p.icon.setText("2004");
				p.addButton.doClick();
				// Switching between nicks must update the icon field to the number stored for
				// each.
				p.nickSelector.setSelectedIndex(0);
				assertEquals(String.valueOf(((NickIconComboBoxModel) p.nickSelector.getModel()).getIconNumber(0)), p.icon.getText());
				p.nickSelector.setSelectedItem("Second");
				assertEquals("2004", p.icon.getText());
			}
		});
		// Adding a nick stores it and its icon right away, before any Save.
		assertEquals("Second 2004", Main.rlo.getStringProperty("User.Nick") + " " + Main.rlo.getIntegerProperty("User.IconNumber"));
		assertTrue(p.nickSelector.getItemCount() >= 2);

		onEdt(new Runnable()
		{
			public void run()
			{
				// a second click before the selector is up opens no second one
				p.iconLabel.dispatchEvent(new MouseEvent(p.iconLabel, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
				p.iconLabel.dispatchEvent(new MouseEvent(p.iconLabel, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			}
		});
		waitFor("icon selector", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return p.isel != null && p.isel.isShowing();
			}
		});
		// The pause gives a second selector time to appear before displayable IconSelector windows
		// are counted.
		Thread.sleep(1000);
		int selectors = 0;
		Window[] ws = Window.getWindows();
		for (int i = 0; i < ws.length; i++)
			if (ws[i] instanceof IconSelector && ws[i].isDisplayable())
				selectors++;
		assertEquals(1, selectors);
		final Component[] label = new Component[1];
		onEdt(new Runnable()
		{
			public void run()
			{
				icons(p.isel.getContentPane(), label);
				// A press on the last icon label picks that icon.
				label[0].dispatchEvent(new MouseEvent(label[0], MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
			}
		});
		String tip = ((JLabel) label[0]).getToolTipText();
		// The number lies between the "Identity: " prefix and the first comma; for a tip
		// "Identity: 150, x" picked is "150".
		final String picked = tip.substring("Identity: ".length(), tip.indexOf(','));
		// A pick equal to 2004 would leave the field unchanged and prove nothing.
		assertTrue(!picked.equals("2004"));
		waitFor("marked icon", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return picked.equals(p.icon.getText());
			}
		});
		press("menuSave");
		assertEquals("Second " + picked, Main.rlo.getStringProperty("User.Nick") + " " + Main.rlo.getIntegerProperty("User.IconNumber"));

		HLServer hls = startServer(tmp.newFolder("srv"), null);
		connect(hls.getPort(), "guest", "", Main.rlo.getStringProperty("User.Nick"));
		// The login after Save must carry the picked icon to the server.
		assertEquals(Integer.parseInt(picked), client(hls, "Second").icon);
	}

	/** Removing the selected nick selects another one, which Save stores as the nick. */
	@Test(timeout = 60000)
	public void removeSelectedNick() throws Exception
	{
		final NickIconPanel p = (NickIconPanel) options(NickIconPanel.class);
		onEdt(new Runnable()
		{
			public void run()
			{
				p.nickSelector.getEditor().setItem("Gone");
				p.icon.setText("2004");
				p.addButton.doClick();
				p.removeButton.doClick();
			}
		});
		// Removing the just-added nick must move the selection off it.
		assertTrue(!"Gone".equals(p.nickSelector.getSelectedItem()));
		press("menuSave");
		assertTrue(!"Gone".equals(Main.rlo.getStringProperty("User.Nick")));
	}

	/** An emptied font size keeps its size and the other options are still saved; "012" is size 12. */
	@Test(timeout = 60000)
	public void fontSizeFields() throws Exception
	{
		final int text = ((Font) Main.rlo.getProperty("Font.text")).getSize();
		final boolean joinLeave = Main.rlo.getBooleanProperty("Toggle.JoinLeave");
		final LanguageAndFontSettingPanel lf = (LanguageAndFontSettingPanel) options(LanguageAndFontSettingPanel.class);
		onEdt(new Runnable()
		{
			public void run()
			{
				// An emptied size field must keep the old size and must not stop the other options
				// from saving.
				lf.fontSize.setText("");
				lf.listFontSize.setText("012");
				((OptionsPanel) find(OptionsInterface.f, OptionsPanel.class, null)).joinleave.setSelected(!joinLeave);
			}
		});
		press("menuSave");
		// One combined string shows all three values in a failure message.
		assertEquals(text + " 12 " + !joinLeave, ((Font) Main.rlo.getProperty("Font.text")).getSize() + " "
				+ ((Font) Main.rlo.getProperty("Font.list")).getSize() + " " + Main.rlo.getBooleanProperty("Toggle.JoinLeave"));
	}

	/** C32: the menu and list fonts, language and encoding, the look and feel and the colours; the open menus and user list follow fonts and colours. */
	@Test(timeout = 60000)
	public void languageFontsLookAndColours() throws Exception
	{
		HLServer hls = startServer(tmp.newFolder("srv"), null);
		final ConnectionInterface ci = connect(hls.getPort(), "guest", "", "Coloured");
		final Component fonts = options(LanguageAndFontSettingPanel.class);
		// menuFontSize is not reachable directly, so it is read by reflection.
		final java.lang.reflect.Field menuFontSize = LanguageAndFontSettingPanel.class.getDeclaredField("menuFontSize");
		menuFontSize.setAccessible(true);
		onEdt(new Runnable()
		{
			public void run()
			{
				try
				{
					((JTextField) menuFontSize.get(fonts)).setText("18");
				}
				catch (IllegalAccessException e)
				{
					// The checked exception cannot leave run(), so it is rethrown as an
					// AssertionError.
					throw new AssertionError(e);
				}
			}
		});
		press("menuSave");
		waitFor("menu font", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return shell.f.getJMenuBar().getMenu(0).getFont().getSize() == 18;
			}
		});
		final LanguageAndFontSettingPanel lf = (LanguageAndFontSettingPanel) options(LanguageAndFontSettingPanel.class);
		final Component look = find(OptionsInterface.f, LookTasteSettingPanel.class, null);
		// The look and feel that is not current is chosen, so the change can be observed.
		final String laf = UIManager.getLookAndFeel().getName().equals("Nimbus") ? "Metal" : "Nimbus";
		onEdt(new Runnable()
		{
			public void run()
			{
				lf.listFontSize.setText("17");
				// Index 2 is the entry the check below expects to store Locale.FRENCH.
				lf.localeSelector.setSelectedIndex(2);
				lf.defaultEncodingChoice.setSelectedItem("UTF-8");
				((JComboBox) find((Container) look, JComboBox.class, null)).setSelectedItem(laf);
				// The co-admin colour is set through the background of its colour component.
				ColorChooserPanel.coAdminAC.setBackground(Color.green);
			}
		});
		try
		{
			press("menuSave");
			assertEquals(Locale.FRENCH, Main.rlo.getProperty("locale"));
			assertEquals("UTF-8 " + laf, Main.rlo.getStringProperty("defaultEncoding") + " " + UIManager.getLookAndFeel().getName());
			waitFor("user list font and colours", 10000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					// The open user list's renderer must take both the list font size and the new
					// colour.
					UserCellRenderer r = ci.tripUsers.renderer;
					return r.getFont().getSize() == 17 && Color.green.equals(r.coAdminAC);
				}
			});

			// Restore defaults and Try push the default user colours to every open user list
			options(LookTasteSettingPanel.class);
			onEdt(new Runnable()
			{
				public void run()
				{
					// Restore Defaults is found by its text in the same container as the reflect
					// button; the reflect button then applies the colours to open user lists.
					Container userColours = ColorChooserPanel.userColorReflectButton.getParent();
					((JButton) find(userColours, JButton.class, text("Colors_RestoreDefaults"))).doClick();
					ColorChooserPanel.userColorReflectButton.doClick();
				}
			});
			waitFor("default co-admin colour", 10000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return Color.red.equals(ci.tripUsers.renderer.coAdminAC);
				}
			});
			// Cancel here must not undo the saved language: a window built again still shows index
			// 2.
			press("menuCancel");
			// a window built again from the stored options shows the chosen language
			assertEquals(2, ((LanguageAndFontSettingPanel) options(LanguageAndFontSettingPanel.class)).localeSelector.getSelectedIndex());
			press("menuCancel");
		}
		finally
		{
			// Later tests expect Metal, ISO-8859-1, English and a red co-admin colour, so these
			// are put back even after a failure.
			Main.rlo.setProperty("LookAndFeel", "Metal");
			onEdt(new Runnable()
			{
				public void run()
				{
					Options.setLookAndFeelFromName("Metal");
					SwingUtilities.updateComponentTreeUI(shell.f);
				}
			});
			Main.rlo.setStringProperty("defaultEncoding", "ISO-8859-1");
			Main.rlo.setProperty("locale", Locale.ENGLISH);
			Main.rlo.setIntegerProperty("Color.CoAdminAC", Color.red.getRGB());
		}
	}

	/** C33: keep-alive switches on in every open connection; log, time stamps, mute, the transfer toggles and the download folder are taken. */
	@Test(timeout = 60000)
	public void behaviourAndTransfers() throws Exception
	{
		// Keep-alive starts off, so each open connection that switches it on adds one to the
		// count.
		Main.rlo.setBooleanProperty("Toggle.KeepActive", false);
		HLServer hls = startServer(tmp.newFolder("srv"), null);
		final ConnectionInterface a = connect(hls.getPort(), "guest", "", "One");
		connect(hls.getPort(), "guest", "", "Two");
		final int before = keepAlives();
		final File downloads = tmp.newFolder("downloads");
		// The queue toggle is inverted from its current value, so the check works whatever it was.
		final boolean queue = Main.rlo.getBooleanProperty("Toggle.QueueDownloads");
		final OptionsPanel op = (OptionsPanel) options(OptionsPanel.class);
		final Container fs = (Container) find(OptionsInterface.f, FileSettingPanel.class, null);
		onEdt(new Runnable()
		{
			// The download folder field is found by the text of the current default path.
			public void run()
			{
				op.keepActive.setSelected(true);
				op.log.setSelected(true);
				op.muteSounds.setSelected(true);
				((JCheckBox) find(op, JCheckBox.class, text("optionChatTimeStamp"))).setSelected(true);
				((JCheckBox) find(fs, JCheckBox.class, text("queueDown"))).setSelected(!queue);
				((JTextField) find(fs, JTextField.class, Main.rlo.getProperty("Path.Downloads.Default").toString())).setText(downloads.getPath());
			}
		});
		press("menuSave");
		try
		{
			waitFor("keep-alive in both connections", 10000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					// One more keep-alive for each of the two open connections.
					return keepAlives() == before + 2;
				}
			});
			assertTrue(Main.rlo.getBooleanProperty("Toggle.MuteSounds"));
			assertEquals(!queue, Main.rlo.getBooleanProperty("Toggle.QueueDownloads"));
			assertEquals(downloads, Main.rlo.getProperty("Path.Downloads.Default"));

			final ConnectionInterface c = connect(hls.getPort(), "guest", "", "Three");
			// A connection made after Save must have logging enabled.
			assertTrue(c.rlm.isLogEnabled());
			a.rlm.getHLC().sendChat("stamped line");
			waitFor("time-stamped chat", 10000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					String chat = c.chat.chat.getText();
					// The time stamp puts "[" before the line, so the message is found after the
					// start, not at it.
					return chat.indexOf("stamped line") > 0 && chat.trim().startsWith("[");
				}
			});
			// The log file is named after the server, under the Log folder of the configuration
			// directory.
			File log = new File(Main.CONFIGURATION_DIRECTORY, "Log/TestServer.log");
			assertTrue(new String(Files.readAllBytes(log.toPath()), "ISO-8859-1").indexOf("stamped line") > 0);
		}
		finally
		{
			// These toggles are switched off even on failure, so later tests don't log, mute or
			// stamp.
			String[] off = { "Toggle.KeepActive", "Toggle.Log", "Toggle.MuteSounds", "Toggle.ChatTimeStamp" };
			for (int i = 0; i < off.length; i++)
				Main.rlo.setBooleanProperty(off[i], false);
		}
	}

	/** C34: Cancel drops the changes (also from a later Save); Save keeps them across a restart. */
	@Test(timeout = 60000)
	public void saveAndCancel() throws Exception
	{
		final boolean joinLeave = Main.rlo.getBooleanProperty("Toggle.JoinLeave");
		((OptionsPanel) options(OptionsPanel.class)).joinleave.setSelected(!joinLeave);
		// Cancel must leave Main.rloInterface null and drop the changed check box.
		press("menuCancel");
		assertNull(Main.rloInterface);
		options(OptionsPanel.class);
		// A Save straight after Cancel must still store the original value.
		press("menuSave");
		assertEquals(joinLeave, Main.rlo.getBooleanProperty("Toggle.JoinLeave"));

		final LanguageAndFontSettingPanel lf = (LanguageAndFontSettingPanel) options(LanguageAndFontSettingPanel.class);
		onEdt(new Runnable()
		{
			public void run()
			{
				lf.fontSize.setText("15");
				((OptionsPanel) find(OptionsInterface.f, OptionsPanel.class, null)).joinleave.setSelected(!joinLeave);
			}
		});
		press("menuSave");
		// A new JVM in the same home reads the saved options and prints them.
		String out = runChild(home, Child.class, "restart");
		assertTrue(out, out.contains("text=15 joinleave=" + !joinLeave));
	}

	/** A first run installs the system look and feel and stores it by name. */
	@Test(timeout = 60000)
	public void firstRunLookAndFeel() throws Exception
	{
		// An empty folder makes the child a first run with no stored options.
		String out = runChild(tmp.newFolder("fresh"), Child.class, "firstrun");
		assertTrue(out, out.contains("laf=CDE/Motif stored=CDE/Motif"));
	}

	/** T01 and T02: IconSelector's own main on the shipped icon library, and ColorChooserPanel's own main. */
	@Test(timeout = 60000)
	public void standaloneMains() throws Exception
	{
		File dir = tmp.newFolder("icons");
		// The icon library shipped with the client is copied under the name hotline.dat for the
		// child to load.
		Files.copy(Main.class.getResourceAsStream(Main.ICON_FILE_NAME), new File(dir, "hotline.dat").toPath());
		String out = runChild(dir, Child.class, "icons");
		assertTrue(out, out.contains("icon selector shown, icons 23"));
		out = runChild(dir, Child.class, "colours");
		assertTrue(out, out.contains("colour chooser shown 400x400 true"));
	}

	/** The child JVM: a restarted or first-run client printing some stored options, or one of the standalone mains. */
	public static class Child
	{
		public static void main(String[] args) throws Exception
		{
			// args[0] chooses the mode: "restart", "firstrun", "icons", or anything else for the
			// colour chooser.
			if (args[0].equals("restart"))
			{
				Main.main(new String[0]);
				System.out.println("text=" + ((Font) Main.rlo.getProperty("Font.text")).getSize() + " joinleave="
						+ Main.rlo.getBooleanProperty("Toggle.JoinLeave"));
				// Exiting explicitly stops the child, which has a running Swing client.
				System.exit(0);
			}
			if (args[0].equals("firstrun"))
			{
				// Setting the system look and feel to Motif makes a first run install it; its name
				// is "CDE/Motif".
				System.setProperty("swing.systemlaf", "com.sun.java.swing.plaf.motif.MotifLookAndFeel");
				Main.main(new String[0]);
				System.out.println("laf=" + UIManager.getLookAndFeel().getName() + " stored=" + Main.rlo.getStringProperty("LookAndFeel"));
				System.exit(0);
			}
			if (args[0].equals("icons"))
				IconSelector.main(new String[0]);
			else
				ColorChooserPanel.main(new String[0]);
			waitFor("window", 10000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing();
				}
			});
			final Frame f = Frame.getFrames()[0];
			// Any frame other than an IconSelector is taken to be the colour chooser.
			if (!(f instanceof IconSelector))
			{
				System.out.println("colour chooser shown " + f.getWidth() + "x" + f.getHeight() + " "
						+ (find(f, ColorChooserPanel.class, null) != null));
				System.exit(0);
			}
			System.out.println("icon selector shown, icons " + icons(f, new Component[1]));
			onEdt(new Runnable()
			{
				public void run()
				{
					// After the closing event the child waits ten seconds and exits with status 3
					// only if it is still running.
					f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
				}
			});
			Thread.sleep(10000);
			System.exit(3);
		}
	}
}
