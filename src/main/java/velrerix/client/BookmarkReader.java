/*
 * Loads a bookmark file and, when the load finds an old-format file, fills in per-bookmark
 * settings from the user's global defaults in Main.rlo. The same object passed in is always
 * returned, whether the load succeeded, the file was upgraded, or an IOException was swallowed.
 */
package velrerix.client;

import java.io.IOException;

import velrerix.hotline.HLBookmarkFile;

/**
 * Loads HLBookmark
 */

public final class BookmarkReader {
    private BookmarkReader() {}

    public static HLBookmarkFile read(HLBookmarkFile bookmarkFile) {
	try {
	    // An IOException here skips the defaults below, and the bookmark is returned in whatever
	    // state load left it.
	    bookmarkFile.load();

	    // Only an existing old-format file is upgraded. The three toggles are written as the
	    // strings "true" and "false", not as booleans.
	    if (bookmarkFile.isFile() && bookmarkFile.isOldFormat()) {
		bookmarkFile.put("nick", Main.rlo.getStringProperty("User.Nick"));
		bookmarkFile.put("encoding", Main.rlo.getStringProperty("defaultEncoding"));
	 
		if (Main.rlo.getBooleanProperty("Toggle.AutoConnectDefault")) {
		    bookmarkFile.put("autoConnect", "true");
		} else {
		    bookmarkFile.put("autoConnect", "false");
		}

		if (Main.rlo.getBooleanProperty("Toggle.AutoAcceptAgreementDefault")) {
		    bookmarkFile.put("autoAcceptAgreement", "true");
		} else {
		    bookmarkFile.put("autoAcceptAgreement", "false");
		}

		if (Main.rlo.getBooleanProperty("Toggle.AutoLoadFileListDefault")) {
		    bookmarkFile.put("autoLoadFileList", "true");
		} else {
		    bookmarkFile.put("autoLoadFileList", "false");
		}

	    }

	} catch (IOException e) {
	}

	return bookmarkFile;
    }
}
