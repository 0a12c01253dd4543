/*
 * Abstract base for a file with a data fork and a resource fork, backed by a java.io.File whose
 * name is passed through FilenameUtils.qualify. createMacFile picks the storage format by name,
 * loading velrerix.macfiles.<method>MacFile by reflection and calling its (File, Integer)
 * constructor. Subclasses supply header reading and writing, cleanup, close, delete and exists.
 * The static tables map extensions to four-character Mac type and creator codes, and getType and
 * getCreator fall back on them when no explicit code is set and the file is not a directory.
 */
package velrerix.macfiles;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import velrerix.utils.DebuggerOutput;
import velrerix.utils.FilenameUtils;

/**
 * MacFile is a generalization of a Macintosh-specific file.
 * Mac files use a system of "forks" of data, hence MacFile consists of Fork objects.
 * MacBinaryMacFile is the file format marshaller.
 */
public abstract class MacFile {

   /*****************************************************************************
    * Attributes:
    */

   public static final int READ_PERM = 1;
   public static final int WRITE_PERM = 2;

   // Hashtables to map extensions to Mac types and creator codes.
   public static boolean mappingsInitialized = false;
   /**
    * getMapping looks keys up as lowercase extensions that start with a dot, so the DEFAULTMAPPING
    * key never clashes with one. Each value is four characters, padded with a trailing space where
    * shorter.
    */
   public static Hashtable typeCodeMapping  = null;
   public static Hashtable creatorCodeMapping = null;

   // Meta-datafork related
   static final int NATIVE = 0;
   static final int SPLIT = 1;
   static final int MACBINARY = 2;

   // Attributes
   File file;            // backstore
   Fork dataFork;        // contains the data fork
   Fork resourceFork;    // contains the resource fork
   /**
    * Fork sizes in bytes; length reports their sum, and the MacBinary forks read them to place and
    * close each fork.
    */
   long dataSize = 0;    // used for size() ...
   long resourceSize = 0;
   Integer permissions;
   String comment = "";
   String type;
   String creator;
   int finderFlags = 0;

   public MacFile(File f, Integer p) {
      // The backing File keeps the same parent directory but takes the qualified name, so later
      // suffix and extension checks see the qualified name.
      file = new File(f.getParent(), FilenameUtils.qualify(f.getName()));
      // Builds the shared static tables only when no earlier call has done so.
      if (!mappingsInitialized) {
         createTypeCreatorCodeMapping();
      }
      permissions = p;
   }

   /*****************************************************************************
    * FIXME: this shouldn't be done here. Factoring out, maybe?
    */

   /** This method should move to its own place ... **/

