/*
 * Keeps the server's named settings as string values with optional descriptions, and pushes
 * accepted changes into the running HLServer. The constructor fills in the defaults through the
 * private three-argument internalPut, and every file and directory path is derived from
 * server.rootdir. put checks a change in a fixed order and hands the directory and user-limit
 * settings to the server before storing them. It then stores the value and forwards the other
 * server.* settings to the server. put reports each outcome as a returned message string.
 */
package velrerix.server;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import velrerix.hotline.HLServer;

/**
 * Holds the server configuration symbols, their values and descriptions.
 */
class SymbolTable {

	/**
	 * Maps each symbol name to its String value, and is what get and getSymbols read.
	 */
	Hashtable	symbols;
	/**
	 * Maps a symbol name to its description; only the constructor fills it, so symbols added later
	 * read as undocumented.
	 */
	Hashtable	descriptions;
	/**
	 * Running server that put updates when a server.* symbol changes.
	 */
	HLServer	hls;


	SymbolTable(HLServer hls) {

		this.hls = hls;

		symbols = new Hashtable();
		descriptions = new Hashtable();

		final String userHome = System.getProperty("user.home");

		final String fSep = System.getProperty("file.separator");

		// miscellaneous
		internalPut("admin.console", "stdin", "Admin console method");

		// must exist
		internalPut("server.name", "VelreRix", "Server name");
		// The server.max defaults are whole numbers, matching the rule in put that any new
		// server.max value must parse with Integer.parseInt.
		internalPut("server.description", "VelreRix server.", "Server description");
		internalPut("server.maxusers", "1000", "Maximum users");
		internalPut("server.maxdl", "3", "Maximum downloads");
		internalPut("server.maxul", "5", "Maximum uploads");
		internalPut("server.maxdlperuser", "1", "Maximum d/ls per user");
		internalPut("server.maxulperuser", "1", "Maximum u/ls per user");
		internalPut("server.maxdlqueue", "10", "Maximum d/l queue");
		internalPut("server.maxulqueue", "20", "Maximum u/l queue");
		internalPut("server.maxbanseconds", "180", "Maximum ban seconds");

		// Must be stored before the paths below, which read it back with get. For example, a
		// user.home of /home/a gives /home/a/.velrerix/files for server.homedir.
		internalPut("server.rootdir", userHome + fSep + ".velrerix", "The server root directory");

		// directories and files, depend on server.rootdir
		internalPut("server.homedir", get("server.rootdir") + fSep + "files", "The home directory");
		// These paths are fixed at construction, and put refuses any change to server.rootdir, so
		// they never follow a new root.
		internalPut("server.trashdir", get("server.rootdir") + fSep + "trash", "The trash directory");
		internalPut("server.initfile", get("server.rootdir") + fSep + "prd.conf", "The init file");
		internalPut("server.agreementfile", get("server.rootdir") + fSep + "agreement", "The agreement file");
		internalPut("server.flatnewsfile", get("server.rootdir") + fSep + "flatnews", "The flat news file");
		internalPut("server.accountsfile", get("server.rootdir") + fSep + "accounts", "The accounts file");
		internalPut("server.logfile", get("server.rootdir") + fSep + "prd.log", "The log file");
		internalPut("server.bantablefile", get("server.rootdir") + fSep + "bantable", "The ban table file");
		internalPut("server.trackertablefile", get("server.rootdir") + fSep + "trackertable", "The tracker table file");

	}


	/**
	 * Stores a value with no validation, no server update and no description, so getDescription
	 * reports such a symbol as not documented.
	 */
	void internalPut(String symbol, String value) {
		symbols.put(symbol, value);
	}


	/**
	 * Enumerates names only, in Hashtable order, which is not insertion order.
	 */
	Enumeration getSymbols() {
		return symbols.keys();
	}

	String getDescription(String symbol) {
		if (descriptions.containsKey(symbol)) {
			return (String)descriptions.get(symbol);
		} else {
			return "[not documented]";
		}
	}


	/**
	 * Returns null for an unknown or removed symbol.
	 */
	String get(String symbol) {
		return (String)symbols.get(symbol);
	}


