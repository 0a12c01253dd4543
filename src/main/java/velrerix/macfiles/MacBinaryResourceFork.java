/*
 * Gives access to the resource fork stored in a MacBinary file. It positions the parent's random
 * access file past the 128-byte header and past the data fork padded to a 128-byte boundary.
 */
package velrerix.macfiles;

import java.io.IOException;

import velrerix.utils.DebuggerOutput;

/**
 * MacBinaryResourceFork encapsulates seek methods to with a MacBinaryMacFile instance, effectively
 * streaming back a MacBinaryResourceFork instance.
 */

public class MacBinaryResourceFork extends MacBinaryFork {
   public MacBinaryResourceFork(MacFile parent) {
      super(parent);
   }

   public long size() {
      return parent.getResourceSize();
   }

   public long seek(long pos) throws IOException {
      DebuggerOutput.debug("MacBinaryResourceFork: seek " + pos);
      // Rounds the data fork up to a multiple of 128. A 300-byte fork gives 300 % 128 = 44 and
      // padlen 84, so the resource fork starts at 128 + 300 + 84 = 512. A 256-byte fork gives
      // padlen 128, which the next line resets to 0.
      int padlen = 128 - ((int) parent.getDataSize() % 128);
      if (padlen == 128) padlen = 0;
      ((MacBinaryMacFile) parent).getRandomAccessFile().seek(128 + parent.getDataSize() + padlen + pos);
      return pos;
   }

   public void close() throws IOException {
      if (!isClosed) {
         close(parent.getResourceSize());
         isClosed = true;
      }
   }
}