   final public static void createTypeCreatorCodeMapping() {

      // TYPE CODE MAPPINGS
      typeCodeMapping  = new Hashtable();
      typeCodeMapping.put("ChangeLog", "TEXT");
      typeCodeMapping.put("TODO", "TEXT");
      typeCodeMapping.put("AUTHORS", "TEXT");
      typeCodeMapping.put("",      "TEXT");
      typeCodeMapping.put(".c",    "TEXT");
      typeCodeMapping.put(".cpp",  "TEXT");
      typeCodeMapping.put(".hpf",  "HTft");
      typeCodeMapping.put(".gif",  "GIFf");
      // getMapping lowercases before lookup, so photo.JPG finds .jpg and gets JPEG.
      typeCodeMapping.put(".jpg",  "JPEG");
      typeCodeMapping.put(".html", "TEXT");
      typeCodeMapping.put(".txt",  "TEXT");
      typeCodeMapping.put(".mov",  "MooV");
      typeCodeMapping.put(".rm",   "PNRA");
      typeCodeMapping.put(".ra",   "PNRA");
      typeCodeMapping.put(".ram",  "PNst");
      typeCodeMapping.put(".sit",  "SITD");
      typeCodeMapping.put(".zip",  "ZIP ");
      typeCodeMapping.put(".smi",  "APPL");
      typeCodeMapping.put(".gz",   "Gzip");
      typeCodeMapping.put(".rsrc", "rsrc");
      typeCodeMapping.put(".aif",  "AIFF");
      typeCodeMapping.put(".aiff", "AIFF");
      typeCodeMapping.put(".avi",  "VfW ");
      typeCodeMapping.put(".asf",  "VfW ");
      typeCodeMapping.put(".mpg",  "MPEG");
      typeCodeMapping.put(".mpeg", "MPEG");
      typeCodeMapping.put(".mp3",  "MP3 ");
      typeCodeMapping.put(".wav",  "WAVE");
      typeCodeMapping.put("DEFAULTMAPPING", "TEXT");


      // CREATOR CODE MAPPINGS
      creatorCodeMapping  = new Hashtable();
      creatorCodeMapping.put(".java", "R*ch");
      creatorCodeMapping.put(".c", "R*ch");
      creatorCodeMapping.put(".cpp", "R*ch");
      creatorCodeMapping.put(".txt", "ttxt");
      creatorCodeMapping.put(".hpf", "HTLC");
      creatorCodeMapping.put(".sit", "SIT!");
      creatorCodeMapping.put(".rm", "PNst"); // RealPlayer
      creatorCodeMapping.put(".ra", "PNst"); // RealPlayer
      creatorCodeMapping.put(".ram", "PNst"); // RealPlayer
      creatorCodeMapping.put(".smi", "oneb");
      creatorCodeMapping.put(".gz", "Gzip");
      creatorCodeMapping.put(".rsrc", "RSED");
      creatorCodeMapping.put(".avi", "TVOD");
      creatorCodeMapping.put(".mpg", "TVOD");
      creatorCodeMapping.put(".asf", "TVOD");
      creatorCodeMapping.put(".mpeg", "TVOD");
      creatorCodeMapping.put(".mp3",  "MAmp");
      creatorCodeMapping.put(".wav", "TVOD");
      // Fallback creator for names with no dot, a dot only in first position, or an unlisted
      // extension.
      creatorCodeMapping.put("DEFAULTMAPPING", "ttxt");

      mappingsInitialized = true;
   }

   /**
    * Order matches NATIVE, SPLIT and MACBINARY (0, 1, 2); each entry is also the class-name prefix
    * that createMacFile completes with MacFile.
    */
   private static final String[] macFileMethods = {"Native", "Split", "MacBinary"};
   private static int currentMacFileMethod = 0;

   public static String[] getMacFileMethods() {
      return macFileMethods;
   }

   /**
    * Filters in two passes: accepted names fill a full-size array, then the first count entries
    * are copied into an exact-size result. Where os.name does not start with Mac, Native is
    * rejected and the result is {Split, MacBinary}.
    */
   public static String[] getSupportedMacFileMethods() {
      String[] allmodes = getMacFileMethods();
      String[] filter = new String[allmodes.length];
      int count = 0;
      for (int i=0; i < allmodes.length; i++) {
         if (isSupportedMacFileMethod(allmodes[i])) {
            filter[count++] = allmodes[i];
         }
      }
      String[] modes = new String[count];
      for (int i=0; i < count; i++) {
         modes[i] = filter[i];
      }

      return modes;
   }

   public static boolean isSupportedMacFileMethod(String s) {
      // Native counts only when os.name starts with Mac and is not exactly Mac OS X; every other
      // string counts as supported, including names outside macFileMethods.
      if (s.equals("Native")) {
         if (System.getProperty("os.name").startsWith("Mac") &&
             !System.getProperty("os.name").equals("Mac OS X")) {
            return true;
         } else {
            return false;
         }
      } else {
          return true;
      }
   }

   public static MacFile createMacFile(String method, File file, int permissions) throws
      InvocationTargetException, ClassNotFoundException, InstantiationException {

      try {
          // The class name comes from the method string, so MacBinary loads
          // velrerix.macfiles.MacBinaryMacFile. That class needs a public (File, Integer)
          // constructor, which is why permissions is boxed.
          Class c = Class.forName("velrerix.macfiles." + method + "MacFile");
          Class[] paramType = {File.class, Integer.class};
          Constructor cs = c.getConstructor(paramType);
          Object[] params = {file, new Integer(permissions)};
          return (MacFile) cs.newInstance(params);

      } catch (Exception e) {
          //should throw proper exception
          e.printStackTrace();
      }

      // Every failure, including an unknown method name, is caught and printed above, so callers
      // get null rather than an exception and must check for it.
      System.out.println("MacFile.createMacFile: FIXME: returning null");
      return null;    // FIXME: should throw exception
   }

