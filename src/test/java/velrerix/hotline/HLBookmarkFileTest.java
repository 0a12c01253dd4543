/*
 * Checks that bookmark values written by HLBookmarkFile come back unchanged from a new instance in
 * the current format. Loading a file that does not exist must leave it uncreated.
 */
package velrerix.hotline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * L03: a bookmark stored and loaded again (the old HTsc format is read in BookmarkTrackerTest, C28).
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

		// A new instance reads only from disk, so the values checked below must come from the
		// stored file.
		bm = new HLBookmarkFile(f);
		bm.load();
		assertTrue(bm.isBookmarkFile());
		assertFalse(bm.isOldFormat());
		assertEquals("127.0.0.1", bm.get("address"));
		assertEquals("guest", bm.get("login"));
		assertTrue(bm.getBoolean("autoConnect"));
	}

	@Test
	public void loadMissingFileCreatesNothing() throws Exception {
		File f = new File(tmp.getRoot(), "Gone");
		HLBookmarkFile bm = new HLBookmarkFile(f);
		bm.load();
		assertFalse(bm.isFile());
		// load() on a missing file must not create it.
		assertFalse(f.exists());
	}
}
