package velrerix.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.StringTokenizer;

import velrerix.hotline.HLServer;
import velrerix.hotline.HLServerBanTable;

/**
 * Ban table backed by the bantable file. Each line holds an address and the
 * time its ban expires, in seconds since the epoch (0 = never), separated by
 * a space. The file is rewritten whenever the table changes, and reread when
 * it is edited, so a line can be deleted by hand to lift a ban.
 */
class BanTable extends HLServerBanTable {

	File banTableFile;
	/**
	 * File timestamp at the last load or write; checkModified reloads whenever the file differs
	 * from it.
	 */
	long lastModified;


	/**
	 * Does not read the file; load() must be called to fill the table.
	 */
	BanTable(HLServer h, File banTableFile) {

		super(h);
		this.banTableFile = banTableFile;

	}


	/**
	 * Write out the ban table file.
	 */
	public synchronized void hasChanged() {
		write(banTableFile);
		lastModified = banTableFile.lastModified();
	}


	/**
	 * Reload the table if the file has changed.
	 */
	public void checkModified() {
		if (banTableFile.lastModified() != lastModified) {
			hls.log("Ban table " + banTableFile.toString() + " changed, reloading.");
			load();
		}
	}


	/**
	 * Load the ban table file.
	 */
	void load() {

		table.clear();
		load(banTableFile);
		lastModified = banTableFile.lastModified();

	}


	/**
	 * Fills the table directly: put would log each ban and rewrite the file being read.
	 */
	public void load(InputStream in) {

		LineNumberReader lr = null;

		try {
			lr = new LineNumberReader(new InputStreamReader(in, hls.getEncoding()));
			for (String line = lr.readLine(); line != null; line = lr.readLine()) {
				StringTokenizer st = new StringTokenizer(line);
				if (st.hasMoreTokens()) {
					InetAddress a = InetAddress.getByName(st.nextToken());
					long expires = st.hasMoreTokens() ? Long.parseLong(st.nextToken()) : 0;
					table.put(a.getHostAddress(), new BanRecord(a, expires));
				}
			}
		} catch (Exception e) {
			String error = "Error reading ban table " + banTableFile.toString();
			if (lr != null) {
				error = error + " at line " + lr.getLineNumber();
			}
			hls.log(error + " (" + e.toString() + ").");
		}

	}


	public void write(OutputStream os) {

		try {
			String ls = System.getProperty("line.separator");
			for (Enumeration en = table.elements(); en.hasMoreElements(); ) {
				BanRecord b = (BanRecord)en.nextElement();
				os.write((b.address.getHostAddress() + " " + b.expires + ls).getBytes(hls.getEncoding()));
			}
		} catch (IOException e) {
			hls.log("Error writing ban table " + banTableFile.toString() + " (" + e.toString() + ").");
		}

	}


}