   /****************************************************************************
    * Accessors
    */

   public Fork getResourceFork() {
      return resourceFork;
   }

   public Fork getDataFork() {
      return dataFork;
   }

   public File getFile() {
      return file;
   }

   /**
    * generalized virtual method that accepts these parameters for Mac file creation
    */

   public abstract void writeHeader(String name, String type, String creator,
                                    String comment, Calendar creationDate,
                                    Calendar modificationDate, int finderFlags)
      throws IOException;

   public abstract void readHeader() throws IOException;

   public long getDataSize() { return dataSize; }
   public long getResourceSize() { return resourceSize; }

   public void setDataSize(long s) { dataSize = s; }
   public void setResourceSize(long s) { resourceSize = s; }

   public abstract void cleanup() throws IOException;

   public abstract void close() throws IOException;

   public abstract boolean delete();

   public abstract boolean exists();

   public boolean isDirectory() {
      return getFile().isDirectory();
   }

   public long length() {
      // Reports the sizes recorded for the two forks, not the length of the backing file on disk.
      return getDataSize() + getResourceSize();
   }

   public String[] list() {
      return getFile().list();
   }

   public int getFinderFlags() {
      return finderFlags;
   }

   /**
    * This is where we map all kinds of stuff like file suffix --> type code etc...
    */
   public String getType() {

      // This suffix check is case-sensitive and wins even over an explicit type. A name ending in
      // .HPF skips it but still reaches HTft through the lowercased extension lookup, unless type
      // is set.
      if (getFile().getName().endsWith(".hpf")) {
         return "HTft";
      }

      if (type != null) {
         return type;
      } else if (getFile().isDirectory()) {
         return "fldr";
      } else {
         return getMapping(typeCodeMapping);
      }
   }

   public String getCreator() {
      // Follows the same order as getType: .hpf override, explicit creator, a four-character
      // placeholder for directories, then the extension table.
      if (getFile().getName().endsWith(".hpf")) {
         return "HTLC";
      }

      if (creator != null) {
         return creator;
      } else if (getFile().isDirectory()) {
         return "n/a ";
      } else {         
         return getMapping(creatorCodeMapping);
      }
   }

   public String getComment() {
      return comment;
   }

   public Calendar getCreationDate() {
      // No separate creation time is kept, so this gives the backing file's last-modified time.
      return getModificationDate();
   }

   public Calendar getModificationDate() {
      // Should default to native modification date; of course
      // we don't have native file objects to check against in
      // this situation (so I'm checking against java.io.File)
      Calendar c = Calendar.getInstance();
      // java.io.File.lastModified returns 0 for a missing file, which yields a calendar at the
      // epoch.
      c.setTime(new Date(file.lastModified()));
      return c;
   }

   public boolean renameTo(File dest) {
      DebuggerOutput.debug("Renaming " + file.toString() + " to " + dest.toString());
      // Only logs; the file is left as it is and the result is always false.
      return false;
   }

   public String toString() {

      // For a plain file both forks must be set, since their toString results are appended; a
      // directory prints only its path.
      return this.getClass().getName() + "[" + ((file.isDirectory()) ?
             file.toString() + " (directory)]" :
             resourceFork.toString() + ", " + dataFork.toString() + "]");
   }

   /** Returns the type or creator code for the specified hash table
    *
    */

   private String getMapping(Hashtable mapTable) { 
      String name = file.getName();          
      // indexOf > 0 needs a dot after the first character, so .profile and README take the
      // default. archive.tar.gz uses only the last extension, .gz, and gets Gzip for both type and
      // creator.
      if (name.indexOf('.') > 0) {
         
         int dotpos = name.lastIndexOf('.');
         // substring keeps the dot. A trailing dot gives the key ".", which is not listed and
         // falls through to the default.
         String extension = name.substring(dotpos).toLowerCase();
         String type = (String) mapTable.get(extension);
         
         // if we've got a type code for this file, then return it
         // otherwise return the default
         if (mapTable.containsKey(extension)) {
            return type;
         } else {                        
            return (String) mapTable.get("DEFAULTMAPPING");
         }
      } else {            
         return (String) mapTable.get("DEFAULTMAPPING");
      }
   }
    
}// MacFile
