/*
 * Copies a set number of bytes from a DataInput to a DataOutput in bufferSize chunks, advancing a
 * per-fork counter and a running total. transfer starts a minimum-priority MeterProgress thread
 * that reports the total to the meter about once a second, and runs the copy on the calling
 * thread. It then stops the reporter and throws an InterruptedException if interrupt was called,
 * or else the IOException the copy recorded.
 */
package velrerix.macfiles;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import velrerix.utils.DebuggerOutput;
import velrerix.utils.Meter;
import velrerix.utils.MeterSource;

/**
 * Transferrer copies a file's data or resource fork between streams, reporting
 * progress to a Meter from a separate thread.
 */

public class Transferrer implements MeterSource {
   public boolean interrupted = false;

   static final int BUF_SIZE = 1024;
   boolean isDataFork = true;
   Meter meter;
   long data_len = 0;
   long rsrc_len = 0;
   Thread updater;
   Thread transferThread;
   /**
    * Not reset between forks, so the meter sees data and resource bytes combined for this
    * instance.
    */
   long total = 0;
   long resourceBytesWritten = 0, dataBytesWritten = 0;
   /**
    * Recorded rather than thrown so that transfer can stop the reporter thread before throwing it.
    */
   IOException transferException;

   Socket xfsocket;
   int xfref, xftask;
   DataInputStream xfinput;
   DataOutputStream xfoutput;

   /**
    * Default chunk of 10485760 bytes (10 MiB); doTransfer allocates one buffer of this size per
    * call.
    */
   int bufferSize = 10485760;

   /*****************************************************************************
    * Constructor:
    */
    
   public Transferrer(int task, int ref, Meter m) {
      xftask = task;
      xfref = ref;
      // Records the constructing thread, which join later waits on.
      transferThread = Thread.currentThread();
      setMeter(m);
   }

   /*****************************************************************************
    * Mutators:
    */

   public void setDataInputStream(DataInputStream in) {
      xfinput = in;
   }

   public void setDataOutputStream(DataOutputStream out) {
      xfoutput = out;
   }

   public void setBufferSize(int bytes) {
      bufferSize = bytes;
   }

   public void transferDataFork(DataInput in, DataOutput out, long length) 
      throws SocketException, IOException, InterruptedException {
      
      // The counter for this fork is reset first, and isDataFork tells doTransfer which counter to
      // advance.
      data_len = length;
      isDataFork = true;
      setDataBytesWritten(0);
      transfer(in, out, length);
   }

   public void transferResourceFork(DataInput in, DataOutput out, long length) 
      throws IOException, InterruptedException {
      
      rsrc_len = length;
      isDataFork = false;
      setResourceBytesWritten(0);
      transfer(in, out, length);
   }


   public long getDataBytesWritten() {
      return dataBytesWritten;
   }

   public long getResourceBytesWritten() {
      return resourceBytesWritten;
   }

   public void setDataBytesWritten(long bytes) {
      dataBytesWritten = bytes;
   }

   public void setResourceBytesWritten(long bytes) {
      resourceBytesWritten = bytes;
   }

   public Meter getMeter() {
      return meter;
   } 

   public void setMeter(Meter m) {
      meter = m;
   }

   public void join() {
      if (transferThread != null) {
         try {
            DebuggerOutput.debug("Transferrer.join: joining transfer thread ...");
            transferThread.join();
         } catch (java.lang.InterruptedException e) {}
      }
      DebuggerOutput.debug("Transferrer.join: exiting");
   }

   public void interrupt() {
      interrupted = true;

      DebuggerOutput.debug("Transferrer.interrupt[" + xftask + "]: closing i/o streams");
      // A copy reading or writing the closed streams fails with an IOException, and because the
      // flag is already set, transfer reports it as an interruption. This only stops the copy if
      // these are the same streams passed to the transfer methods.
      try {
         if (xfinput != null)
            xfinput.close();
      } catch (java.io.IOException e) {
         DebuggerOutput.stackTrace(e);
      }

      try {
         if (xfoutput != null)
            xfoutput.close();
      } catch (java.io.IOException e) {
         DebuggerOutput.stackTrace(e);
      }

      DebuggerOutput.debug("Transferrer.interrupt[" + xftask + "]: i/o streams closed");

      if (updater != null) {
         updater.interrupt();
         try {
            updater.join();
         } catch (java.lang.InterruptedException e) {}
      }
   }

   /*****************************************************************************
    * local methods
    */

   private class MeterProgress implements Runnable {
      /**
       * Synchronized because wait needs this object's monitor. wait(1000) works as a one-second
       * pause that updater.interrupt() breaks, ending the loop.
       */
      public synchronized void run() { 
         try {
            while (!interrupted) {
               wait(1000);
               meter.progressMeter(xfref, total);
            }
         } catch (InterruptedException e) {}
      }
   }

   public void doTransfer(DataInput in, DataOutput out, long length, boolean isDataFork) {
      
      DebuggerOutput.debug("Transferrer.doTransfer[" + xftask + "]: started ...");
      byte[] buf;
      long numberOfBytes;

      try {
         buf = new byte[bufferSize];
         while (length > 0 && !interrupted) {
            // Each chunk is the smaller of the remaining length and the buffer, so the int casts
            // stay in range. For example, 25,000,000 bytes go as 10485760, 10485760 and 4028480. A
            // length of zero copies nothing.
            numberOfBytes = (length > buf.length) ? buf.length : length;
            // Blocks until the whole chunk arrives and throws EOFException if the input ends
            // first, which is recorded like any IOException.
            in.readFully(buf, 0, (int) numberOfBytes);
            out.write(buf, 0, (int) numberOfBytes);
            if (isDataFork) {
                setDataBytesWritten(getDataBytesWritten() + numberOfBytes);
            } else {
                setResourceBytesWritten(getResourceBytesWritten() + numberOfBytes);
            }
            length -= numberOfBytes;
            total += numberOfBytes;
            Thread.yield();
         }
      } catch (SocketException se) {
         transferException = se;
      } catch (IOException e) {
         transferException = e;
      }
      DebuggerOutput.debug("Transferrer.doTransfer[" + xftask + "]: exiting");
   }

   private void transfer(DataInput in, DataOutput out, long length)
      throws SocketException, IOException, InterruptedException {
      
      updater  = new Thread(new MeterProgress());
      updater.setPriority(Thread.MIN_PRIORITY);
      updater.setName("MeterProgress[" + xftask + "]");
      updater.start();

      doTransfer(in, out, length, isDataFork);

      // Stopping and joining the reporter here means no progress call runs after transfer returns.
      updater.interrupt();
      try {
         updater.join();
      } catch (java.lang.InterruptedException e) {}

      // The flag is checked first, so an IOException caused by interrupt closing the streams
      // surfaces as an InterruptedException.
      if (interrupted) {
         throw new InterruptedException("[" + xftask + "] interrupted by " +
                                        meter.getClass().getName());
      } else if (transferException != null) {
         DebuggerOutput.debug("Transferrer.transfer[" + xftask + "]: throwing transferException: " +
                              transferException.toString());
         throw transferException;
      }
   }
}// Transferrer
