/*
 * Static Swing helpers for centring windows, clearing button margins, setting fonts down a
 * component tree, and showing one splash window. The splash window and a screen capture are kept
 * in shared static fields. startSplashScreen builds a plain window into splashScreen. The
 * translucent variant first captures and lightens the screen area behind the window into bi and
 * paints that as its background. endSplashScreen hides and disposes the window and clears both
 * fields.
 */
package velrerix.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import velrerix.client.Main;

/**
 * Shortcut class for graphic utilities.
 */
public class GraphicUtils {

	public static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();
	public static final Cursor WAIT_CURSOR = new Cursor(Cursor.WAIT_CURSOR);

	/**
	 * Lightened screen capture used as the translucent splash background; it is null when no
	 * capture is held.
	 */
	private static BufferedImage bi;
	/**
	 * The splash window that endSplashScreen closes.
	 */
	private static JWindow splashScreen;


	/**
	 * Centers the window on the screen.
	 * Clients can use this method instead of setting their own locations,
	 * resulting in a more or less consistent look for the entire application.
	 *
	 * @param target window object to be centered on the computer screen display
	 */
	public static final void setLocationToCenterOfScreen(Window target) {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// For example a 1920x1080 screen and a 400x100 window place the window at (760, 490).
		target.setLocation((dim.width - target.getWidth()) / 2, (dim.height - target.getHeight()) / 2);
	}


	public static final void removeButtonMargin(JButton button) {
		button.setMargin(new Insets(0, 0, 0, 0));
	}
	
	
	
	private static final void standardSplashScreen(String title, String message) {
	
		splashScreen = new JWindow();
		JPanel contentPane = (JPanel)splashScreen.getContentPane();
	    
		contentPane.setLayout(new BorderLayout());
		// Nested titled borders: the inner one shows the title at top leading, and the outer one
		// shows the version caption at bottom trailing.
		contentPane.setBorder(
			BorderFactory.createTitledBorder(
				BorderFactory.createTitledBorder(
					BorderFactory.createEtchedBorder(),
					title,
					TitledBorder.LEADING,
					TitledBorder.TOP,
					new Font("Dialog", Font.PLAIN, 12)),
					"version: " + Main.getVersionCaption(),
				TitledBorder.TRAILING,
				TitledBorder.BOTTOM,
				new Font("Dialog", Font.PLAIN, 12)
		));
	
		JLabel messageLabel = new JLabel(message, SwingConstants.CENTER);
		messageLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		// Padding of 16 pixels above and below and 96 at each side sets the splash size around the
		// message.
		messageLabel.setBorder(BorderFactory.createEmptyBorder(16, 96, 16, 96));
		
		contentPane.add(messageLabel, BorderLayout.CENTER);
	
		splashScreen.pack();
		splashScreen.pack();
		// Centring must come after pack, since it uses the window's packed width and height.
		setLocationToCenterOfScreen(splashScreen);
		splashScreen.setVisible(true);
	
	}
	
	// Splash screen painted over a lightened capture of the screen behind it
	private static final void translucentSplashScreen(String title, String message) {
	
		Color textColor = new Color(32, 32, 32);
		splashScreen = new JWindow();
		
		JPanel contentPane = new JPanel() {
			// Repaint requests on this panel are ignored, and painting only draws the capture in
			// bi, which is skipped when bi is null.
			@Override
			public void repaint(long tm, int x, int y, int width, int height) {
			}
			@Override
			protected void paintComponent(Graphics g) {
				if (bi != null) {
					g.drawImage(bi, 0, 0, null);
				}
			}
		};
	
		contentPane.setLayout(new BorderLayout());
		contentPane.setDoubleBuffered(false);
		contentPane.setOpaque(false);
		
		contentPane.setBorder(
			BorderFactory.createTitledBorder(
				BorderFactory.createTitledBorder(
					BorderFactory.createLineBorder(new Color(128, 128, 128)),
					title,
					TitledBorder.LEADING,
					TitledBorder.TOP,
					new Font("Dialog", Font.PLAIN, 12),
					textColor),
					"version: " + Main.getVersionCaption(),
				TitledBorder.TRAILING,
				TitledBorder.BOTTOM,
				new Font("Dialog", Font.PLAIN, 12),
				textColor
		));
	
		JLabel messageLabel = new JLabel(message, SwingConstants.CENTER);
		messageLabel.setForeground(textColor);
		messageLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		messageLabel.setBorder(BorderFactory.createEmptyBorder(16, 96, 16, 96));
		
		contentPane.add(messageLabel, BorderLayout.CENTER);
	
		splashScreen.setContentPane(contentPane);
		splashScreen.pack();
		splashScreen.pack();
		setLocationToCenterOfScreen(splashScreen);
		
		// The capture is taken after the final size and position are set but before the window is
		// shown, so the bounds match and the splash itself is not in the image.
		getScreenCapture();
		
		splashScreen.setVisible(true);
	
	}
	
	// Captures the screen under the splash screen and lightens it
	private static void getScreenCapture() {
		try {
		    Robot robot = new Robot();
		    
		    bi = robot.createScreenCapture(splashScreen.getBounds());
		    
		    Graphics g = bi.getGraphics();
		    
		    // Light grey at alpha 224 of 255 covers most of the captured screen and leaves it
		    // faintly visible.
		    g.setColor(new Color(224, 224, 224, 224));
		    g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		        
		    g.dispose();
		    
		    bi.flush();
		} catch (Exception e) {
		    // A failed capture is only printed, and the splash is still shown afterwards.
		    System.out.println("[GraphicUtils] splashScreen: " + e.getMessage());
		}
	}
	 
	
	
	/**
	 * Puts up a standard application splashScreen window. Useful for displaying
	 * info on a program while it starts up.
	 */
	public static void startSplashScreen(String title, String message) {
		// Always uses the opaque variant.
		standardSplashScreen(title, message);
	}

	
	/**
	 * Removes splashScreen window.
	 */
	public static void endSplashScreen() {
		// Does nothing when no splash window is open.
		if (splashScreen == null) {
			return;
		}
		splashScreen.setVisible(false);
		splashScreen.dispose();
		splashScreen = null;
		// Releases the capture along with the window.
		bi = null;
	}



	public static final void setSplashScreenMessage(String message) {
	}

	/**
	 * Sets the font on every descendant, depth first, but not on c itself; for example, if c holds
	 * a panel that holds a label, both the inner panel and the label change.
	 */
	public static final void setFontRecursive(Font f, Container c) {
		Component[] kids = c.getComponents();
		if (kids != null) {
			for (int i = 0; i < kids.length; i++) {
				kids[i].setFont(f);
				if (kids[i] instanceof Container) {
					setFontRecursive(f, (Container)kids[i]);
				}
			}
		}
	}


}
