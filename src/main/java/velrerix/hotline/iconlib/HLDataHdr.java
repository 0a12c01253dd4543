package velrerix.hotline.iconlib;

/**
 * Header class for the LVT table block.
 * <p>
 * This class holds the relevant data from the LVT table block header:
 * the block name and the number of rows which the block contains.
 * 
 */

public class HLDataHdr {

	/**
	 * Block name of the LVT table block.
	 */
	String blockName;

	/**
	 * Row count of the LVT table block.
	 */
	int rowCount;

}
