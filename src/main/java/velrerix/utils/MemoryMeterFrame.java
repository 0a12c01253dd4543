/*
 * Shows JVM heap use in a dialog as a progress bar whose maximum is the current total heap and
 * whose value is the part not free. A Swing Timer fires every tickMillis and actionPerformed
 * re-reads the figures, so the bar follows heap changes. processStart must be called to start the
 * timer and show the dialog; closing the window or calling processStop halts the timer.
 */
package velrerix.utils;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class MemoryMeterFrame extends JDialog implements WindowListener,
		ActionListener {
	private static final long serialVersionUID = 3752557204451592337L;

	public static int defaultWidth = 160;

	public static int defaultHeight = 24;

	private static int tickMillis = 1000;

	private JProgressBar bar;

	private Thread updateThread;

	private Timer timer;

	private long maxMem;

	private long currentMem;

	private String progressString;

	private static Runtime runtime;

	public MemoryMeterFrame(Frame owner, String title) {
		super(owner, title);
		runtime = Runtime.getRuntime();

		getValues();
		bar = new JProgressBar(0, (int) maxMem);
		bar.setValue((int) currentMem);
		bar.setString(progressString);
		bar.setStringPainted(true);
		timer = new Timer(tickMillis, this);
		addWindowListener(this);

		Container contentPane = getContentPane();
		contentPane.add(bar);
		setSize(defaultWidth, defaultHeight);
		pack();
	}

	public void processStart() {
		timer.start();
		setVisible(true);
	}

	public void processStop() {
		if (timer != null) {
			timer.stop();
		}
	}

	/**
	 * Used memory is total minus free; the text divides by 1000, so 64,000,000 total bytes shows
	 * as 64000KB.
	 */
	private void getValues() {
		maxMem = runtime.totalMemory();
		currentMem = maxMem - runtime.freeMemory();
		progressString = (currentMem / 1000) + "KB/" + (maxMem / 1000) + "KB";
	}

	public void windowClosing(WindowEvent e) {
		processStop();
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public final void actionPerformed(ActionEvent e) {
		getValues();
		bar.setString(progressString);
		// The maximum is reset each tick because the total heap can change between readings.
		bar.setMaximum((int) maxMem);
		bar.setValue((int) currentMem);
	}
}
