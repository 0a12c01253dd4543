/*
 * Draws a loading indicator. While busy, a Swing timer fires every delay milliseconds and each
 * tick rotates a shared transform by THETA radians about the panel centre, then repaints. Painting
 * draws the current image through that transform, or clears the panel once stopped.
 */
package velrerix.graphics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Animates a panel full of images for a spinning effect when loading.
 */

public class Spinner extends JComponent implements ActionListener {
    protected int speed;
    protected int width;
    protected int height;
    Image[] images;

    Thread spinner;
    int currentImage;

    boolean busy;

    Timer swingTimer;

    /**
     * Radians per tick, so a full turn takes about 25 ticks, roughly 2.5 seconds at a 100 ms
     * delay.
     */
    static final double THETA = 0.25;
    /**
     * The rotation accumulates across ticks and is never reset, so a restart continues from the
     * last angle.
     */
    AffineTransform transform;
    double anchorX;
    double anchorY;

    public Spinner(Image[] imgs, int delay, int panelWidth, int panelHeight) {
        speed = delay;
        width = panelWidth;
        height = panelHeight;
        images = imgs;
        busy = false;
        transform = new AffineTransform();
        // Integer division happens before widening, so a width of 33 anchors at 16.0.
        anchorX = width / 2;
        anchorY = height / 2;
        swingTimer = new Timer(delay, this);
    }

    public void actionPerformed(ActionEvent e) {
        transform.rotate(THETA, anchorX, anchorY);
        repaint();
    }

    public Dimension getPreferredSize() {
        return new Dimension(width, height);
    }

    public Dimension getMinimumSize() {
        return new Dimension(width, height);
    }

    public void paintComponent(Graphics g) {
        if (busy) {
            if (g instanceof Graphics2D) {
                Graphics2D g2 = (Graphics2D) g;

                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.drawImage(images[currentImage], transform, this);
            } else
                g.drawImage(images[currentImage], 0, 0, this);
        } else {
            g.clearRect(0, 0, width, height);
        }
    }

    public void start() {
        // The guard keeps a second start from restarting the timer.
        if (busy == false) {
            busy = true;
            swingTimer.start();
        }
    }

    public void stop() {
        swingTimer.stop();
        // repaint only queues a paint, which runs after busy is cleared, so the panel is cleared.
        repaint();
        busy = false;
    }

    public boolean isBusy() {
        return busy;
    }

}
