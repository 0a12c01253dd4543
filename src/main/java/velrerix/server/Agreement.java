package velrerix.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import velrerix.hotline.HLServer;
import velrerix.hotline.HLServerAgreement;

/**
 * Agreement backed by a text file, read in the server's encoding. The file is reread when its
 * modification time changes; a missing or empty file means that the server has no agreement.
 */
public class Agreement extends HLServerAgreement {

	File agreementFile;
	/**
	 * File timestamp at the last load; checkModified reloads whenever the file differs from it.
	 */
	long lastModified;


	/**
	 * Does not read the file; load() must be called to fill the agreement.
	 */
	public Agreement(HLServer h, File agreementFile) {

		super(h);
		this.agreementFile = agreementFile;

	}


	/**
	 * Reload the agreement if the file has changed.
	 */
	public void checkModified() {
		if (agreementFile.lastModified() != lastModified) {
			hls.log("Agreement file " + agreementFile.toString() + " changed, reloading.");
			load();
		}
	}


	/**
	 * Load the agreement file.
	 */
	public void load() {

		// A missing file leaves no agreement rather than the previous one.
		agreement = null;
		load(agreementFile);
		lastModified = agreementFile.lastModified();

	}


	/**
	 * Reads the whole text. Line ends become CR, the line end of Hotline text.
	 */
	public void load(InputStream in) {

		try {
			String text = Flatnews.readAll(in, hls.getEncoding());
			text = text.replaceAll("\r\n", "\r").replace('\n', '\r');
			agreement = text.length() == 0 ? null : text;
		} catch (IOException e) {
			hls.log("Error reading agreement file " + agreementFile.toString() + " (" + e.toString() + ").");
		}

	}


}
