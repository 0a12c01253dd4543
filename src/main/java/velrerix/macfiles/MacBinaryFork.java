package velrerix.macfiles;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A fork inside a MacBinaryMacFile. Both forks share the parent's file; seek positions it.
 */
public abstract class MacBinaryFork extends Fork {

   MacFile parent;
   boolean isClosed = false;

   MacBinaryFork(MacFile parent) {
      this.parent = parent;
   }

   public DataInput getDataInput() throws IOException {
      isClosed = false;
      return ((MacBinaryMacFile) parent).getRandomAccessFile();
   }

   public DataOutput getDataOutput() throws IOException {
      isClosed = false;
      return ((MacBinaryMacFile) parent).getRandomAccessFile();
   }

   /**
    * Ends a fork of the given length: when writable, pads it with zeros to the next 128-byte
    * boundary and writes the new lengths into the header.
    */
   void close(long forkLength) throws IOException {
      MacBinaryMacFile mf = (MacBinaryMacFile) parent;
      if (mf.isWritable()) {
         RandomAccessFile raf = mf.getRandomAccessFile();
         seek(forkLength);
         raf.write(new byte[(int) (MacBinaryMacFile.padded(forkLength) - forkLength)]);
         mf.writeLengths();
      }
   }
}
