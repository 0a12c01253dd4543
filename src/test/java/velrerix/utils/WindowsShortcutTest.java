package velrerix.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * T03: WindowsShortcut reads the fields of a .lnk file.
 */
public class WindowsShortcutTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ByteArrayOutputStream lnk = new ByteArrayOutputStream();

	@Test
	public void readsShortcut() throws Exception {
		// header: size, identifier, flags (shell item, location, description, working dir, arguments), rest zero
		leInt(76);
		lnk.write(new byte[16]);
		leInt(0x01 | 0x02 | 0x04 | 0x10 | 0x20);
		lnk.write(new byte[76 - 24]);
		// shell item list of 3 bytes
		leShort(3);
		lnk.write(new byte[3]);
		// file location info: local disk
		leInt(28); leInt(28); leInt(1); leInt(0); leInt(0); leInt(0); leInt(0);
		// local volume table of 20 bytes
		leInt(20);
		lnk.write(new byte[16]);
		lnk.write("C:\\data\\file.txt\0\0".getBytes("US-ASCII"));
		unicode("a description");
		unicode("%HOMEDRIVE%%HOMEPATH%");
		unicode("-x");
		WindowsShortcut ws = processed("file.lnk");
		assertEquals("C:\\data\\file.txt", ws.getPath());
		assertEquals("a description", ws.getDescription());
		assertEquals("C:\\", ws.getWorkingDirectory());
		assertEquals("-x", ws.getArguments());
	}

	@Test
	public void readsShortcutWithoutLocation() throws Exception {
		// flags: shell item, description, arguments; no location info (bit 0x02), as for a non-file target
		leInt(76);
		lnk.write(new byte[16]);
		leInt(0x01 | 0x04 | 0x20);
		lnk.write(new byte[76 - 24]);
		leShort(3);
		lnk.write(new byte[3]);
		unicode("Control panel");
		unicode("/name x");
		WindowsShortcut ws = processed("panel.lnk");
		assertEquals(null, ws.getPath());
		assertEquals("Control panel", ws.getDescription());
		assertEquals("/name x", ws.getArguments());
	}

	/** Writes the bytes so far to a file of that name and reads it as a shortcut. */
	private WindowsShortcut processed(String name) throws Exception {
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		lnk.writeTo(out);
		out.close();

		WindowsShortcut ws = new WindowsShortcut(f.getPath());
		ws.processShortcut();
		return ws;
	}

	private void leInt(int v) {
		leShort(v);
		leShort(v >> 16);
	}

	private void leShort(int v) {
		lnk.write(v);
		lnk.write(v >> 8);
	}

	private void unicode(String s) {
		leShort(s.length());
		for (int i = 0; i < s.length(); i++) {
			leShort(s.charAt(i));
		}
	}
}
