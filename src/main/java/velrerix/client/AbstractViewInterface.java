package velrerix.client;

import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PipedInputStream;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A window that shows a server file while it arrives through a pipe from a transfer. The
 * subclass fills contentPane, packs f and calls show().
 */
public abstract class AbstractViewInterface implements Runnable {

	TransferInterface ti;
	String fileName;
	PipedInputStream in;
	JFrame f;
	Container contentPane;

	/**
	 * Creates the (hidden) window.
	 *
	 * @param m the connection
	 * @param ti the transfer that feeds the pipe
	 * @param fileDest where the file would be saved, or null
	 * @param fileName the file shown
	 * @param fileSize its size in bytes
	 * @param in the pipe the file arrives through
	 */
	public AbstractViewInterface(Machine m, TransferInterface ti, String fileDest, String fileName,
								 long fileSize, PipedInputStream in) {
		this.ti = ti;
		this.fileName = fileName;
		this.in = in;

		f = new JFrame(fileName + ": " + m.getServerName());
		f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		contentPane = f.getContentPane();
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
	}

	/**
	 * Shows the window and starts reading the pipe with run().
	 */
	public void show() {
		f.setVisible(true);
		f.toFront();
		new Thread(this, "View " + fileName).start();
	}

	/**
	 * Stops the feeding transfer, closes the pipe and disposes the window.
	 */
	public void closeWindow() {
		ti.interrupt();
		ti.close();
		try {
			in.close();
		} catch (IOException e) {
		}
		f.setVisible(false);
		f.dispose();
	}
}
