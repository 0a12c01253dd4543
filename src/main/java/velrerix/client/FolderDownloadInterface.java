/*
 * Downloads a server folder by listing it first and then fetching its files one at a time on a
 * background thread started by granted. run walks the tree depth-first into a list, sums the sizes
 * of non-folder entries, then for each file builds the matching local folder, creates a MacFile
 * through a reflected constructor and waits for its transfer task to end. The transfer calls
 * startMeter, progressMeter and stopMeter, which fold per-file progress into folder-wide totals
 * shared with run and post label and bar updates to the Swing event thread. interrupt stops the
 * search and the thread, then waits for run to exit.
 */
package velrerix.client;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;

import velrerix.hotline.HLProtocol;
import velrerix.hotline.HLTaskErrorException;
import velrerix.macfiles.MacFile;
import velrerix.utils.BytesFormat;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.FilenameUtils;
import velrerix.utils.MeterSource;
import velrerix.utils.TimeFormat;

/**
 * Progress indicator for a folder download.
 *
 */
public class FolderDownloadInterface extends TransferInterface implements Runnable {
    String path;
    HLProtocol.FileListComponent file;
    /**
     * Sum of the sizes of every non-folder entry found, set once before any download starts.
     */
    long totalSize = 0;
    /**
     * Bytes counted so far across the whole folder; progressMeter raises it during a transfer, and
     * run sets it to the exact sum of handled file sizes after each file.
     */
    long folderProgress = 0;
    /**
     * previousFolderProgress and previousTimeMillis mark the last rate sample, so progressMeter
     * can measure the bytes and time elapsed since then.
     */
    long previousFolderProgress = 0;
    long previousTimeMillis = 0;
    /**
     * Counts down once per file handled, whether its transfer succeeded or failed.
     */
    int filesLeft = 0;
    int totalFiles = 0;
    /**
     * Raised by a failed folder creation, a failed file request or stopMeterWithError; run stops
     * starting new files once this exceeds maxFolderErrors.
     */
    int folderErrors = 0;
    
    DepthFirstFileSearch fileSearch;
    Thread downloadThread;
    
    int maxFolderErrors = Main.rlo.getIntegerProperty("Auto.MaxFolderErrors");
    
    long bytes_sec = 0;
    long secs_left = 0;
    
    public FolderDownloadInterface(Machine rlm, String path, HLProtocol.FileListComponent file) {
        super(rlm, file.fileName);
        this.path = path;
        this.file = file;
        
        if (Main.iconFile!=null) {
            info.setIcon(Main.iconFile.getIconForFile(file));
        }
        
        // Issued after path and file are stored, since run, started from granted, reads both.
        doRequest();
    }
    
    /**
     * Synchronized with interrupt, so downloadThread is not read there while it is being set here.
     */
    public synchronized void granted() {
        downloadThread = new Thread(this);
        downloadThread.setName("FolderDownload " + path + file.fileName);
        downloadThread.start();
    }
    
