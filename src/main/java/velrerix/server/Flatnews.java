package velrerix.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import velrerix.hotline.HLServer;
import velrerix.hotline.HLServerFlatnews;

/**
 * Flat news backed by a text file in the server's encoding, newest post first. The file is
 * rewritten after every post and reread when its modification time changes.
 */
public class Flatnews extends HLServerFlatnews {

	File flatnewsFile;
	/**
	 * File timestamp at the last load or write; checkModified reloads whenever the file differs
	 * from it.
	 */
	long lastModified;


	/**
	 * Does not read the file; load() must be called to fill the news.
	 */
	public Flatnews(HLServer h, File flatnewsFile) {

		super(h);
		this.flatnewsFile = flatnewsFile;

	}


	/**
	 * Write out the news file.
	 */
	public void hasChanged() {
		write(flatnewsFile);
		lastModified = flatnewsFile.lastModified();
	}


	/**
	 * Reload the news if the file has changed.
	 */
	public void checkModified() {
		if (flatnewsFile.lastModified() != lastModified) {
			hls.log("Flat news file " + flatnewsFile.toString() + " changed, reloading.");
			load();
		}
	}


	/**
	 * Load the flat news file.
	 */
	public void load() {

		load(flatnewsFile);
		lastModified = flatnewsFile.lastModified();

	}


	public void load(InputStream in) {

		try {
			news = readAll(in, hls.getEncoding());
		} catch (IOException e) {
			hls.log("Error reading flat news file " + flatnewsFile.toString() + " (" + e.toString() + ").");
		}

	}


	public void write(OutputStream os) {

		try {
			if (news != null) {
				os.write(news.getBytes(hls.getEncoding()));
			}
		} catch (IOException e) {
			hls.log("Error writing flat news file " + flatnewsFile.toString() + " (" + e.toString() + ").");
		}

	}


	/**
	 * Reads a stream to its end and decodes it.
	 */
	static String readAll(InputStream in, String encoding) throws IOException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			bos.write(buffer, 0, n);
		}
		return new String(bos.toByteArray(), encoding);

	}


}
