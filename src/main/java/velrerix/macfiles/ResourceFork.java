/*
 * Resource fork type that cannot be built: its constructor always throws an IOException. Its
 * accessors return null or zero, and seek and close do nothing.
 */
package velrerix.macfiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceFork {
   public ResourceFork(File inFile, Integer permissions) throws IOException
   {
      throw new IOException("Illegal attempt to instantiate ResourceFork stub class");
   }

   public OutputStream getOutputStream()
   {
      return null;
   }

   public InputStream getInputStream()
   {
      return null;
   }

   public int available()
   {
      return 0;
   }
   
   public int length()
   {
      return 0;
   }
   
   public void seek(int pos)
   {
   }
   
   public int getFilePointer()
   {
      return 0;
   }
   
   public void close()
   {
   }

}
