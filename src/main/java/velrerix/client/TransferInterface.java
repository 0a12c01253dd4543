package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import velrerix.hotline.HLClientAdapter;
import velrerix.macfiles.MacFile;
import velrerix.utils.BytesFormat;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;
import velrerix.utils.Meter;
import velrerix.utils.MeterSource;
import velrerix.utils.QueueThread;
import velrerix.utils.Queueable;
import velrerix.utils.TimeFormat;

/**
 * One file transfer of a connection, shown as a row (name and progress, a progress bar and a stop
 * button) in the connection's transfer list. Subclasses set their own fields after the
 * constructor and then call doRequest(); granted() does the transfer once it is this row's turn.
 * The row is the Meter of the transfer: the HLClient reports start, progress and end to it.
 */
public abstract class TransferInterface extends HLClientAdapter implements Meter, Queueable, ActionListener {

	/**
	 * Appended to the file name while the request waits for the server's answer.
	 */
	static final String WAITING_SERVER_RESPONSE = "   [" + EncodingUtil.convert(Main.rsrcb, "waitingServerResponse") + "]   ";

	/**
	 * Grants one transfer at a time when "Toggle.QueueDownloads" is set. The head of the queue
	 * keeps its turn until it is closed.
	 */
	static QueueThread queue;

	Machine rlm;
	String filename;
	String path;
	boolean autoResume;
	JLabel info;
	JProgressBar progressBar;
	JButton stop;
	JPanel panel;
	MacFile localFile;
	Meter meter = this;
	boolean interrupted = false;
	/**
	 * Cleared by the subclasses once the HLClient owns the local file; close() then leaves it open.
	 */
	boolean closeLocalFile = true;
	boolean taskComplete = false;
	int transferTask = -1;
	MeterSource transferrer;
	int xfref;
	long total;
	long previousProgress;
	int progressSampleCounter;

	/**
	 * Time of the last progress that moved, for the stall timeout ("Auto.StallTimeout" seconds).
	 */
	long lastMovingTime;
	long startTime;
	boolean closed = false;
	Shell shell;

	/**
	 * Refusals that arrive before setTransferTask() knows the request's task (the reply can be
	 * faster than the return of the request call): task -> reason.
	 */
	Hashtable earlyErrors = new Hashtable();
	HLClientAdapter earlyErrorRecorder = new HLClientAdapter() {
		public void handleTaskError(int task, String reason) {
			earlyErrors.put(new Integer(task), reason);
		}
	};

