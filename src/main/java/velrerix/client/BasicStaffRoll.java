package velrerix.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * An implementation of the <tt>StaffRoll</tt> interface.
 */
public final class BasicStaffRoll extends Panel implements StaffRoll {


    public static final String DEFAULT_CONTENT = "VelreRix";
    // Private Member Variables ------------------------------------------------

    private AnimationThread animationThread;

    private boolean started, running;

    // Default Font Rendering Hints
    public static final RenderingHints R_HINTS = new RenderingHints(
	    RenderingHints.KEY_TEXT_ANTIALIASING,
	    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    protected static Dimension defaultSize = new Dimension(400, 160);


    // Constructors ------------------------------------------------------------

    /**
     * Creates a new <tt>BasicStaffRoll</tt> object.
     */
    public BasicStaffRoll() {
	// Use an invisible cursor over the animation.
	try {
	    // An image built from zero bytes gives a cursor with nothing to draw, so the pointer
	    // vanishes over the panel; a failure here is only printed and construction goes on.
	    setCursor(Toolkit.getDefaultToolkit().createCustomCursor(Toolkit.getDefaultToolkit().createImage(new byte[0]), new Point(0, 0), "invisibleCursor"));
	} catch (Exception e) {
	    e.printStackTrace();
	}

	// Set the default font
	setFont(new Font("SansSerif", Font.BOLD, 28));
	setVisible(true);
    }

    // Overridden super Methods ------------------------------------------------

    /*
     * @see java.awt.Component#isOpaque()
     */
    public boolean isOpaque() {
	return false;
    }

    /*
     * @see java.awt.Component#getMinimumSize()
     */
    public Dimension getMinimumSize() {
	return defaultSize;
    }

    /*
     * @see java.awt.Component#getPreferredSize()
     */
    public Dimension getPreferredSize() {
	return defaultSize;
    }

    /*
     * @see java.awt.Container#paint(java.awt.Graphics)
     */
    public void paint(Graphics g) {
	// The thread is started only from paint, only after start(), and only once. It draws through
	// its own Graphics from getGraphics(), clipped to the area being painted, so the offscreen
	// image takes the size of that clip.
	if (started && !running && animationThread == null) {
	    Graphics g2 = getGraphics();
	    g2.setClip(g.getClip());
	    animationThread = new AnimationThread(g2);
	    animationThread.start();
	    running = true;
	}
	super.paint(g);
    }

    public boolean isOptimizedDrawingEnabled() {
	return false;
    }

    // Interface Implementations -----------------------------------------------

    /**
     * Begin the animation.
     */
    public void start() {
	// This only sets the flag and asks for a repaint; paint() creates the thread.
	if (animationThread == null) {
	    started = true;
	    repaint();
	}
    }

    /**
     * Stop the animation.
     */
    public void stop() {
	if (animationThread != null) {
	    // Interrupt, then join before cleanup, so the Graphics is not disposed while run() may
	    // still be drawing with it. An interrupt during the join is swallowed.
	    if (animationThread.isAlive() && !animationThread.isInterrupted()) {
		animationThread.interrupt();
		try {
		    animationThread.join();
		} catch (InterruptedException ie) {
		}
		animationThread.cleanup();
		animationThread = null;
	    } else animationThread = null;
	    // Clearing both flags lets a later start() launch a fresh thread.
	    started = false;
	    running = false;
	}
    }

    /*
     * @see velrerix.client.StaffRoll#getStaffRollComponent()
     */
    public Component getStaffRollComponent() {
	return this;
    }


    // Nested Top-Level and Inner Classes --------------------------------------

    /**
     * The main animation driver for this object.
     */
    private class AnimationThread extends Thread {
	// Private Member Variables ------------------------------------------------

	private Graphics graphics;
	private Graphics2D offscreenGraphics;
	private BufferedImage offImage;
	private Rectangle clearRect;
	private AffineTransform initialTrans;

	private double offset, speed;
	private String staffRollTexts;
	// Public Methods ----------------------------------------------------------

	/**
	 * Creates a new <tt>BasicStaffRoll.AnimationThread</tt> object.
	 *
	 * @param graphics
	 */
	public AnimationThread(Graphics graphics) {
	    super("StaffRoll-AnimationThread");
	    this.graphics = graphics;
	}

	// Overridden super Methods ------------------------------------------------

	/*
	 * @see Thread#run()
	 */
	public void run() {
	    if (graphics == null) {
		System.out.println(BasicStaffRoll.this.getClass().getName() + ": " + "The Graphics reference is null!");
		return;
	    }
	    Rectangle rect = graphics.getClipBounds();
	    // BufferedImage throws IllegalArgumentException on a zero width or height, so the clip
	    // must be non-empty.
	    offImage = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
	    offscreenGraphics = offImage.createGraphics();
	    offscreenGraphics.setRenderingHints(R_HINTS);
	    offscreenGraphics.setPaint(Color.white);
	    offscreenGraphics.setFont(BasicStaffRoll.this.getFont());
	    // Gets how much room we need when clearing
	    if (clearRect == null) {
		// These are the text bounds relative to a baseline at the origin, computed once. Clearing
		// them before each translate erases exactly where the text was last drawn.
		Rectangle2D rect2d = offscreenGraphics.getFontMetrics().getStringBounds(DEFAULT_CONTENT, offscreenGraphics);
		clearRect = rect2d.getBounds();
	    }
	    // Changes the y transform
	    offscreenGraphics.translate(0, 96);

	    if (initialTrans == null) {
		// Saved after the y shift, so restoring it puts the text back at x 0 on the same baseline.
		initialTrans = offscreenGraphics.getTransform();
	    }
	    offscreenGraphics.drawString(DEFAULT_CONTENT, 0, 0);
	    // The black background colour fills the image's transparent pixels.
	    graphics.drawImage(offImage, 0, 0, Color.black, null);
	    // Sleep for 1 sec or until it's interrupted
	    try {
		// The text is held still for one second; an interrupt here ends the thread before any
		// scrolling.
		sleep(1000);
	    } catch (InterruptedException ie) {
		return;
	    }
	    offset = 1;
	    speed = 1;
	    // The flag is checked only between passes. An interrupt mid-pass lets the current pass of
	    // up to 50 frames finish, and stop() waits for it in join().
	    while (!isInterrupted()) {
		// Translations add up and each step grows by 0.1. The steps are 1, 2, 3.1, 4.3 and so on,
		// for a total of 3235 pixels over 50 frames, far past the 400-pixel default width.
		for (int i = 0; i < 50; i++) {
		    offscreenGraphics.clearRect(clearRect.x, clearRect.y, clearRect.width, clearRect.height);
		    Thread.yield();
		    offscreenGraphics.translate(offset, 0);
		    Thread.yield();
		    offscreenGraphics.drawString(DEFAULT_CONTENT, 0, 0);
		    Thread.yield();
		    graphics.drawImage(offImage, 0, 0, Color.black, null);
		    offset += speed;
		    speed += .1;
		    Thread.yield();
		}
		// clear it out need to clear since we start at 0,0
		offscreenGraphics.clearRect(clearRect.x, clearRect.y, clearRect.width, clearRect.height);
		Thread.yield();
		// Set the transformation matrix back before we translate
		offscreenGraphics.setTransform(initialTrans);
		Thread.yield();
		offset = 1;
		speed = 1;
	    }

	} // run()

	// Public Methods ----------------------------------------------------------

	public void setStaffRollTexts(String texts) {
	    staffRollTexts = texts;
	}

	public String getStaffRollTexts() {
	    return (staffRollTexts);
	}


	/**
	 * Cleans up the image and graphics.
	 */
	public void cleanup() {
	    offImage.flush();
	    graphics.dispose();
	    offscreenGraphics.dispose();
	    offImage = null;
	    graphics = null;
	    offscreenGraphics = null;
	}
    } // class AnimationThread
} // class BasicStaffRoll
