package velrerix.hotline;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import velrerix.macfiles.MacFile;
import velrerix.macfiles.Transferrer;
import velrerix.utils.BytesFormat;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.EncodingUtil;
import velrerix.utils.FilenameUtils;
import velrerix.utils.MacFileUtils;
import velrerix.utils.Meter;
import velrerix.utils.MeterSource;
import velrerix.utils.TimeFormat;
import velrerix.utils.ToArrayConverters;

/***************
 * TransferThread
 * A thread to handle a single transfer
 *
 */

/* HLTransferServer creates a thread with each incoming connection,
 * and this thread finds the transfer object in the tranfer queue and performs the transfer
 * through a Transferrer.
 */

class TransferThread extends Thread implements Meter {

  Socket client;
  HLTransferServer transferServer;
  HLServer.TransferRequest transferRequest = null;
	
  long creationTime = 0;
  boolean isAlive = false;
	
  // for the console
  String file = null;
  long progress = 0;
  long total = 0;
  long startTime = 0;
  MeterSource meterSource;  // a Transferrer
	 	 
  private KillThread killThread; // thread that cleans up when the socket is closed externally
  
  TransferThread(HLTransferServer transferServer, Socket client) {
    this.transferServer = transferServer;
    this.client = client;
    // The KillThread is started before this thread, so it is already running when run's finally
    // block calls disconnect.
    killThread = new KillThread(client);
    killThread.start();
	
    // The server shares this Vector; the same lock is held here and in KillThread when removing.
    synchronized(transferServer.transferThreads) {
      transferServer.transferThreads.addElement(this);
    }
	  
    this.start();
  }

  public void disconnect() {
	  killThread.disconnect();
  }

  public void run() {

    DebuggerOutput.debug("TransferThread starting ...");

    DataInputStream xfinput = null;
    DataOutputStream xfoutput = null;
    HLProtocol.FileTransferHeader fth = null;

    creationTime = System.currentTimeMillis();

    transferServer.hls.log(client.getInetAddress(), "Accepted file transfer connection");

    try {

      // check if we've been interrupted while we were waiting for client on the socket
      if (this.isInterrupted()) {throw new InterruptedException();}

      // input stream
      xfinput = new DataInputStream(client.getInputStream());
      // output stream
      xfoutput = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));

      // read the transfer header with the request reference number
      fth = HLServer.hlp.new FileTransferHeader(xfinput);

      DebuggerOutput.debug("TransferThread[" + fth.ref + "]: " + fth.toString());
			
      // match request to queue - get the TransferRequest object
      transferRequest = transferServer.hls.getTransferQueue().get(fth.ref);
      DebuggerOutput.debug("TransferThread["+fth.ref+"]: transferRequest = "+transferRequest);

      // was the reference number valid?
      if (transferRequest == null) {
	  transferServer.hls.log(client.getInetAddress(), "Cannot find transfer request ID " + fth.ref + ".");
	  // Returning still runs the finally block, so the connection is closed and cleaned up.
	  return;
      }
					
      DebuggerOutput.debug("TransferThread["+fth.ref+"]: transferRequest OK");

      // mark as alive
      isAlive = true;
      // Links the request to this thread before the cancel check and the wait in the queue.
      transferRequest.transferThread = this;  
	
      // check if transferrequest was cancelled while we waited
	    if (transferRequest.cancelled) {
	        DebuggerOutput.debug("TransferThread["+fth.ref+"]: transferRequest CANCELLED");
		 throw new InterruptedException("TransferThread["+fth.ref+"]: transferRequest cancelled");
	    }
	  
      // stand in line
	  standInLine();