	/**
	 * Builds the row and adds it to the connection's transfer list. No request is made here.
	 *
	 * @param rlm the connection
	 * @param filename the name shown in the row
	 */
	TransferInterface(Machine rlm, String filename) {
		this.rlm = rlm;
		this.filename = filename;

		info = new JLabel(filename);
		info.setFont((Font) Main.rlo.getProperty("Font.gui"));
		progressBar = new JProgressBar(0, 1000);
		progressBar.setStringPainted(false);
		stop = new JButton("", new ImageIcon(Main.rlo.getImageSet("FunctionIcons")[Options.STOP_ICON]));
		GraphicUtils.removeButtonMargin(stop);
		stop.setActionCommand("Stop");
		stop.setToolTipText(EncodingUtil.convert(Main.rsrcb, "tooltipStopTransfer"));
		stop.addActionListener(this);

		panel = new JPanel(new BorderLayout(4, 2));
		panel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		panel.add(info, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		panel.add(stop, BorderLayout.EAST);
		// A list of rows stacked one above the other keeps each row at its own height.
		panel.setMaximumSize(new Dimension(Short.MAX_VALUE, panel.getPreferredSize().height));

		rlm.getHLC().addHLClientListener(earlyErrorRecorder);
		rlm.getHLC().addHLClientListener(this);
		rlm.addTransfer(this);
		if (rlm.getInterface() != null) {
			shell = rlm.getInterface().getShell();
			if (shell != null)
				shell.activeTransfers++;
		}
	}

	/**
	 * The row shown in the transfer list.
	 */
	public JComponent getComponent() {
		return panel;
	}

	/**
	 * Asks for this transfer's turn: with "Toggle.QueueDownloads" it waits in the queue, otherwise
	 * granted() runs at once on a thread of its own.
	 */
	void doRequest() {
		if (Main.rlo.getBooleanProperty("Toggle.QueueDownloads")) {
			synchronized (TransferInterface.class) {
				if (queue == null)
					queue = new QueueThread();
			}
			info.setText(filename + "   [" + EncodingUtil.convert(Main.rsrcb, "queued") + "]   ");
			repaintStatus();
			queue.add(this);
		} else {
			Thread t = new Thread(new Runnable() {
				public void run() {
					granted();
				}
			}, "Transfer " + filename);
			t.start();
		}
	}

	/**
	 * Called when it is this transfer's turn.
	 */
	public abstract void granted();

	/**
	 * Names the request of this transfer; a refusal of it that came already is handled now.
	 */
	void setTransferTask(int task) {
		transferTask = task;
		String reason = (String) earlyErrors.remove(new Integer(task));
		earlyErrors.clear();
		if (reason != null)
			handleTaskError(task, reason);
	}

	/**
	 * Lays out and repaints the row.
	 */
	void repaintStatus() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				panel.revalidate();
				panel.repaint();
			}
		});
	}

	/**
	 * The stop button: interrupts and closes the transfer.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Stop")) {
			// Off the event thread: an interrupt may wait for a transfer thread to end.
			new Thread(new Runnable() {
				public void run() {
					interrupt();
					close();
				}
			}, "Stop " + filename).start();
		}
	}

	/**
	 * The transfer starts (or waits in the server's queue): ref and size are kept.
	 */
	public void startMeter(MeterSource ms, int ref, String name, long size) {
		transferrer = ms;
		xfref = ref;
		total = size;
		previousProgress = 0;
		startTime = lastMovingTime = System.currentTimeMillis();
		// Stopped before the transfer began: the transferrer then ends without moving data.
		if (interrupted) {
			ms.interrupt();
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				info.setText(filename + " (" + BytesFormat.format(0) + " / " + BytesFormat.format(total) + ")");
				progressBar.setValue(0);
			}
		});
		repaintStatus();
	}

	/**
	 * Shows bytes done, rate and time left. A transfer whose progress stands still for
	 * "Auto.StallTimeout" seconds (0 = never) is stopped with an error; its partial file stays for
	 * a resume.
	 */
	public void progressMeter(int ref, long progress) {
		long now = System.currentTimeMillis();
		if (progress != previousProgress) {
			lastMovingTime = now;
		} else {
			int stall = Main.rlo.getIntegerProperty("Auto.StallTimeout");
			if (stall > 0 && now - lastMovingTime >= stall * 1000L && !interrupted) {
				// The meter thread of the transferrer calls this; interrupting waits for it, so
				// another thread does that.
				new Thread(new Runnable() {
					public void run() {
						interrupt();
						close();
						rlm.getInterface().error(filename + ": " + EncodingUtil.convert(Main.rsrcb, "transferStalled"));
					}
				}, "Stalled " + filename).start();
				return;
			}
		}
		previousProgress = progress;
		final long done = progress;
		long seconds = (now - startTime) / 1000;
		final long rate = done / (seconds + 1);
		final long left = (total - done) / (rate == 0 ? 1 : rate);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String text = filename + " (" + BytesFormat.format(done) + " / " + BytesFormat.format(total);
				if (rate != 0) {
					text += " " + BytesFormat.format(rate) + "/s" + EncodingUtil.convert(Main.rsrcb, "eta")
						+ ": " + TimeFormat.howMuchTime(left) + ")";
				} else {
					text += ")";
				}
				info.setText(text);
				progressBar.setValue(total > 0 ? (int) (done * 1000 / total) : 0);
			}
		});
		repaintStatus();
	}

	/**
	 * The transfer went through: the row is closed. localFile is left as it is for the subclass.
	 */
	public void stopMeter(int ref) {
		taskComplete = true;
		rlm.playAudio("filedone");
		close();
	}

	/**
	 * The transfer failed: the error is shown and the row closed.
	 */
	public void stopMeterWithError(int ref, Throwable t) {
		DebuggerOutput.debug("TransferInterface.stopMeterWithError[" + transferTask + "]: " + t);
		String msg = t.getMessage();
		if (msg == null)
			msg = t.toString();
		rlm.getInterface().error(filename + ": " + msg);
		close();
	}

	/**
	 * The transferrer reporting to this row.
	 */
	public MeterSource getMeterSource() {
		return transferrer;
	}

	/**
	 * The server refused or failed this transfer's request.
	 */
	public void handleTaskError(int task, String error) {
		if (task != transferTask)
			return;
		DebuggerOutput.debug("TransferInterface.handleTaskError[" + transferTask + "]: " + error);
		interrupt();
		close();
		rlm.getInterface().error(filename + ": " + error);
	}

	/**
	 * Shows this transfer's place in the server's queue.
	 */
	public void handleTransferQueuePosition(int ref, final int pos) {
		if (ref != xfref)
			return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				info.setText(filename + "   [" + EncodingUtil.convert(Main.rsrcb, "queuePosition") + " " + pos + "]   ");
			}
		});
		repaintStatus();
	}

	/**
	 * Stops the transfer; callers close the row themselves.
	 */
	protected void interrupt() {
		interrupted = true;
		if (transferrer != null)
			transferrer.interrupt();
	}

	/**
	 * Removes the row, frees the queue turn and stops listening. Safe to call more than once.
	 */
	void close() {
		synchronized (panel) {
			if (closed)
				return;
			closed = true;
		}
		if (closeLocalFile && localFile != null) {
			try {
				localFile.close();
			} catch (IOException e) {
				DebuggerOutput.stackTrace(e);
			}
		}
		if (queue != null) {
			// The queue may still be inside granted() of this row; the turn is given up on
			// another thread so no caller waits for that.
			new Thread(new Runnable() {
				public void run() {
					queue.remove(TransferInterface.this);
				}
			}, "Dequeue " + filename).start();
		}
		rlm.getHLC().removeHLClientListener(earlyErrorRecorder);
		rlm.getHLC().removeHLClientListener(this);
		rlm.removeTransfer(this);
		if (shell != null)
			shell.activeTransfers--;
	}
}
