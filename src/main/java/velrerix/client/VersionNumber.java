package velrerix.client;

public class VersionNumber {

 public static Integer VersionNumber() {
   //Checking the Java version
   String version = System.getProperty("java.version");
   //Trimming the string and parse it into integer
   // "1.8.0_292" gives 8 (the 3rd character); "17.0.15" gives 17 (the part before the first dot).
   version = version.startsWith("1.") ? version.substring(2, 3) : version.split("[.+-]")[0];
   return new Integer(version);
 }
}