      if (transferRequest.type == HLServer.TransferRequest.FILE_UPLOAD) {
	
        DebuggerOutput.debug("TransferThread["+fth.ref+"]: Receiving file ...");

        // get the file transfer info
        HLProtocol.FileTransferInfo fti = HLServer.hlp.new FileTransferInfo(xfinput);

        DebuggerOutput.debug("TransferThread["+fth.ref+"]: "+ fti.toString());
		
        // set up a Transferrer - this will copy the file
	 Transferrer transferrer = new Transferrer(0, fth.ref, this);
	 transferrer.setDataInputStream(xfinput);
	 transferrer.setDataOutputStream(xfoutput);
	 // The copy buffer is sized to the socket's receive buffer; sending uses the send buffer.
	 transferrer.setBufferSize(client.getReceiveBufferSize());
	 
	 // start meter
	 startMeter(transferrer, fth.ref, fti.fileName, (fth.len - (fti.data.length+16))); 

	 // create the local file
	 DebuggerOutput.debug("TransferThread["+fth.ref+"]: "+"Initializing local file");
	 // A non-empty data fork means a resumed upload, so the existing header is kept and only the
	 // fork contents are appended.
	 if (transferRequest.local.getDataSize() == 0) {
		 transferRequest.local.writeHeader(fti.fileName, fti.fileType, fti.fileCreator, fti.fileComment, fti.creationDate, fti.modificationDate, fti.finderFlags);
	 }

	 // data fork header
	 byte[] l = new byte[8];
	
	 // skip DATA and fork compression type
        xfinput.skipBytes(8);
		
	 // read data fork size
	 xfinput.readFully(l, 0, 8);
	 long size = ToArrayConverters.byteArrayToLong(l);
		
	 DebuggerOutput.debug("TransferThread["+fth.ref+"]: "+"Receiving data fork (" + size + " bytes).");

	 // copy the data fork
	 // seek to the end of the data fork
	 transferRequest.local.getDataFork().seek(transferRequest.local.getDataFork().size());
		
	 try {
	   transferrer.transferDataFork(xfinput, transferRequest.local.getDataFork().getDataOutput(), size);
	 } finally {
	   // This runs in finally so the bytes actually written are counted even when the copy fails,
	   // keeping the stored size right for a later resume.
	   transferRequest.local.setDataSize(transferRequest.local.getDataSize() + transferrer.getDataBytesWritten());
		transferRequest.local.getDataFork().close();
	 }
	 
	 // resource fork header
	 if (fti.numberOfBlocks == 3) {

	   DebuggerOutput.debug("TransferThread["+fth.ref+"]: "+"Expecting resource fork ...");
									  
	   // skip MACR and fork compression type
	   xfinput.skipBytes(8);
										
	   // read resource fork size
	   xfinput.readFully(l, 0, 8);
	   size = ToArrayConverters.byteArrayToLong(l);

	   // seek to the end of the resource fork
	   transferRequest.local.getResourceFork().seek(transferRequest.local.getResourceFork().size());
			
	   DebuggerOutput.debug("TransferThread["+fth.ref+"]: "+"Receiving resource fork (" + size + " bytes).");

	   try {
		transferrer.transferResourceFork(xfinput, transferRequest.local.getResourceFork().getDataOutput(), size);
	   } finally {				
		transferRequest.local.setResourceSize(transferRequest.local.getResourceSize() + transferrer.getResourceBytesWritten());
		transferRequest.local.getResourceFork().close();
	   }
	   // set type & creator
	   MacFileUtils.setFileTypeAndCreator(new File(transferRequest.local.getFile().getParent(), FilenameUtils.qualify(transferRequest.local.getFile().getName())), fti.fileType.getBytes(), fti.fileCreator.getBytes());
        }

	 	DebuggerOutput.debug("TransferThread["+fth.ref+"]: "+"Receive OK, renaming file ...");

	 // flush and close the streams (not closing may leave socket open)
		xfoutput.flush();
		xfoutput.close();
        xfinput.close();
		
		// rename the file after closing the streams
        boolean renameSuccess=renameFile(transferRequest.local);
        if (!renameSuccess){
            System.out.println("TrasferThread: Removing .hpf was failed.");
        }
        		
		// stop meter
		stopMeter(fth.ref);
        
      } else {
	
        DebuggerOutput.debug("TransferThread["+fth.ref+"]: "+"Sending a file ...");

        // more complicated - have to send data and resource fork sizes etc
	 		
        long dataSize = ((Long)transferRequest.rflt.chunks.get("DATA")).longValue();
        long rsrcSize = ((Long)transferRequest.rflt.chunks.get("MACR")).longValue();

        // The client sends the offset it already holds; only the rest is sent. For example, a
        // 5000-byte fork with 2000 already held leaves 3000.
        long dataRemaining = transferRequest.local.getDataFork().size() - dataSize;
        long rsrcRemaining = transferRequest.local.getResourceFork().size() - rsrcSize;

        // send file transfer info
        MacFile hostPath = transferRequest.local;

		// With forkOrFile 2 the info block and DATA header are not written, and the meter counts
		// only the data fork.
		if (transferRequest.forkOrFile != 2) {
		  HLProtocol.FileTransferInfo fti = HLServer.hlp.new FileTransferInfo(hostPath.getFile().getName(), hostPath.getType(), hostPath.getCreator(), hostPath.getComment(), hostPath.getCreationDate(), hostPath.getModificationDate(), hostPath.getFinderFlags());
          fti.write(xfoutput);
		}

        // set up a transferrer
	 Transferrer transferrer = new Transferrer(0, fth.ref, this);
	 transferrer.setDataInputStream(xfinput);
	 transferrer.setDataOutputStream(xfoutput);
	 transferrer.setBufferSize(client.getSendBufferSize());
	 
	 // start the meter 
	 startMeter(transferrer, fth.ref, transferRequest.local.getFile().toString(), (transferRequest.forkOrFile == 2) ? dataRemaining : (dataRemaining + rsrcRemaining));
	
	 // This check comes after startMeter, so the catch below sees file set and logs the error
	 // through stopMeterWithError.
	 if (dataRemaining < 0 || rsrcRemaining < 0) { 
	   throw new IOException("Attempt to resume beyond end of file.");
	 }

        // send appropriate header, followed by data for each
        if (transferRequest.forkOrFile != 2) {
	    xfoutput.write(new String("DATA").getBytes());
	    xfoutput.writeInt(0);   // compression method
	    xfoutput.writeLong(dataRemaining);
	  }
	 // send data
	 if (dataRemaining > 0) {
	    DebuggerOutput.debug("Sending data fork, " + dataRemaining + " bytes.");
	    transferRequest.local.getDataFork().seek(dataSize);
	
	    transferrer.transferDataFork(transferRequest.local.getDataFork().getDataInput(), xfoutput, dataRemaining);
        }
			
	 // do resource fork now, regardless
        xfoutput.write(new String("MACR").getBytes());
	 xfoutput.writeInt(0);   // compression method
	 xfoutput.writeLong(rsrcRemaining);

        // send resource
	 if (rsrcRemaining > 0) {
	   if (transferRequest.forkOrFile != 2) {
		DebuggerOutput.debug("Sending resource fork, " + rsrcRemaining + " bytes.");
		transferRequest.local.getResourceFork().seek(rsrcSize);
	
        transferrer.transferResourceFork(transferRequest.local.getResourceFork().getDataInput(), xfoutput, rsrcRemaining);
        }
      }
 		
      // not closing sockets may leave sockets open
      DebuggerOutput.debug("Closing socket.");
      xfoutput.flush();
      xfoutput.close();
      xfinput.close();

	 // stop meter
	 stopMeter(fth.ref);
        
      }

