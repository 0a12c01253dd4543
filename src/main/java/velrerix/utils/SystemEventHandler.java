/*
 * Declares callbacks for quitting, showing the about box, and opening or printing a given file.
 */
package velrerix.utils;

import java.io.File;

public interface SystemEventHandler {

	public abstract void handleQuit();
	
	public abstract void handleOpenDocument(File f);
	
	public abstract void handlePrintDocument(File f);
	
	public abstract void handleAbout();	
	
}
