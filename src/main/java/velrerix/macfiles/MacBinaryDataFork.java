package velrerix.macfiles;

import java.io.IOException;

import velrerix.utils.DebuggerOutput;

/**
 * MacBinaryDataFork encapsulates seek methods to with a MacBinaryMacFile instance, effectively
 * streaming back a MacBinaryDataFork instance.
 */

public class MacBinaryDataFork extends MacBinaryFork {
   public MacBinaryDataFork(MacFile parent) {
      super(parent);
   }

   public long size() {
      return parent.getDataSize();
   }

   /**
    * The data fork starts right after the 128-byte MacBinary header, so pos 0 is file offset 128.
    * Returns pos, not the file offset.
    */
   public long seek(long pos) throws IOException {
      DebuggerOutput.debug("MacBinaryDataFork: seek " + pos);
      ((MacBinaryMacFile) parent).getRandomAccessFile().seek(128 + pos);
      return pos;
   }

   public void close() throws IOException {
      if (!isClosed) {
         close(parent.getDataSize());
         isClosed = true;
      }
   }
}
