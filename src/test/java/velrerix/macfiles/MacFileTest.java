package velrerix.macfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * L04: both MacFile methods keep a data fork, a resource fork and the Finder info across
 * reopening, resume at an offset and follow a rename.
 */
public class MacFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 10000)
	public void splitRoundTrip() throws Exception {
		roundTrip("Split");
	}

	@Test(timeout = 10000)
	public void macBinaryRoundTrip() throws Exception {
		roundTrip("MacBinary");
	}

	/** The download sequence: header, data fork, interrupted; resume, resource fork, rename, cleanup. */
	private void roundTrip(String method) throws Exception {
		File part = new File(tmp.getRoot(), "song.mp3.hpf");
		MacFile mf = MacFile.createMacFile(method, part, MacFile.READ_PERM | MacFile.WRITE_PERM);
		assertFalse(mf.exists());
		mf.writeHeader("song.mp3", "MP3 ", "MAmp", "a comment", Calendar.getInstance(), Calendar.getInstance(), 0x0100);
		write(mf, mf.getDataFork(), true, "hello data");
		mf.cleanup();

		// resume: reopen the partial file, append to the data fork, then the resource fork
		mf = MacFile.createMacFile(method, part, MacFile.READ_PERM | MacFile.WRITE_PERM);
		assertTrue(mf.exists());
		assertEquals(10, mf.getDataSize());
		write(mf, mf.getDataFork(), true, ", more");
		write(mf, mf.getResourceFork(), false, "RSRC");
		File done = new File(tmp.getRoot(), "song.mp3");
		assertTrue(mf.renameTo(done));
		mf.cleanup();
		assertFalse(part.exists());

		// the uploader's view: read-only
		mf = MacFile.createMacFile(method, done, MacFile.READ_PERM);
		assertEquals("hello data, more", read(mf.getDataFork()));
		assertEquals("RSRC", read(mf.getResourceFork()));
		mf.getResourceFork().seek(2);
		assertEquals("RC", readBytes(mf.getResourceFork(), 2));
		assertEquals("MP3 ", mf.getType());
		assertEquals("MAmp", mf.getCreator());
		assertEquals("a comment", mf.getComment());
		assertEquals(0x0100, mf.getFinderFlags());
		mf.close();
	}

	private void write(MacFile mf, Fork fork, boolean data, String s) throws Exception {
		fork.seek(fork.size());
		fork.getDataOutput().write(s.getBytes("US-ASCII"));
		if (data) {
			mf.setDataSize(mf.getDataSize() + s.length());
		} else {
			mf.setResourceSize(mf.getResourceSize() + s.length());
		}
		fork.close();
	}

	private String read(Fork fork) throws Exception {
		fork.seek(0);
		return readBytes(fork, (int) fork.size());
	}

	private String readBytes(Fork fork, int n) throws Exception {
		byte[] b = new byte[n];
		fork.getDataInput().readFully(b);
		return new String(b, "US-ASCII");
	}
}
