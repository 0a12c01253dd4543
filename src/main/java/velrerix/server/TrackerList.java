package velrerix.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;

import velrerix.hotline.HLServer;
import velrerix.hotline.HLServerTrackerList;

/**
 * Tracker list backed by the trackertable file. Each line holds a tracker
 * address, optionally followed by a space and a password. The file is
 * rewritten whenever the list changes.
 */
public class TrackerList extends HLServerTrackerList {


	// Files /////////////////////////////////////////////////////////////////////////////

	File trackerTableFile;
	/**
	 * File timestamp at the last load or write; checkModified reloads whenever the file differs
	 * from it.
	 */
	long lastModified;


	/**
	 * Does not read the file; load() must be called to fill the list.
	 */
	public TrackerList(HLServer hls, File trackerTableFile) {

		super(hls);
		this.trackerTableFile = trackerTableFile;

	}


	/**
	 * Write out tracker list file.
	 */
	@Override
	public synchronized void hasChanged() {
		// Every change rewrites the whole file.
		write();
	}


	/**
	 * Check modification date.
	 */
	@Override
	public void checkModified() {
		// refresh list from file if the server's file has changed
		if (trackerTableFile.lastModified() != lastModified) {
			hls.log("Tracker table " + trackerTableFile.toString() +
				" changed, reloading.");
			load();
		}
	}


	/**
	 * Load the trackertable file.
	 */
	public void load() {

		load(trackerTableFile);
		// Taken after reading, so changes to the file made during the load trigger one more reload
		// later.
		lastModified = trackerTableFile.lastModified();

	}



	@Override
	public void load(InputStream in) {

		// clear current trackers, if any
		trackerList.clear();

		String line = null;
		LineNumberReader lr = null;

		try {

			// Text before the first space is the address and the rest is the password. For
			// example, "host:5498 my pw" gives address "host:5498" and password "my pw". A line
			// with no space gets a null password.
			lr = new LineNumberReader(new InputStreamReader(in, hls.getEncoding()));

			line = lr.readLine();
			while (line != null) {

				if (line != null) {
					String address = null;
					String password = null;
					if (line.indexOf(" ") == -1) {
						address = line;
					} else {
						address = line.substring(0, line.indexOf(" "));
						password = line.substring(line.indexOf(" ") + 1);
					}

					add(address, password);
				}

				line = lr.readLine();

			}
			
		} catch (IOException e) {

			String error = "Error reading trackertable " + trackerTableFile.toString();
			// The line number is added only if the reader was created before the failure.
			if (lr != null) {
				error = error + " at line " + lr.getLineNumber();
			}
			error = error + " (" + e.toString() + ").";
			hls.log(error);

		}

	}



	/**
	 * Write to the trackertable file.
	 */
	public void write() {
		write(trackerTableFile);
	}



	@Override
	public void write(OutputStream os) {

		try {

			// A snapshot of the list. Each element is an Object[] holding address and password,
			// and a null password writes the address alone.
			Object[] trackerListArray = trackerList.toArray();
			Object[] itemArray = null;
			String line;
			String ls = System.getProperty("line.separator");
			
			for (int i = 0; i < trackerListArray.length; i++) {
				itemArray = (Object[])trackerListArray[i];
				line = "";
				line += itemArray[0].toString();
				if (itemArray[1] != null) {
					line += " " + itemArray[1].toString();
				}
				line += ls;
				os.write(line.getBytes(hls.getEncoding()));
			}

			// Recorded so that checkModified compares against the time of this write.
			lastModified = trackerTableFile.lastModified();

		} catch (IOException e) {
			hls.log("Error writing trackertable file " +
				trackerTableFile.toString() + " (" + e.toString() + ").");
		}

	}


}
