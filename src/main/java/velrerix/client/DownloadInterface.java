/*
 * Downloads one remote file from a server listing into a local folder. The constructor stores the
 * remote path and listing entry, then issues the request. granted() picks a local destination from
 * the download preferences. It shows a save dialog when the settings call for one, and again for
 * as long as the chosen name already exists. Data is written to a sibling file ending in ".hpf",
 * and a resume prompt decides whether an existing partial file is kept before the download is
 * requested. When the meter stops, stopMeter() drops that suffix by renaming.
 */
package velrerix.client;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.JFileChooser;

import velrerix.hotline.HLProtocol;
import velrerix.macfiles.MacFile;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.FilenameUtils;

public class DownloadInterface extends TransferInterface {
  /**
   * Server-side path handed to the download request; it holds the same value as path.
   */
  String remoteFile;
  HLProtocol.FileListComponent file;
  ResumeInterface resumeUI;
  File tempFile;

  public DownloadInterface(final Machine m, final String path, 
                           final HLProtocol.FileListComponent file) {
    this(m, path, file, false);
  }

  public DownloadInterface(final Machine m, final String path, 
                           final HLProtocol.FileListComponent file, boolean autoResume) {
    super(m, file.fileName);
    this.path = path;
    this.file = file;
    this.remoteFile = path;
    this.autoResume = autoResume;
    
    // set icon
    if(Main.iconFile != null) {
      info.setIcon(Main.iconFile.getIconForFile(file));
    }
    
    doRequest();
  }

  public void granted() {
    File destination;
    // Behaviour "LastUsedFolder" starts from the last folder saved to; any other value starts from
    // the default download folder.
    if ((Main.rlo.getProperty("Path.Downloads.Behaviour")).equals("LastUsedFolder")) {
      // get the destination path
      destination = (File) Main.rlo.getProperty("Path.Downloads.Last");
    } else {
      // use the default download path
      destination = (File) Main.rlo.getProperty("Path.Downloads.Default");
    }

    // Creation is tried once and then checked again; if the folder still does not exist, the user
    // sees an error and the transfer is closed.
    if (!destination.exists()) {
      destination.mkdirs();
    }
    if (!destination.exists()) {
      rlm.getInterface().error(MessageFormat.format(EncodingUtil.convert(Main.rsrcb,
                               "downloadingFailed_creatingDirectoryFailed"),
                               new Object[] { destination }));
      close();
      return;
    }

    String qualifiedFilename = FilenameUtils.qualify(filename);
    // A null result from qualify ends the download here without its own error message.
    if (qualifiedFilename == null) {
      close();
      return;
    }
    File finalFile = new File(destination, qualifiedFilename);

    // Both "LastUsedFolder" and "DefaultFolderAsk" show a save dialog preset to the proposed file;
    // cancelling ends the transfer, and the chosen folder is stored as Path.Downloads.Last.
    if ((Main.rlo.getProperty("Path.Downloads.Behaviour")).equals("LastUsedFolder") ||
       (Main.rlo.getProperty("Path.Downloads.Behaviour")).equals("DefaultFolderAsk")) {
      File chosenFile = saveAs(finalFile, false);
      if (chosenFile == null) {
        close();
        return;
      }

      qualifiedFilename = FilenameUtils.qualify(chosenFile.getName());
      if (qualifiedFilename == null) {
        close();
        return;
      }

      destination = new File(chosenFile.getParent());
      finalFile = new File(destination, qualifiedFilename);
      Main.rlo.setProperty("Path.Downloads.Last", destination);
    }

    // Repeats until the chosen file does not exist yet; each prompt preselects the next unique
    // name after the clashing file.
    while (finalFile.exists()) {
      File chosenFile = saveAs(finalFile, true);
      if (chosenFile == null) {
        close();
        return;
      }

      qualifiedFilename = FilenameUtils.qualify(chosenFile.getName());
      if (qualifiedFilename == null) {
        close();
        return;
      }

      destination = new File(chosenFile.getParent());
      finalFile = new File(destination, qualifiedFilename);
      Main.rlo.setProperty("Path.Downloads.Last", destination);
    }

    // If the transfer has been interrupted by now, for example while a dialog was open, stop
    // before any local file is created.
    if (interrupted) {
      return;
    }
    // Data is written under the name plus ".hpf", so "song.mp3" is received as "song.mp3.hpf"
    // until stopMeter renames it.
    tempFile = new File(destination, qualifiedFilename + ".hpf");

    try {
      localFile = MacFile.createMacFile((String)Main.rlo.getProperty("MacFileMethod"), tempFile, MacFile.READ_PERM | MacFile.WRITE_PERM);
    } catch (Exception ex) {
      rlm.getInterface().error(MessageFormat.format(EncodingUtil.convert(Main.rsrcb,
                               "downloadingFailed"),
                               new Object[] { destination }) + ": " + ex.getMessage());
      DebuggerOutput.stackTrace(ex);
      close();
      return;
    }

    // canResume reports whether a partial file already exists. Answering no deletes it so the
    // download starts fresh. Either answer then requests the download into localFile.
    resumeUI = new ResumeInterface(rlm, file.fileName, autoResume,
      new ResumeActionListener() {
        public boolean canResume() {
          return localFile.exists();
        }
        public void resumeCancelled() {
          if (!interrupted) {
            close();
          }
        }
        public void resumeAnswered(boolean resume) {
          if (!resume) {
            localFile.delete();
          }
          try {
            DebuggerOutput.debug("DownloadInterface.confirm: requesting file download " + remoteFile);
            setTransferTask(rlm.getHLC().requestFileDownload(remoteFile, localFile, meter));
            info.setText(filename + WAITING_SERVER_RESPONSE);
            repaintStatus();
            closeLocalFile = false;
          } catch (IOException e) {
            rlm.getInterface().error(MessageFormat.format(EncodingUtil.convert(Main.rsrcb,
                                     "downloadingFailed"),
                                     new Object[] { tempFile.getParentFile() }) + ": " + e.getMessage());
            DebuggerOutput.stackTrace(e);
            close();
          }
        }
      }
    );
  }

