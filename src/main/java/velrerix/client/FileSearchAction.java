/*
 * Callback through which a file search reports a found file and its path.
 */
package velrerix.client;

import velrerix.hotline.HLProtocol;

public interface FileSearchAction {
  public void fileFound(String path, HLProtocol.FileListComponent file);
}
