/*
 * Declares a pair of gap size accessors and the action command string that names the gap setting.
 */
package velrerix.utils;

public interface ToolBarGapSupport {

	public static String COMMAND_TOOLBAR_GAP = "Command_ToolBarGap";
	
	public void setGap(int gap);
	
	public int getGap();
	
}
