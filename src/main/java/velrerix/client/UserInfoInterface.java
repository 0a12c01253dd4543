/*
 * Shows a window with one user's server info text, fetched on a background thread. The getter
 * loads the info for user.sock and shows either the text or the error message on the event thread.
 * It repeats every 15 seconds while auto refresh is checked and the thread is not interrupted.
 * Reload and close both interrupt and join the current getter thread, and reload then starts a new
 * one. Checking auto refresh starts a getter only when none is alive. The window registers as a
 * child of the machine's interface and unregisters when it closes.
 */
package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import velrerix.hotline.HLException;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;

public class UserInfoInterface implements Child {
	Machine rlm;
	JFrame f;
	UserInfoPanel userInfoPanel;
	String userInfo;
	Thread getterThread;
	User user;
	Runnable getter = new Runnable() {
		public void run() {
			Thread.currentThread().setName("UserInfoGetterThread[ "+user+"]");
			DebuggerOutput.debug("UserInfoInterface.getterThread: started");
			try {
				do {
					// Reload stays disabled while a fetch runs; the finally block enables it
					// again.
					userInfoPanel.spinner.start();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							userInfoPanel.toolBar.reload.setEnabled(false);
						}
					});
					try {
						userInfo = rlm.getHLC().getUserInfo(user.sock);
						// Carriage returns become newlines so that line breaks show in the text
						// area.
						userInfo = userInfo.replace('\r', '\n');						
					} catch (Exception e) {
						// IO or protocol errors show the message, or toString() when it is null,
						// and uncheck auto refresh, which ends the loop. An interruption is
						// rethrown to the outer catch, which ends the thread quietly.
						if (e instanceof IOException || e instanceof HLException) {
							String reason = e.toString();
							if (e.getMessage() != null)
								reason = e.getMessage();
							userInfo = reason;
							userInfoPanel.autoRefresh.setSelected(false);
						} else	
							throw (InterruptedException) e;
					} finally {
						// Runs on every path, so the spinner stops and the text area and reload
						// button are updated even after an error or interruption.
						userInfoPanel.spinner.stop();					
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								userInfoPanel.textArea.setText(userInfo);
								userInfoPanel.textArea.setCaretPosition(0);
								userInfoPanel.toolBar.reload.setEnabled(true);
							}
						});
					}
					// An interrupt during the sleep throws InterruptedException, which leaves the
					// loop at once.
					if (!Thread.currentThread().isInterrupted() && userInfoPanel.autoRefresh.isSelected()) {
						DebuggerOutput.debug("UserInfoInterface.getterThread: sleeping ...");
						Thread.sleep(15000); // WARNING: Hard-coding of "15 seconds" !!!
					}
				} while (!Thread.currentThread().isInterrupted() && userInfoPanel.autoRefresh.isSelected());
			} catch (InterruptedException e) {
			}
			DebuggerOutput.debug("UserInfoInterface.getterThread: exiting");
		}
	};
	public UserInfoInterface(Machine rlm, User user) {
		this.rlm = rlm;
		this.user = user;
		f = new JFrame(EncodingUtil.convert(Main.rsrcb, "userInfo")+": "+rlm.getServerName());
		rlm.getInterface().registerChild(this);
		
		userInfoPanel = new UserInfoPanel(rlm, user);
		userInfoPanel.setBorder(BorderFactory.createCompoundBorder(new EmptyBorder((Insets) Main.rlo.getProperty("BorderInsets")), userInfoPanel.getBorder()));

		Container contentPane = f.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(userInfoPanel, BorderLayout.CENTER);
		
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		userInfoPanel.autoRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getActionCommand().equals("ActivateAutoRefresh")) {
					// A new getter starts only when the previous one has finished, so two fetches
					// never run side by side.
					if (userInfoPanel.autoRefresh.isSelected() && !getterThread.isAlive()) {
						getterThread = new Thread(getter);
						getterThread.start();
					}
				}
			}
		});
		
		userInfoPanel.toolBar.reload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getActionCommand().equals("ActivateReload")) {
					// join() runs on the event thread and waits for the current getter to end
					// before a fresh one starts.
					getterThread.interrupt();
					try {
						getterThread.join();
						getterThread = new Thread(getter);
						getterThread.start();
					} catch (InterruptedException ex) {
					}
				}
			}
		});
		
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		userInfoPanel.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getActionCommand().equals("Cancel"))
					close();
			}
		}, "Cancel", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		f.pack();
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension w = f.getSize();
		// Centers the window, e.g. a 1920x1080 screen and a 400x300 window give (760, 390).
		f.setLocation(d.width / 2 - w.width / 2, d.height / 2 - w.height / 2);
	
		f.show();
		
		// From here on getterThread is non-null, which the listeners and close() rely on.
		getterThread = new Thread(getter);
		getterThread.start();
	}
	
	public void displayPropertyChanged(final String what, final Object property) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Only the "textfont" property is handled; all others are ignored.
				if (what.equals("textfont"))
					userInfoPanel.textArea.setFont((Font)property);
			}
		});
	}

	public void close() {
		// The getter is interrupted and joined before the frame is disposed, so it stops before
		// the window goes away.
		rlm.getInterface().unregisterChild(this);
		getterThread.interrupt();
		try {
			getterThread.join();
		} catch (InterruptedException e) {
		}
		f.dispose();
	}
}