	String put(String symbol, String value) {
		// A null value deletes a symbol only outside the server. hierarchy; for example
		// put("user.x", null) removes user.x, while put("server.name", null) is refused and the
		// table is left unchanged.
		if (value == null) {
			if (symbol.startsWith("server.")) {
				return "NAMEs in server. hierarchy cannot be null.";
			}
			symbols.remove(symbol);
			return "Set " + symbol + " to null.";
		}

		// Do not allow server.rootdir or server.logfile to change
		if ((symbol.equals("server.rootdir")) || (symbol.equals("server.logfile"))) {
			return "Sorry, cannot change symbol " + symbol;
		}

		// Stays 0 for symbols outside server.max; only the server.max branches read it.
		int intValue = 0;
		if (symbol.startsWith("server.max")) {
			try {
				// For example "12" gives 12, while "12k" returns a Not a number message and
				// nothing is changed.
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return "Not a number: " + e.getMessage();
			}
		}

		// Argument changes are first applied to sensitive components
		// (homedir, trashdir, maxusers)
		try {
			// These three go to the server before the table is written, so a value the server
			// rejects with IllegalArgumentException is never stored.
			if (symbol.equals("server.homedir")) {
				hls.setHomeDirectory(new File(value));
			} else if (symbol.equals("server.trashdir")) {
				hls.setTrashDirectory(new File(value));
			} else if (symbol.equals("server.maxusers")) {
				hls.setMaximumUsers(intValue);
			}
		} catch (IllegalArgumentException e) {
			return "Illegal argument: " + e.getMessage();
		}

		// Do not allow to create new server. symbols
		if ((symbol.startsWith("server.")) && (!symbols.containsKey(symbol))) {
			return "Cannot create NAMEs in server. hierarchy (NAME does not exist)";
		}

		symbols.put(symbol, value);

		// Take care of "live" symbols ("server.") - update hls
		if (symbol.startsWith("server.")) {

			// Update hls (int)
			if (symbol.startsWith("server.max")) {
				// server.maxusers matches none of these branches because it was already applied
				// before storing.
				if (symbol.equals("server.maxdl")) {
					hls.setMaximumDownloads(intValue);
				} else if (symbol.equals("server.maxul")) {
					hls.setMaximumUploads(intValue);
				} else if (symbol.equals("server.maxdlperuser")) {
					hls.setMaximumDownloadsPerUser(intValue);
				} else if (symbol.equals("server.maxulperuser")) {
					hls.setMaximumUploadsPerUser(intValue);
				} else if (symbol.equals("server.maxdlqueue")) {
					hls.setMaximumDownloadQueueSpots(intValue);
				} else if (symbol.equals("server.maxulqueue")) {
					hls.setMaximumUploadQueueSpots(intValue);
				} else if (symbol.equals("server.maxbanseconds")) {
					hls.setBanSeconds(intValue);
				}
			}

			// Update components (some are already updated above)
			else if (symbol.equals("server.name")) {
				hls.setServerName(value);
			} else if (symbol.equals("server.description")) {
				hls.setServerDescription(value);
			}

			// Point file-backed components at the new file and reload them
			else if (symbol.equals("server.agreementfile")) {
				((Agreement)hls.getAgreement()).agreementFile = new File(value);
				((Agreement)hls.getAgreement()).load();
			} else if (symbol.equals("server.flatnewsfile")) {
				((Flatnews)hls.getFlatnews()).flatnewsFile = new File(value);
				((Flatnews)hls.getFlatnews()).load();
			} else if (symbol.equals("server.accountsfile")) {
				((AccountsTable)hls.getAccountsTable()).accountsFile = new File(value);
				((AccountsTable)hls.getAccountsTable()).load();
			} else if (symbol.equals("server.bantablefile")) {
				((BanTable)hls.getBanTable()).banTableFile = new File(value);
				((BanTable)hls.getBanTable()).load();
			} else if (symbol.equals("server.trackertablefile")) {
				((TrackerTable)hls.getTrackerTable()).trackerTableFile = new File(value);
				((TrackerTable)hls.getTrackerTable()).load();
				((TrackerList)hls.getTrackerList()).trackerTableFile = new File(value);
				((TrackerList)hls.getTrackerList()).load();
			}

		}

		// For example put("server.maxdl", "5") stores "5", calls setMaximumDownloads(5) and
		// returns "Set server.maxdl to 5.".
		return "Set " + symbol + " to " + value + ".";

	}


	/**
	 * Used by the constructor to seed a value together with its description.
	 */
	private void internalPut(String symbol, String value, String description) {
		symbols.put(symbol, value);
		descriptions.put(symbol, description);
	}


}
