package velrerix.client;

import java.awt.SystemTray;
import java.awt.TrayIcon;

import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;

/**
 * The program's icon in the system tray, which shows notifications (messages, invitations,
 * errors). Where the desktop has no tray it does nothing.
 */
public class SystemTrayIcon
{
	/** Whether a main window has the focus (set by Shell). */
	public static boolean mainfocus = false;

	static TrayIcon trayIcon;

	static final TrayIcon.MessageType[] TYPES = { TrayIcon.MessageType.NONE, TrayIcon.MessageType.INFO,
			TrayIcon.MessageType.WARNING, TrayIcon.MessageType.ERROR };

	/**
	 * Puts the icon in the tray once. Returns false where there is no tray.
	 */
	static synchronized boolean install()
	{
		if (trayIcon != null)
			return true;
		try
		{
			if (!SystemTray.isSupported())
				return false;
			TrayIcon icon = new TrayIcon(Main.rlo.getImageSet("FunctionIcons")[Options.USER_ICON],
					EncodingUtil.convert(Main.rsrcb, "applicationName"));
			icon.setImageAutoSize(true);
			SystemTray.getSystemTray().add(icon);
			trayIcon = icon;
			return true;
		}
		catch (Exception e)
		{
			DebuggerOutput.debug("SystemTrayIcon: " + e);
			return false;
		}
	}

	/**
	 * Shows a notification; type 0 plain, 1 information, 2 warning, 3 error.
	 */
	public static void popup(String caption, String text, int type)
	{
		if (install())
			trayIcon.displayMessage(caption, text, TYPES[type >= 0 && type < TYPES.length ? type : 0]);
	}
}
