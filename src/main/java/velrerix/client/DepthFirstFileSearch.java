package velrerix.client;

import java.io.IOException;

import velrerix.hotline.HLClient;
import velrerix.hotline.HLException;
import velrerix.hotline.HLProtocol;

/**
 * Walks a server folder depth-first and hands every entry, folders included, to a
 * FileSearchAction. Used by the folder download and by the file search.
 */
class DepthFirstFileSearch {

	/**
	 * Milliseconds waited after each listing, and by the folder download after each file: the
	 * server disconnects a client that sends 5 requests within 3.5 s.
	 */
	static final long REQUEST_PAUSE = 1000;

	boolean interrupted = false;

	/**
	 * Lists path and calls action.fileFound(path, entry) for each entry, descending into each
	 * folder ("fldr") before going on with the next entry.
	 *
	 * @param hlc the connection's client
	 * @param path the server folder, ending with ':' (":" or "" for the root)
	 * @param depth the depth of path, 0 at the start
	 * @param maxDepth the deepest level to descend to; 0 means no limit
	 * @param action told of every entry found
	 * @throws InterruptedException when interrupt() was called or the thread is interrupted
	 */
	public void descend(HLClient hlc, String path, int depth, int maxDepth, FileSearchAction action)
		throws IOException, HLException, InterruptedException {
		checkInterrupted();
		HLProtocol.FileListComponent[] list = hlc.getFileList(path);
		Thread.sleep(REQUEST_PAUSE);
		for (int i = 0; i < list.length; i++) {
			checkInterrupted();
			action.fileFound(path, list[i]);
			if (list[i].fileType.equals("fldr") && (maxDepth == 0 || depth + 1 < maxDepth)) {
				descend(hlc, path + list[i].fileName + ':', depth + 1, maxDepth, action);
			}
		}
	}

	/**
	 * Stops the walk at the next entry.
	 */
	public void interrupt() {
		interrupted = true;
	}

	/**
	 * Throws InterruptedException once the walk is to stop.
	 */
	private void checkInterrupted() throws InterruptedException {
		if (interrupted || Thread.currentThread().isInterrupted())
			throw new InterruptedException("search interrupted");
	}
}
