package velrerix.utils;

import java.io.File;

/**
 * Turns names from a server into names usable on the local file system.
 */
public class FilenameUtils {

	/**
	 * Returns the name as one local path component: only the characters the local file system
	 * does not allow in a name are replaced by '_', so a name already legal here is returned
	 * unchanged and a second call changes nothing. Returns null for a name that cannot be used
	 * (null, empty, "." or "..").
	 */
	public static String qualify(String name) {
		if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
			return null;
		}
		String os = System.getProperty("os.name");
		String illegal;
		if (os.startsWith("Windows")) {
			illegal = "\\/:*?\"<>|";
		} else if (os.startsWith("Mac")) {
			illegal = "/:";
		} else {
			illegal = "/";
		}
		char[] c = name.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 0 || illegal.indexOf(c[i]) >= 0 || (c[i] < 32 && os.startsWith("Windows"))) {
				c[i] = '_';
			}
		}
		return new String(c);
	}

	/**
	 * Returns f when it does not exist; otherwise the first "name n.ext" (n = 1, 2, ...) in the
	 * same folder that does not exist.
	 */
	public static File getNextUniqueFile(File f) {
		if (!f.exists()) {
			return f;
		}
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String ext = (dot > 0) ? name.substring(dot) : "";
		File candidate;
		int n = 1;
		do {
			candidate = new File(f.getParentFile(), base + " " + n + ext);
			n++;
		} while (candidate.exists());
		return candidate;
	}
}