    public void run() {
        // Filled by the search callback, then read twice: once to total the sizes and once to
        // download.
        final Vector list = new Vector();
        fileSearch = new DepthFirstFileSearch();
        
        try {
            // Blocks until the whole tree is listed; each entry is stored with the server path
            // given to the callback, which later prefixes the entry's file name.
            fileSearch.descend(rlm.getHLC(), path + ':', 0, 0,
                new FileSearchAction() {
                    public void fileFound(String path, HLProtocol.FileListComponent file) {
                        list.addElement(new Location(path, file));
                        
                        // Shows the path being scanned so the user sees activity while the totals
                        // are still unknown.
                        info.setText(
                            EncodingUtil.convert(Main.rsrcb, "calcTotalSize") + " ... " + path
                        );
                        
                        repaintStatus();
                    }
                }
            );
            
            // Only non-folder entries add to totalSize and totalFiles.
            Location location = null, previous;
            Enumeration en = list.elements();
            while(en.hasMoreElements()) {
                previous = location; // location = last, previous = the one before
                location = (Location) en.nextElement();
                
                if (location.file.fileType.equals("fldr")) {
                    continue;
                }
                
                totalSize +=  location.file.fileSize;
                totalFiles++;
            }
            
            long oldFolderProgress = 0;
            filesLeft = totalFiles;
            
            // The bar counts hundreds of bytes so large totals fit in an int: 250,000 bytes gives
            // a maximum of 2,500, and folderProgress is divided the same way.
            progressBar.setMaximum((int)(totalSize / 100));
            repaintStatus();
            
            // create file transfer method
            Constructor cs = null;
            try {
                // The class is looked up by name in the velrerix.macfiles package from the
                // MacFileMethod setting plus "MacFile", and it must have a (File, Integer)
                // constructor.
                String macFileMethod = Main.rlo.getProperty("MacFileMethod") + "MacFile";
                Class c = Class.forName("velrerix.macfiles." + macFileMethod);
                Class[] paramTypes = {File.class, Integer.class};
                cs = c.getConstructor(paramTypes);
            } catch (Exception e) {
                rlm.getInterface().error(filename + ": " + e);
                DebuggerOutput.stackTrace(e);
                // On setup failure the error is shown and the window is closed, unless interrupted
                // is already set.
                if (!interrupted) {
                    close();
                }
                return;
            }
            
            // location is not reset: it still holds the final entry from the first pass, so the
            // first step here hands that entry over as previous.
            en = list.elements();
            
            while(en.hasMoreElements()) {
                // location = current object, previous = file to download
                previous = location;
                location = (Location) en.nextElement();

                // Skip folders
                if ((previous==null) || (previous.file.fileType.equals("fldr"))) {
                    continue;
                }
                
                // Bail out if this thread has been interrupted
                if (Thread.currentThread().isInterrupted() || (folderErrors > maxFolderErrors)) {
                    DebuggerOutput.debug("FolderDownloadInterface.run: was interrupted");
                    break;
                }
                
                // Kept so the total can be set exactly once this file is done, whatever
                // progressMeter added meanwhile.
                oldFolderProgress = folderProgress;
                
                try {
                    // create the dest path...
                    String localFolder = Main.rlo.getProperty("Path.Downloads.Default")
                        .toString();
                    
                    // Each ':'-separated part of the server path becomes one local subfolder,
                    // passed through FilenameUtils.qualify, under the default download folder.
                    StringTokenizer st = new StringTokenizer(previous.path,":");
                    
                    while(st.hasMoreTokens())
                        localFolder += System.getProperty("file.separator") + FilenameUtils.qualify(st.nextToken());
                    
                    File destination = new File(localFolder);
                    
                    if (!destination.exists())
                        destination.mkdirs();
                    
                    // Existence is checked again after mkdirs; a failure counts as an error and
                    // skips only this file.
                    if (!destination.exists()) {
                        folderErrors++;
                        rlm.getInterface().error(filename + ": " +
                            "Cannot create destination folder " + destination);
                        continue;
                    }
                    
                    // The local file is opened for reading and writing through the reflected
                    // constructor.
                    Object[] params = {(new File(destination, FilenameUtils.qualify(previous.file.fileName))), new Integer(MacFile.READ_PERM | MacFile.WRITE_PERM)};
                    localFile = (MacFile)cs.newInstance(params);

                    // submit task and wait for completion
                    
                    setTransferTask(
                        rlm.getHLC().requestFileDownload(
                           previous.path + previous.file.fileName,
                           localFile,
                           this,
                           false)
                        );
                    
                    // Blocks until this file's transfer ends, so files download strictly one after
                    // another.
                    rlm.getHLC().waitFor(transferTask);
                    
                    // Pauses between requests; an interrupt during the wait or the pause ends the
                    // loop through the catch below.
                    Thread.sleep(DepthFirstFileSearch.REQUEST_PAUSE);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // Other failures are shown and counted, and the loop moves on to the next
                    // file.
                    folderErrors++;
                    String error = (e.getMessage()==null? "Error " + e.toString(): e.getMessage());
                    rlm.getInterface().error(filename + ": " + error);
                    DebuggerOutput.stackTrace(e);
                }
                
                // Adds the file's full size to the value from before it, so a partial or failed
                // transfer still advances the total by exactly that size.
                folderProgress = previous.file.fileSize + oldFolderProgress;
                filesLeft--;
            } // end of folder while
            
        } catch (InterruptedException e) {
            
        } catch (Exception e) {
            folderErrors++;
            // Task errors are counted but not shown here.
            if (!(e instanceof HLTaskErrorException)) {
                String error = (e.getMessage()==null? "Error " + e.toString(): e.getMessage());
                rlm.getInterface().error(filename + ": " + error);
                DebuggerOutput.stackTrace(e);
            }
        }
        
        // close is skipped once interrupted is set.
        if (!interrupted) {
            close();
        }
        
        DebuggerOutput.debug("FolderDownloadInterface.run: exiting");
    }
    