  public void stopMeter(final int ref) {
    super.stopMeter(ref);
    
    // rename the file
    File file = localFile.getFile();
    final String parent = file.getParent();
    final String name = file.getName();
    // Cuts the name at its last ".hpf", turning "song.mp3.hpf" into "song.mp3" in the same folder.
    File newFile = new File(parent, name.substring(0, name.lastIndexOf(".hpf")));
    DebuggerOutput.debug("DownloadInterface.stopMeter: renaming " + file + " to " + newFile);
    localFile.renameTo(newFile);
  }

  protected void interrupt() {
    // The resume prompt may still be open, so it is interrupted before the base transfer.
    if (resumeUI != null) {
      resumeUI.interrupt();
    }
    super.interrupt();
  }

  /**
   * With newFile true, the title asks for a new file and the next unique name after f is
   * preselected; otherwise f itself is preselected.
   */
  private File saveAs(final File f, boolean newFile) {
    PRFileChooser fc = new PRFileChooser(f.getPath());
    if (newFile) {
      fc.setDialogTitle(EncodingUtil.convert(Main.rsrcb, "selectNewFile") + ": ");
      fc.setSelectedFile(FilenameUtils.getNextUniqueFile(f));
    } else {
      fc.setSelectedFile(f);
    }

    // invoke the save-file dialog box
    DebuggerOutput.debug("saveAs: showing FileDialog");
    // Any answer other than approve, or no selection, returns null, which callers treat as cancel.
    if (fc.showSaveDialog(Main.getActiveShell().f) == JFileChooser.APPROVE_OPTION) {
      File someFile = fc.getSelectedFile();
      if (someFile != null) {
        return someFile;
      }
    }

    return null;
  }
}
