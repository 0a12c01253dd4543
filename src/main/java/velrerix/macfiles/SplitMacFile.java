package velrerix.macfiles;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;

import velrerix.utils.DebuggerOutput;

/**
 * A MacFile kept as separate files: the data fork is the file itself, the resource fork is
 * "name.rsrc" and the Finder information (type, creator, comment, flags) is "name.info", all in
 * the same folder.
 */
public class SplitMacFile extends MacFile {

   public SplitMacFile(File f, Integer p) {
      super(f, p);
      if (!file.isDirectory()) {
         dataFork = new SplitFork(true);
         resourceFork = new SplitFork(false);
         dataSize = file.length();
         resourceSize = getResourceFile().length();
      }
      try {
         readHeader();
      } catch (IOException e) {
         DebuggerOutput.debug("SplitMacFile: " + e.getMessage());
      }
   }

   File getResourceFile() {
      return new File(file.getParent(), file.getName() + ".rsrc");
   }

   File getInfoFile() {
      return new File(file.getParent(), file.getName() + ".info");
   }

   boolean isWritable() {
      return (permissions.intValue() & WRITE_PERM) != 0;
   }

   /**
    * Keeps type, creator, comment and Finder flags, and writes them to the info file.
    */
   public void writeHeader(String name, String type, String creator,
                           String comment, Calendar creationDate,
                           Calendar modificationDate, int finderFlags)
      throws IOException {
      this.type = type;
      this.creator = creator;
      this.comment = (comment == null) ? "" : comment;
      this.finderFlags = finderFlags;
      java.util.Properties info = new java.util.Properties();
      info.setProperty("type", type);
      info.setProperty("creator", creator);
      info.setProperty("comment", this.comment);
      info.setProperty("finderFlags", String.valueOf(finderFlags));
      OutputStream out = new FileOutputStream(getInfoFile());
      try {
         info.store(out, null);
      } finally {
         out.close();
      }
   }

   /**
    * Reads the info file, if there is one.
    */
   public void readHeader() throws IOException {
      if (!getInfoFile().exists()) {
         return;
      }
      java.util.Properties info = new java.util.Properties();
      InputStream in = new FileInputStream(getInfoFile());
      try {
         info.load(in);
      } finally {
         in.close();
      }
      type = info.getProperty("type");
      creator = info.getProperty("creator");
      comment = info.getProperty("comment", "");
      finderFlags = Integer.parseInt(info.getProperty("finderFlags", "0"));
   }

   /**
    * Closes the forks and removes an empty resource fork file.
    */
   public void cleanup() throws IOException {
      close();
      if (getResourceFile().length() == 0) {
         getResourceFile().delete();
      }
   }

   public void close() throws IOException {
      if (dataFork != null) {
         dataFork.close();
         resourceFork.close();
      }
   }

   /**
    * Removes the file with its resource fork and info files.
    */
   public boolean delete() {
      try {
         close();
      } catch (IOException e) {
      }
      getResourceFile().delete();
      getInfoFile().delete();
      dataSize = 0;
      resourceSize = 0;
      return file.delete();
   }

   public boolean exists() {
      return file.exists();
   }

   /**
    * Renames the file and takes its resource fork and info files along.
    */
   public boolean renameTo(File dest) {
      super.renameTo(dest);
      try {
         close();
      } catch (IOException e) {
      }
      File rsrc = getResourceFile();
      File info = getInfoFile();
      if (!file.renameTo(dest)) {
         return false;
      }
      file = dest;
      rsrc.renameTo(getResourceFile());
      info.renameTo(getInfoFile());
      return true;
   }

   /**
    * The data fork (the file itself) or the resource fork (the ".rsrc" file), opened on first
    * use: read-write with WRITE_PERM, otherwise read-only.
    */
   class SplitFork extends Fork {

      boolean isData;
      RandomAccessFile raf;

      SplitFork(boolean isData) {
         this.isData = isData;
      }

      RandomAccessFile open() throws IOException {
         if (raf == null) {
            raf = new RandomAccessFile(isData ? file : getResourceFile(), isWritable() ? "rw" : "r");
         }
         return raf;
      }

      public long size() {
         return isData ? dataSize : resourceSize;
      }

      public long seek(long pos) throws IOException {
         open().seek(pos);
         return pos;
      }

      public DataInput getDataInput() throws IOException {
         return open();
      }

      public DataOutput getDataOutput() throws IOException {
         return open();
      }

      public void close() throws IOException {
         if (raf != null) {
            raf.close();
            raf = null;
         }
      }
   }
}