    public void startMeter(MeterSource ms, int ref, String f, long size) {
        this.filename = f;
        this.transferrer = ms;
        this.xfref = ref;
        // Reset for each file, since the progress passed to progressMeter counts from the start of
        // the current file.
        this.previousProgress = 0;
        previousTimeMillis = System.currentTimeMillis();
        
        DebuggerOutput.debug("FolderDownloadInterface.startMeter[" + transferTask + "]: total = " + total);
        // Restarting the counter makes the first progressMeter call of each file take a fresh rate
        // sample.
        progressSampleCounter = 0;
        
        // Swing components are updated on the event thread through invokeLater.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                info.setText(
                    "[" + filesLeft + "] " +
                    filename +
                    " (" + BytesFormat.format(folderProgress) +
                    " / " + BytesFormat.format(totalSize) + ")"
                );
                progressBar.setValue((int)(folderProgress / 100));
                repaintStatus();
            }
        });
    }
    
    public void progressMeter(int xfref, long progress) {
        // Adds only the growth since the last report: reports of 4,000 then 10,000 bytes add 4,000
        // and then 6,000.
        folderProgress += progress - previousProgress;
        
        long time_d = System.currentTimeMillis() - previousTimeMillis;
        long bytes_d = folderProgress - previousFolderProgress;
        
        // update every 5 progress updates
        if ((progressSampleCounter % 5) == 0) {
            previousTimeMillis = System.currentTimeMillis();
            previousFolderProgress = folderProgress;
            
            // Adding one second keeps the divisor above zero and rounds short spans up: 300,000
            // bytes over 2,500 ms gives 300,000 / (2 + 1) = 100,000 bytes per second.
            bytes_sec = bytes_d / ((time_d / 1000) + 1);
            
            // The remaining bytes divided by that rate give the ETA in seconds; a zero rate
            // divides by one instead.
            secs_left = ((totalSize - folderProgress) / (bytes_sec == 0? 1: bytes_sec));
        }
        
        progressSampleCounter++;
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String text = "[" + filesLeft + "] " +
                    filename +
                    " (" + BytesFormat.format(folderProgress) +
                    " / " + BytesFormat.format(totalSize);
                
                // Rate and ETA are left out until a non-zero rate has been measured.
                if (bytes_sec != 0) {
                    text += " " +  BytesFormat.format(bytes_sec) +
                        "/s" + EncodingUtil.convert(Main.rsrcb, "eta") +
                        ": " +
                        TimeFormat.howMuchTime(secs_left) + ")";
                } else {
                    text += ")";
                }
                
                info.setText(text);
                progressBar.setValue((int)(folderProgress / 100));
                repaintStatus();
            }
        });
        
        // Stored last so the next call measures its growth from this report.
        this.previousProgress = progress;
    }
    
    public void stopMeter(int xfref) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                info.setText(
                    "[" + filesLeft + "] " +
                    filename +
                    " (" + BytesFormat.format(folderProgress) +
                    " / " + BytesFormat.format(totalSize) + ") " +
                    "[" + EncodingUtil.convert(Main.rsrcb, "finishing") +"]"
                );
                progressBar.setValue((int)(folderProgress / 100));
                repaintStatus();
            }
        });
        
        rlm.playAudio("filedone");
    }
    
    public void stopMeterWithError(int xfref, Throwable error) {
        DebuggerOutput.stackTrace((Exception) error);
        DebuggerOutput.debug("TransferInterface.stopMeterWithError[" + transferTask + "]: error = " + error.toString());
        
        // Counted toward the maxFolderErrors limit that run checks before each file.
        folderErrors++;
        
        if (error instanceof Exception) {
            if (error.getMessage()==null) {
                rlm.getInterface().error(filename + ": " +
                    "An error occurred during transfer. " +
                    "Perhaps the server disconnected."
                );
            } else {
                rlm.getInterface().error(filename + ": " + error.getMessage() + "");
            }
            
            // Clears the local file reference after an Exception-type error.
            localFile = null;
        }
    }

    public void handleTaskError(int transferTask, String error) {
        // Only logged; no error count or message is added here.
        DebuggerOutput.debug("FolderDownloadInterface.handleTaskError["+transferTask+"]: "+error);
    }

    /**
     * Stops the search and the download thread, then joins it so run has exited before this
     * returns; an interrupt of the join itself is ignored.
     */
    protected synchronized void interrupt() {
        super.interrupt();
        
        if (fileSearch!=null) {
            fileSearch.interrupt();
        }
        
        if (downloadThread!=null) {
            downloadThread.interrupt();
            
            try {
                downloadThread.join();
            } catch (InterruptedException e) {
            }
        }
        
    }
    
    /**
     * represents a file and the location on the server
     */
    class Location {
        /**
         * Pairs a listed entry with the server path it was found under; run joins the two to
         * request the file and splits the path to build the local folder.
         */
        String path;
        HLProtocol.FileListComponent file;
        
        Location(String path, HLProtocol.FileListComponent file) {
            this.path = path;
            this.file = file;
        }
        
        /**
         * Joins the path and the entry with ':' for display and logging.
         */
        public String toString() {
            return path + ':' + file.toString();
        }
    }
}
