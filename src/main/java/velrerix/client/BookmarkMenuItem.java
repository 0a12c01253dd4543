package velrerix.client;

import javax.swing.JMenuItem;

import velrerix.hotline.HLBookmarkFile;

/**
 * An entry of the Bookmarks menu. It carries the bookmark file it was made from; its label is
 * the file's name.
 */
public class BookmarkMenuItem extends JMenuItem {
	HLBookmarkFile bookmarkFile;

	/**
	 * An entry named after the bookmark file, with its address as tool tip.
	 */
	public BookmarkMenuItem(HLBookmarkFile bmf) {
		super(bmf.getFile().getName());
		this.bookmarkFile = bmf;
		setToolTipText(bmf.get("address"));
	}

	/**
	 * The bookmark this entry connects to.
	 */
	public HLBookmarkFile getBookmarkFile() {
		return this.bookmarkFile;
	}
}
