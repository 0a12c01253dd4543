package velrerix.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Enumeration;

import velrerix.hotline.HLServer;
import velrerix.hotline.HLServerTrackerTable;

/**
 * Tracker table backed by the trackertable file, in the format of
 * TrackerList: each line holds a tracker address, optionally followed by a
 * space and a password. The file is rewritten whenever the table changes.
 */
class TrackerTable extends HLServerTrackerTable {

	File trackerTableFile;
	/**
	 * File timestamp at the last load or write; checkModified reloads whenever the file differs
	 * from it.
	 */
	long lastModified;


	/**
	 * Does not read the file; load() must be called to fill the table.
	 */
	TrackerTable(HLServer h, File trackerTableFile) {

		super(h);
		this.trackerTableFile = trackerTableFile;

	}


	/**
	 * Write out the tracker table file.
	 */
	public void hasChanged() {
		write(trackerTableFile);
		lastModified = trackerTableFile.lastModified();
	}


	/**
	 * Reload the table if the file has changed.
	 */
	public void checkModified() {
		if (trackerTableFile.lastModified() != lastModified) {
			hls.log("Tracker table " + trackerTableFile.toString() + " changed, reloading.");
			load();
		}
	}


	/**
	 * Load the trackertable file.
	 */
	synchronized void load() {

		table.clear();
		load(trackerTableFile);
		lastModified = trackerTableFile.lastModified();

	}


	/**
	 * Fills the table directly: put would rewrite the file being read.
	 */
	public void load(InputStream in) {

		LineNumberReader lr = null;

		try {
			lr = new LineNumberReader(new InputStreamReader(in, hls.getEncoding()));
			for (String line = lr.readLine(); line != null; line = lr.readLine()) {
				String address = line;
				String password = null;
				if (line.indexOf(" ") != -1) {
					address = line.substring(0, line.indexOf(" "));
					password = line.substring(line.indexOf(" ") + 1);
				}
				InetAddress a = InetAddress.getByName(address);
				table.put(a.getHostAddress(), new TrackerRecord(a, password));
			}
		} catch (IOException e) {
			String error = "Error reading trackertable " + trackerTableFile.toString();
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
				TrackerRecord t = (TrackerRecord)en.nextElement();
				String line = t.getAddress().getHostAddress();
				if (t.getPassword() != null) {
					line += " " + t.getPassword();
				}
				os.write((line + ls).getBytes(hls.getEncoding()));
			}
		} catch (IOException e) {
			hls.log("Error writing trackertable file " + trackerTableFile.toString() + " (" + e.toString() + ").");
		}

	}


}
