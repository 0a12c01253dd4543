/*
 * Decides on a background thread, started by the constructor, whether the named file should be
 * resumed. The thread asks the listener canResume; if it can, the thread either resumes
 * automatically or shows a yes/no/cancel dialog. It then reports the outcome through
 * resumeCancelled or resumeAnswered.
 */
package velrerix.client;

import java.text.MessageFormat;

import javax.swing.JOptionPane;

import velrerix.utils.EncodingUtil;
import velrerix.utils.TextUtils;

public class ResumeInterface {
	
	private Thread thread;
	private ResumeActionListener ral;
	private String filename;
	private Machine machine;
	
	public ResumeInterface(String filename, final boolean autoResume, ResumeActionListener ral) {
		this(null, filename, autoResume, ral);
	}
	
	public ResumeInterface(Machine machine, String filename, final boolean autoResume, ResumeActionListener ral) {
		this.filename = filename;
		this.ral = ral;
		this.machine = machine;
		
		thread = new Thread(new Runnable() {
			public void run() {
				// 1 = resume, 0 = don't resume, -1 = cancelled
				int action = 0;
				// When canResume is false, action stays 0, so the listener gets
				// resumeAnswered(false) without any prompt.
				if (ral.canResume()) {
					if(autoResume) 
						action = 1;
					else
						action = promptUser();
				}
				if (action == -1)
					ral.resumeCancelled();
				else ral.resumeAnswered(action == 1);
			}
		});
		thread.start();
	}
	
	/**
	 * This only changes the outcome if the flag is set before promptUser checks it after the
	 * dialog returns; the user's answer is then reported as a cancel.
	 */
	public void interrupt() {
		thread.interrupt();
	}
	
	
	int promptUser() {
		int action = JOptionPane.NO_OPTION;
		action = JOptionPane.showConfirmDialog(
				machine.rli.getShell().f,
				TextUtils.wordWrap(MessageFormat.format(
						EncodingUtil.convert(Main.rsrcb, "confirmResumeFile"),
						filename), 40),
				EncodingUtil.convert(Main.rsrcb, "confirmResumeFileTitle"),
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		// Closing the dialog window gives CLOSED_OPTION, which is folded into cancel here along
		// with any other value that is not yes or no.
		if(!((action == JOptionPane.YES_OPTION)||(action == JOptionPane.NO_OPTION)))
			action = JOptionPane.CANCEL_OPTION;
		// Map the dialog answer to 1 (resume) or 0 (don't resume)
		if((action != JOptionPane.CANCEL_OPTION)&&(!thread.isInterrupted()))
			return (action == JOptionPane.YES_OPTION) ? 1 : 0;
		return -1;
	}
}
