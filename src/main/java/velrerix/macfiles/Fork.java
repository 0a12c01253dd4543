package velrerix.macfiles;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One fork (data or resource) of a MacFile. Reads and writes go through getDataInput and
 * getDataOutput at the position set by seek.
 */
public abstract class Fork {

   /**
    * The current length of the fork.
    */
   public abstract long size();

   /**
    * Positions the next read or write at offset pos of the fork and returns pos.
    */
   public abstract long seek(long pos) throws IOException;

   public abstract DataInput getDataInput() throws IOException;

   public abstract DataOutput getDataOutput() throws IOException;

   public abstract void close() throws IOException;
}
