/*
 * Stores a Mac file as one MacBinary file and keeps its type, creator, comment, flags and fork
 * lengths in the inherited fields. The constructor reads the header of an existing file of at
 * least 128 bytes. writeHeader builds a new header, and writeLengths writes it out with the
 * current lengths and CRC, and places the comment after the padded forks. Both forks share one
 * RandomAccessFile, opened lazily by getRandomAccessFile. cleanup writes the final lengths and
 * closes that file.
 */
package velrerix.macfiles;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

import velrerix.utils.DebuggerOutput;

/**
 * A MacFile kept as one MacBinary II file: a 128-byte header, the data fork and the resource
 * fork, each padded to a multiple of 128 bytes, then the comment.
 */
public class MacBinaryMacFile extends MacFile {

   /** Seconds from 1904-01-01 (the Mac epoch) to 1970-01-01. */
   static final long MAC_EPOCH_OFFSET = 2082844800L;
   static final String CHARSET = "x-MacRoman";

   RandomAccessFile raf;
   byte[] header;         // null until written or read

   public MacBinaryMacFile(File f, Integer p) {
      super(f, p);
      if (!file.isDirectory()) {
         dataFork = new MacBinaryDataFork(this);
         resourceFork = new MacBinaryResourceFork(this);
         // Shorter files cannot hold the 128-byte header, so their fields keep the values set by
         // the superclass.
         if (file.length() >= 128) {
            try {
               try {
                  readHeader();
               } finally {
                  // Releases the handle readHeader opened, so a constructed object holds no open
                  // file until a fork is used.
                  close();
               }
            } catch (IOException e) {
               DebuggerOutput.debug("MacBinaryMacFile: " + e.getMessage());
            }
         }
      }
   }

   static long padded(long len) {
      // Rounds up to a multiple of 128: 0 gives 0, 1 gives 128, 128 gives 128, 200 gives 256.
      return (len + 127) / 128 * 128;
   }

   boolean isWritable() {
      return (permissions.intValue() & WRITE_PERM) != 0;
   }

   /**
    * Opened on first use: read-write with WRITE_PERM, otherwise read-only.
    */
   RandomAccessFile getRandomAccessFile() throws IOException {
      if (raf == null) {
         // The mode is fixed when the file is opened; a later permission change takes effect only
         // after close.
         raf = new RandomAccessFile(file, isWritable() ? "rw" : "r");
      }
      return raf;
   }

   public void writeHeader(String name, String type, String creator,
                           String comment, Calendar creationDate,
                           Calendar modificationDate, int finderFlags)
      throws IOException {
      this.type = type;
      this.creator = creator;
      this.comment = (comment == null) ? "" : comment;
      this.finderFlags = finderFlags;
      // Directories keep only the fields; no header is built for them.
      if (file.isDirectory()) {
         return;
      }
      byte[] h = new byte[128];
      byte[] n = name.getBytes(CHARSET);
      // The name length byte is capped at 63, so a 70-byte name is cut to its first 63 bytes.
      h[1] = (byte) Math.min(n.length, 63);
      System.arraycopy(n, 0, h, 2, h[1]);
      System.arraycopy(code(type), 0, h, 65, 4);
      System.arraycopy(code(creator), 0, h, 69, 4);
      // The Finder flags are split: high byte at offset 73, low byte at offset 101.
      h[73] = (byte) (finderFlags >> 8);
      h[101] = (byte) finderFlags;
      putNumber(h, 91, 4, macSeconds(creationDate));
      putNumber(h, 95, 4, macSeconds(modificationDate));
      h[122] = (byte) 129;
      h[123] = (byte) 129;
      // Must be set before writeLengths, which writes nothing while header is null.
      header = h;
      writeLengths();
   }

