/*
 * Runs a single upload of a local file to a server folder. The constructor stores the target
 * folder and file, then calls the inherited doRequest. granted() wraps the file as a MacFile and
 * opens a ResumeInterface. Its callbacks check the server listing for a partial upload, then
 * request the upload and hand the returned task to setTransferTask. Any failure reports the error
 * and closes the transfer. handleTaskError reacts only to errors for this transfer's own task id.
 */
package velrerix.client;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

import velrerix.hotline.HLException;
import velrerix.hotline.HLProtocol;
import velrerix.macfiles.MacFile;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;

public class UploadInterface extends TransferInterface {
	String path;
	File file;
	ResumeInterface resumeUI;
	
	UploadInterface(Machine rlm, String path, File f) {
		this(rlm, path, f, false);
	}
	
	UploadInterface(Machine rlm, String path, File f, boolean localAutoResume) {
		super(rlm, f.getName());
		
		this.path = path;
		this.file = f;
		// autoResume is passed on to the ResumeInterface created in granted().
		this.autoResume = localAutoResume;
		
		// Called last, after path and file are assigned, so any code it reaches can read them.
		doRequest();
	}
	
	public void granted() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				info.setText(filename+"   ["+EncodingUtil.convert(Main.rsrcb, "checkFileExists")+"]   ");
				repaintStatus();
			}
		});
		try {
			// If wrapping fails, the method returns before resumeUI is assigned, so interrupt()
			// later sees it as null.
			localFile = MacFile.createMacFile((String) Main.rlo.getProperty("MacFileMethod"), file, 1);
		} catch (Exception ex) { 
			rlm.getInterface().error("Could not upload "+file+": "+ex.getMessage());
			DebuggerOutput.stackTrace(ex);
			close();
			return;
		}
		resumeUI = new ResumeInterface(rlm, file.getName(), autoResume, 
			new ResumeActionListener() {
				public boolean canResume() {
					// Resume is possible only if the folder at path lists an entry with the same
					// name, or that name plus ".hpf", with type HTft and creator HTLC. Any IO,
					// protocol or interrupt error while listing counts as no match.
					boolean exists = false;
					try {
						HLProtocol.FileListComponent[] files = rlm.getHLC().getFileList(path);
						String n = localFile.getFile().getName();
						for (int i = 0; i < files.length; i++)
							if ((files[i].fileName.equals(n) || files[i].fileName.equals(n + ".hpf")) 
							&&  files[i].fileType.equals("HTft") && files[i].fileCreator.equals("HTLC")) // Check for .hpf file.
								exists = true;
					} catch (IOException e) {
					} catch (HLException e) {
					} catch (InterruptedException e) {
					}
					return exists;
				}
				public void resumeCancelled() {
					if (!interrupted)
						close();
				}
				public void resumeAnswered(boolean resume) {
					try {
						DebuggerOutput.debug("UploadInterface.confirm: requesting file upload for "+file+" to "+path);
						// closeLocalFile is cleared only after the request succeeds; on
						// IOException it keeps its value and close() runs.
						setTransferTask(rlm.getHLC().requestFileUpload(localFile, path, meter, resume));
						info.setText(filename+WAITING_SERVER_RESPONSE);
						repaintStatus();
						closeLocalFile = false;
					} catch (IOException e) {
						rlm.getInterface().error("Could not upload "+file+": "+e.getMessage());
						DebuggerOutput.stackTrace(e);
						close();
					}
				}
			});
	}
	
	protected void interrupt() {
		// resumeUI is null when granted() has not run or failed before creating it.
		if (resumeUI != null)
			resumeUI.interrupt();
		super.interrupt();
	}
	
	/**
	* Overrides TransferInterface.handleTaskError() to drop the upload
	* from the transfer list when its own request fails.
	**/
	public void handleTaskError(int task, String error) {
		// Errors for other tasks are ignored so that they do not tear down this transfer.
		if (task != transferTask)
			return;
		DebuggerOutput.debug("TransferInterface.handleTaskError["+transferTask+"]: task "+task+" error: "+error);
		// Order: stop activity, drop from the machine's transfer list, release the file reference,
		// close, mark complete, and only then show the error.
		interrupt();
		rlm.removeTransfer(this);
		localFile = null;
		close();
		taskComplete = true;
		rlm.getInterface().error(filename+": "+error);
	}
}