    // check for various exceptions
    } catch (InterruptedException ie) {
	 
	} catch (EOFException eof) {
	  	
		// An EOF while sending is dropped without closing the streams or logging; the socket is
		// closed later by the KillThread.
		if (transferRequest != null && transferRequest.type == HLServer.TransferRequest.FILE_UPLOAD) {
 			try {// try simply to close the streams, to prevent a socket exception from being thrown
 				xfoutput.flush();
 				xfoutput.close();
 				xfinput.close();
			} catch (IOException ine) {} // eof, not my fault this time
			
			// stop meter
			stopMeter(fth.ref);
		}
   // general exception
 } catch (IOException e) {
      
		DebuggerOutput.stackTrace(e);

		try {
		
		// if in the middle of a file transfer
		if (file != null) {
          // file is set only by startMeter, so an error before the meter started is not logged as
          // a failed file transfer.
          stopMeterWithError(transferRequest.ref, e);
		}

      // not closing sockets may leave sockets open
		if (xfoutput != null) { 
        xfoutput.flush();
        xfoutput.close();
		}
		if (xfinput != null) xfinput.close();
    
      } catch (IOException ine) {
		
		}

    } finally {

      // This always wakes the KillThread, which closes the socket, removes the request from the
      // queue and drops this thread from the server's list. run itself never does this cleanup.
      killThread.disconnect();

    }
  }
  
  //rename .hpf to a new file name
  boolean renameFile(MacFile localMacFile){
	  return localMacFile.renameTo(new File(removeTemporaryFileExtentionString(localMacFile.getFile().toString())));
  }
  
  //remove .hpf extention
  String removeTemporaryFileExtentionString(String original) {
        //deal with Hpf files, remove ".hpf"
        byte[] stBytes = EncodingUtil.strictGetBytes(original);
        // Cuts the last 4 encoded bytes, which assumes the name ends in ".hpf"; for example
        // "song.mp3.hpf" becomes "song.mp3". A name shorter than 4 bytes makes a negative length.
        return EncodingUtil.strictGetString(stBytes,0,stBytes.length-4);
  }

  // Interrupt thread
  public void interrupt() {
    // The socket is closed first because a thread blocked in socket I/O does not wake on interrupt
    // alone; closing makes the blocked read or write throw.
    try {if (client != null) client.close();} catch (IOException e) {}
    super.interrupt();
  }
  
  // Return string identifying this object (for debugging)
  public String toString() {
    String s = "TransferThread[";										
    if (client != null) {s = s + "address: " + client.getInetAddress().toString();}
				 else {s = s + "address: " + null;}
    s = s + ", transferRequest: " + transferRequest;
    s = s + "]";
    return s;
  }

  /************************************************************************
   * Meter interface - the Transferrer does the actual file copying, these  *
   * methods describe how much data was transferred so the user can see     *
   * how fast the file is going through.
   ***********************************************************************/
	
  // start meter
  public void startMeter(MeterSource ms, int key, String s, long size) {
    meterSource = ms;
    file = s;
    startTime = System.currentTimeMillis();
    total = size;
    transferRequest.totalSize = size;
    transferServer.hls.log(client.getInetAddress(), (transferRequest.type == HLServer.TransferRequest.FILE_UPLOAD ? "Receiving file " : "Sending file ") + s + " (" + size + " bytes).");
  }

  // update meter
  public void progressMeter(int key, long done) {
    transferRequest.progressDone = done;
    progress = done;
  }

  // stop meter
  public void stopMeter(int key) {
		long now = System.currentTimeMillis();
		// Elapsed time is in whole seconds, so anything under one second reports no rate, and 10
		// MB in 2.9 s is divided by 2.
		String speed = (((now - startTime)/1000) == 0 ? "immeasurably fast" : BytesFormat.format(total / ((now - startTime)/1000)) + "/s");
		// Totals under 1024 bytes get no formatted size after the byte count.
		String size = total + " bytes" + ((total < 1024) ? "" : " (" + BytesFormat.format(total) + ")");
   	transferServer.hls.log(client.getInetAddress(), (transferRequest.type == HLServer.TransferRequest.FILE_UPLOAD ? "Received " : "Sent ") + file + ", total of " + size + " in " + TimeFormat.howMuchTime((now - startTime)/1000) + " (" + speed + ").");
  }

  // stop meter with error
  public void stopMeterWithError(int key, Throwable t) {
	 if (t instanceof Exception) {
    	     DebuggerOutput.stackTrace((Exception) t);
	 }
    transferServer.hls.log(client.getInetAddress(), "Error " + (transferRequest.type == HLServer.TransferRequest.FILE_UPLOAD ? "receiving" : "sending") + " file " + file + " (" + t.toString() + ").");
  }
  
  // get meter source
  public MeterSource getMeterSource() {
  	return meterSource;
  }

  /************************************************************************
   *  Stand in line
   *  Waits while the transfer request is queued behind other transfers,
   *  checking every few seconds that the connection is still there and
   *  that the request has not been cancelled.
   *
   ***********************************************************************/

  synchronized void standInLine() throws InterruptedException, IOException {
  
    while (transferRequest.queuePosition > 0) {
	
      // wait releases this object's monitor, so nextInLine can wake the loop at once; otherwise
      // the queue position and the socket are checked every 4 seconds.
      this.wait(4000);
			
	  // use null pointer exception to get around socket.isClosed()
      try {if (client.getInputStream() == null) throw new IOException("standInLine tickle failed");}
			catch (NullPointerException npe) {throw new IOException("standInLine tickle failed");}
			
	  // exit loop if cancelled
      if (transferRequest.cancelled) throw new InterruptedException("stand in line cancelled");

    }
  }
	 
  // Wakes this thread if it is waiting in standInLine
  synchronized void nextInLine() {
    notify();
  }

  /************************************************************************
   * Thread which waits until it needs to kill the TransferThread
   *
   ***********************************************************************/

  class KillThread extends Thread {
 
    Integer lock = new Integer(0);
    boolean running = false;
    boolean signalled = false; // set by synchronizedDisconnect, so a notify before the wait is not lost
    Socket client;

    KillThread(Socket client) {
      this.client = client;
    }

    public void disconnect() {
      synchronized(lock) {
	// Once the KillThread has left its wait, running is true and later calls do not notify it
	// again; disconnect can be called from run's finally block and from outside.
	if (running) return;
      }
      synchronizedDisconnect();
    }

    /**
     * run holds this monitor only while it waits on it; synchronizedDisconnect takes the same
     * monitor to notify it.
     */
    public void run() {

      DebuggerOutput.debug("KillThread started");

      try {

	// signaled that thread is ready to be killed
	DebuggerOutput.debug("KillThread sleeping ...");
	synchronized(this) {
	  while (!signalled) this.wait();
	}

      } catch (InterruptedException ie) {
      }
	  
      synchronized(lock) {
	// After this flag is set, further disconnect calls return without notifying.
	running = true;
      }

      DebuggerOutput.debug("KillThread running");
      DebuggerOutput.debug("TransferThread["+transferRequest+"]: "+"killthread running...");
      DebuggerOutput.debug("TransferThread["+transferRequest+"]: "+"closing output stream");

      // The output is closed first, then the input, then the socket; each step catches its own
      // failure so the later steps still run.
      try {client.getOutputStream().close();} catch (SocketException se) {DebuggerOutput.debug("TransferThread.KillThread: " + se.getMessage());
			          } catch (IOException ie) {DebuggerOutput.debug("TransferThread.KillThread: " + ie.getMessage());
			          } catch (NullPointerException npe) {DebuggerOutput.stackTrace(npe);}
      DebuggerOutput.debug("TransferThread["+transferRequest+"]: "+"closing input stream");
      try {client.getInputStream().close();} catch (SocketException se) {DebuggerOutput.debug("TransferThread.KillThread: " + se.getMessage());
			     			} catch (IOException ie) {DebuggerOutput.debug("TransferThread.KillThread: " + ie.getMessage());
			         			} catch (NullPointerException npe) {DebuggerOutput.stackTrace(npe);}
      DebuggerOutput.debug("TransferThread["+transferRequest+"]: "+"closing socket");
      try {client.close();} catch (IOException ie) {DebuggerOutput.debug("TransferThread.KillThread: " + ie.getMessage());
		            		}
	  
      DebuggerOutput.debug("TransferThread["+transferRequest+"]: "+"interrupting thread");	  																			

      try {

        // signals beginning of next transfer in queue
	 nextInLine();

        TransferThread.this.interrupt();

        DebuggerOutput.debug("TransferThread["+transferRequest+"]: "+"joining thread");

        TransferThread.this.join();
								  
      } catch (InterruptedException ie) {DebuggerOutput.debug("TransferThread.KillThread: " + ie.getMessage());
      }
	  
      DebuggerOutput.debug("TransferThread["+transferRequest+"]: "+"killthread done");
	  
      // transferRequest stays null when the reference number did not match, and then there is
      // nothing to remove from the queue.
      if (transferRequest != null) {
        transferServer.hls.getTransferQueue().destroy(transferRequest.ref);
      }

      transferServer.hls.log(client.getInetAddress(), "File transfer connection closed.");

      // remove TransferThread from Vector of currently active threads
      synchronized(transferServer.transferThreads) {
        // TransferThread.this is needed because a plain this here is the KillThread.
        transferServer.transferThreads.removeElement(TransferThread.this);
      }

      DebuggerOutput.debug("KillThread exiting");
		if (transferRequest != null) {
		  // This is called only after the request is gone from the queue and the thread is gone
		  // from the list.
		  transferRequest.transferDone();
		}
    }

    private synchronized void synchronizedDisconnect() {
      DebuggerOutput.debug("TransferThread["+transferRequest+"]: "+"notifying killthread");
      DebuggerOutput.debug("Notifying KillThread ...");
      signalled = true;
      this.notify();
    }
  }
}
