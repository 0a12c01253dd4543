package velrerix.graphics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import velrerix.utils.DebuggerOutput;

/**
 * Shows an image (GIF, JPEG, PNG) whose bytes arrive through a pipe. A thread of its own reads the
 * pipe to its end, then the image is shown and its window packed again.
 */
public class ImageFromStream extends JLabel implements Runnable {

	JScrollPane scrollPane;
	PipedInputStream in;

	public ImageFromStream(JScrollPane scrollPane, PipedInputStream in) {
		this.scrollPane = scrollPane;
		this.in = in;
		new Thread(this, "ImageFromStream").start();
	}

	/**
	 * Reads the pipe to its end. The writing side may connect the pipe only after this starts, so
	 * "not connected" is retried for a while.
	 */
	public void run() {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int tries = 0;
		try {
			while (true) {
				int n;
				try {
					n = in.read(buf);
				} catch (IOException e) {
					if (data.size() == 0 && "Pipe not connected".equals(e.getMessage()) && tries++ < 300) {
						Thread.sleep(100);
						continue;
					}
					throw e;
				}
				if (n < 0) {
					break;
				}
				data.write(buf, 0, n);
			}
		} catch (Exception e) {
			DebuggerOutput.debug("ImageFromStream: " + e.toString());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		if (data.size() == 0) {
			return;
		}
		final ImageIcon icon = new ImageIcon(data.toByteArray());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setIcon(icon);
				scrollPane.revalidate();
				scrollPane.repaint();
				// The window was packed before any data arrived: it now takes the image's size.
				java.awt.Window w = SwingUtilities.getWindowAncestor(scrollPane);
				if (w != null)
					w.pack();
			}
		});
	}
}
