/*
 * Return fixed four-byte type and creator arrays for any file; the setter takes a type and creator
 * without acting on them.
 */
package velrerix.utils;

import java.io.File;

public class MacFileUtils {
	public static byte[] getFileCreator(File f) {
		return (new String("????")).getBytes();
	}

	public static byte[] getFileType(File f) {
		return (new String("BINA")).getBytes();
	}
	
	public static void setFileTypeAndCreator(File f, byte[] type, byte[] creator) {
		// 何もしない
	}
}