   /**
    * Writes the header with the current fork lengths and its CRC, and the comment after the
    * resource fork.
    */
   void writeLengths() throws IOException {
      if (header == null) {
         return;
      }
      byte[] c = comment.getBytes(CHARSET);
      putNumber(header, 83, 4, dataSize);
      putNumber(header, 87, 4, resourceSize);
      putNumber(header, 99, 2, c.length);
      // The CRC covers bytes 0 to 123 and is computed after the lengths are stored, so it includes
      // them.
      putNumber(header, 124, 2, crc(header, 124));
      RandomAccessFile f = getRandomAccessFile();
      // The caller's file pointer is restored at the end, so fork reads and writes continue where
      // they were.
      long pos = f.getFilePointer();
      f.seek(0);
      f.write(header);
      long end = 128 + padded(dataSize) + padded(resourceSize);
      f.seek(end);
      f.write(c);
      // Truncates anything after the comment; e.g. dataSize 200, resourceSize 0 and a 10-byte
      // comment put the comment at 384 and give a length of 394.
      f.setLength(end + c.length);
      f.seek(pos);
   }

   public void readHeader() throws IOException {
      byte[] h = new byte[128];
      RandomAccessFile f = getRandomAccessFile();
      f.seek(0);
      f.readFully(h);
      // Rejects the file unless bytes 0 and 74 are zero, the name length is 1 to 63 and the stored
      // CRC matches.
      if (h[0] != 0 || h[74] != 0 || h[1] < 1 || h[1] > 63
          || getNumber(h, 124, 2) != crc(h, 124)) {
         throw new IOException("Not a MacBinary file: " + file);
      }
      type = new String(h, 65, 4, CHARSET);
      creator = new String(h, 69, 4, CHARSET);
      finderFlags = ((h[73] & 0xFF) << 8) | (h[101] & 0xFF);
      dataSize = getNumber(h, 83, 4);
      resourceSize = getNumber(h, 87, 4);
      byte[] c = new byte[(int) getNumber(h, 99, 2)];
      f.seek(128 + padded(dataSize) + padded(resourceSize));
      f.readFully(c);
      comment = new String(c, CHARSET);
      header = h;
   }

   public void cleanup() throws IOException {
      // writeLengths only writes to a writable file that still exists.
      if (isWritable() && exists()) {
         writeLengths();
      }
      close();
   }

   public void close() throws IOException {
      if (raf != null) {
         raf.close();
         raf = null;
      }
   }

   public boolean delete() {
      try {
         close();
      } catch (IOException e) {
      }
      dataSize = 0;
      resourceSize = 0;
      header = null;
      return file.delete();
   }

   public boolean exists() {
      return file.exists();
   }

   public boolean renameTo(File dest) {
      // The handle is closed before the rename, and file changes only when the rename succeeds.
      super.renameTo(dest);
      try {
         close();
      } catch (IOException e) {
      }
      if (file.renameTo(dest)) {
         file = dest;
         return true;
      }
      return false;
   }

   /** A four-character code, space-padded. */
   static byte[] code(String s) throws IOException {
      // Appending four spaces guarantees at least four bytes; "APP" becomes "APP ".
      byte[] b = (s + "    ").getBytes(CHARSET);
      byte[] r = new byte[4];
      System.arraycopy(b, 0, r, 0, 4);
      return r;
   }

   static long macSeconds(Calendar c) {
      if (c == null) {
         return 0;
      }
      // Adding the zone and DST offsets counts local time; 1970-01-01 00:00 UTC with zero offsets
      // gives 2082844800.
      long local = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
      return local / 1000 + MAC_EPOCH_OFFSET;
   }

   static void putNumber(byte[] b, int off, int len, long v) {
      // Writes big-endian, from the last byte back: putNumber(b, 83, 4, 300) stores 00 00 01 2C.
      for (int i = off + len - 1; i >= off; i--) {
         b[i] = (byte) v;
         v >>= 8;
      }
   }

   static long getNumber(byte[] b, int off, int len) {
      long r = 0;
      for (int i = off; i < off + len; i++) {
         r = (r << 8) | (b[i] & 0xFF);
      }
      return r;
   }

   /** CRC-16/XMODEM (polynomial 0x1021, start 0) of the first len bytes. */
   static int crc(byte[] b, int len) {
      int crc = 0;
      for (int i = 0; i < len; i++) {
         // Each byte is XORed into the high byte, then shifted out bit by bit over eight steps.
         crc ^= (b[i] & 0xFF) << 8;
         for (int j = 0; j < 8; j++) {
            crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
         }
      }
      return crc & 0xFFFF;
   }
}
