/*
 * Checks three icon library parts: HLTable lookups after set() replaces an entry, HLUtils int
 * conversion for negative values, and IconSelector's page built from a temporary copy of the
 * bundled hotline.dat opened by HLExtractor.
 */
package velrerix.hotline.iconlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JScrollPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * L02: the icon library's table, byte helpers and IconSelector page.
 */
public class IconLibraryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static HLData data(int identity) {
		HLData d = new HLData();
		d.identity = identity;
		return d;
	}

	@Test
	public void tableFindsReplacedEntry() {
		HLTable t = new HLTable();
		t.add(data(5));
		t.set(0, data(9));
		// find returns the index of an identity, and -1 once set() has replaced the entry holding
		// it.
		assertEquals(0, t.find(9));
		assertEquals(-1, t.find(5));
	}

	@Test
	public void negativeIntRoundTrips() {
		byte[] b = HLUtils.intToBytes(-1);
		// -1 comes out as 0xFF bytes.
		assertEquals(-1, b[0]);
		assertEquals(-1, b[1]);
		assertEquals(0xFF123456, HLUtils.extractInt(HLUtils.intToBytes(0xFF123456), 0));
	}

	/** A page whose icons fit in one row is as wide as its icons. */
	@Test
	public void pageFitsItsIcons() throws Exception {
		File f = new File(tmp.getRoot(), "hotline.dat");
		Files.copy(getClass().getResourceAsStream("/velrerix/client/hotline.dat"), f.toPath());
		HLExtractor x = new HLExtractor();
		assertTrue(x.quickStart(f.getPath()));
		IconSelector s = new IconSelector("Icons", x, 100000, 480, 480, 0);
		Container panel = (Container) ((JScrollPane) s.getContentPane().getComponent(0)).getViewport().getView();
		int width = 0;
		Component[] labels = panel.getComponents();
		for (int i = 0; i < labels.length; i++)
			width += labels[i].getPreferredSize().width;
		assertTrue(labels.length > 1);
		// The panel must be at least as wide as all its labels together, so they fit in one row.
		assertTrue(panel.getPreferredSize().width + " < " + width, panel.getPreferredSize().width >= width);
		s.dispose();
		x.close();
	}
}
