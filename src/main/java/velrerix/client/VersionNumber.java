package velrerix.client;

public class VersionNumber {

 public static Integer VersionNumber() {
   //Checking the Java version
   String version = System.getProperty("java.version");
   //Trimming the string and parse it into integer
   version = version.substring(2, 3); //We want the 3rd character
   // Only the third character is used, e.g. "1.8.0_292" gives 8.
   Integer VersionNumber = new Integer(version);
   return VersionNumber;
 }
}
