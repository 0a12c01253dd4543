package velrerix.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;

import velrerix.Version;
import velrerix.hotline.HLProtocol;
import velrerix.hotline.HLServer;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.LogWriter;

/**
 * The console server (prd). It builds an HLServer from the symbol table and
 * the files under server.rootdir (~/.velrerix), runs the init file and the
 * administrator console, and listens until the server is shut down.
 * <p>
 * Usage: <code>java velrerix.server.Main [-d] [PORT [ADDRESS]]</code>, where
 * -d turns on the debug output, PORT is the client port (default 5500;
 * transfers use PORT + 1, a TCP console PORT + 2 by default) and ADDRESS the
 * address to listen on (default all).
 */
public class Main {

	/**
	 * The current administrator console; Listener replaces it at every serverReady.
	 */
	static Console console;

	/**
	 * The file of console commands that every new console runs first.
	 */
	static File initFile;

	static SymbolTable symbolTable;

	static HLProtocol hlp;

	/**
	 * Toggled by the console's debug command.
	 */
	static boolean DebugOutputEnabled = false;

	/**
	 * Printed by the console's help command, right before the command list.
	 */
	static String copyright = getVersionString() + ", the VelreRix console Hotline server.\n\n";

	private static LogWriter log;


	/**
	 * Starts the server and exits when it has shut down.
	 */
	public static void main(String[] args) {
		// The event queue and a disabled console never end by themselves.
		System.exit(run(args));
	}


	/**
	 * Starts the server and returns, with the exit status, once it has shut down.
	 */
	static int run(String[] args) {

		HLServer hls = new HLServer();
		hlp = hls.getHLProtocol();
		console = null;

		try {
			for (int i = 0, n = 0; i < args.length; i++) {
				if (args[i].equals("-d")) {
					DebugOutputEnabled = true;
				} else if (n++ == 0) {
					hls.setPort(Integer.parseInt(args[i]));
				} else {
					hls.setAddress(InetAddress.getByName(args[i]));
				}
			}
		} catch (Exception e) {
			System.err.println(e.toString());
			System.err.println("Usage: java velrerix.server.Main [-d] [PORT [ADDRESS]]");
			return 2;
		}
		DebuggerOutput.setEnabled(DebugOutputEnabled);

		symbolTable = new SymbolTable(hls);

		new File(symbolTable.get("server.rootdir")).mkdirs();
		new File(symbolTable.get("server.homedir")).mkdirs();
		new File(symbolTable.get("server.trashdir")).mkdirs();

		try {
			log = new LogWriter(symbolTable.get("server.logfile"), true);
		} catch (IOException e) {
			System.err.println("Cannot open log file: " + e.getMessage());
			return 1;
		}

		hls.setHLServerListener(new Listener(hls));

		AccountsTable accountsTable = new AccountsTable(hls, new File(symbolTable.get("server.accountsfile")));
		Agreement agreement = new Agreement(hls, new File(symbolTable.get("server.agreementfile")));
		Flatnews flatnews = new Flatnews(hls, new File(symbolTable.get("server.flatnewsfile")));
		BanTable banTable = new BanTable(hls, new File(symbolTable.get("server.bantablefile")));
		TrackerTable trackerTable = new TrackerTable(hls, new File(symbolTable.get("server.trackertablefile")));
		// HLServerMonitor registers with the trackers of the list, which shares the table's file.
		TrackerList trackerList = new TrackerList(hls, new File(symbolTable.get("server.trackertablefile")));
		accountsTable.load();
		agreement.load();
		flatnews.load();
		banTable.load();
		trackerTable.load();
		trackerList.load();
		hls.setAccountsTable(accountsTable);
		hls.setAgreement(agreement);
		hls.setFlatnews(flatnews);
		hls.setBanTable(banTable);
		hls.setTrackerTable(trackerTable);
		hls.setTrackerList(trackerList);

		// Storing each server. value again applies it to hls; the files are loaded above, and
		// rootdir and logfile refuse the change.
		for (Enumeration en = symbolTable.getSymbols(); en.hasMoreElements(); ) {
			String symbol = (String)en.nextElement();
			if (symbol.startsWith("server.") && !symbol.endsWith("file")) {
				symbolTable.put(symbol, symbolTable.get(symbol));
			}
		}
		hls.setTrashDirectoryActivation(true);

		initFile = new File(symbolTable.get("server.initfile"));

		int status = 0;
		try {
			hls.listen();
		} catch (Exception e) {
			logLine("Server stopped: " + e.toString());
			status = 1;
		}

		// A shutdown from the console is still broadcasting and disconnecting on its thread.
		// Console.run holds the console's monitor, so join() would wait for ever: poll instead.
		if (console != null) {
			for (int i = 0; i < 100 && console.isAlive(); i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
			// A console waiting for a line on stdin holds the reader that interrupt() closes, so
			// it is left to System.exit.
			if (console.isAlive() && !"stdin".equals(symbolTable.get("admin.console"))) {
				console.interrupt();
			}
		}

		logLine("Exiting.");
		synchronized (Main.class) {
			try {
				log.close();
			} catch (IOException e) {}
			log = null;
		}

		return status;

	}


	/**
	 * Appends a time-stamped line to the log file.
	 */
	static synchronized void logLine(String line) {

		if (log == null) {
			return;
		}
		try {
			log.log(line + System.getProperty("line.separator"));
			log.flush();
		} catch (IOException e) {
			System.err.println(line);
		}

	}


	static String getVersionString() {
		return "prd version " + Version.VERSION + Version.RELEASE_TYPE + " (" + Version.BUILD_DATE + ")" + Version.OPTIONS;
	}


}
