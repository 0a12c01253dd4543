package velrerix.hotline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * L03: a bookmark stored and loaded again; an old-style (HTsc version 1) file is read.
 */
public class HLBookmarkFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storeThenLoad() throws Exception {
		File f = new File(tmp.getRoot(), "My Server");
		HLBookmarkFile bm = new HLBookmarkFile(f);
		bm.put("address", "127.0.0.1");
		bm.put("login", "guest");
		bm.put("autoConnect", "true");
		bm.store();

		bm = new HLBookmarkFile(f);
		bm.load();
		assertTrue(bm.isBookmarkFile());
		assertFalse(bm.isOldFormat());
		assertEquals("127.0.0.1", bm.get("address"));
		assertEquals("guest", bm.get("login"));
		assertTrue(bm.getBoolean("autoConnect"));
	}

	@Test
	public void loadsOldFormat() throws Exception {
		File f = new File(tmp.getRoot(), "old");
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.write("HTsc".getBytes("US-ASCII"));
		raf.writeShort(1);
		putString(raf, 135, "admin");
		putString(raf, 169, "secret");
		putString(raf, 203, "localhost:5600");
		raf.close();

		HLBookmarkFile bm = new HLBookmarkFile(f);
		bm.load();
		assertTrue(bm.isOldFormat());
		assertEquals("admin", bm.get("login"));
		assertEquals("secret", bm.get("password"));
		assertEquals("localhost", bm.get("address"));
		assertEquals("5600", bm.get("port"));
	}

	private void putString(RandomAccessFile raf, int offset, String s) throws Exception {
		raf.seek(offset);
		raf.writeByte(s.length());
		raf.write(s.getBytes("US-ASCII"));
	}
}
