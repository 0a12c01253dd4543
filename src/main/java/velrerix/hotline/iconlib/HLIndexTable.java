package velrerix.hotline.iconlib;

import java.util.Vector;

/**
 * Container class which stores all the tables found in the hlf library files.
 * <p>
 * Here the internal handling of the index tables happens.
 * <pre> Note: currently the array has no controlled access behavior.
 * Make sure, that there are no collision with setting the table elements.
 * </pre>
 * 
 *
 * @see velrerix.hotline.iconlib.HLTable
 * @see velrerix.hotline.iconlib.HLExtractor
 */

public class HLIndexTable {

	/**
	 * Array which holds all the tables.
	 * <p>
	 * This vector is used for storing all the tables.
	 * <pre>
	 * Note: keep in mind that currently there is no
	 * controlled access restriction.</pre>
	 * @see java.util.Vector
	 */
	Vector tables = new Vector();
	
	/**
	 * Array which holds the names of each table.
	 */
	Vector names = new Vector();

	/**
	 * Adds a table to the array.
	 * @param table
	 */
	public void add(HLTable table) {
		tables.add(table);//table reference
		names.add(new String(table.blockName));//save the properties
	}

	/**
	 * Gets the element at the given index.
	 * <p>
	 * @param index position of the element inside the array
	 * @return the table at the given index or null, index value too large 
	 */
	public HLTable get(int index) {
		if (index >= this.size())
			return null;
		return (HLTable) tables.get(index);
	}

	public HLTable set(int index, HLTable table) {
		if (index >= this.size())
			return null;
		return (HLTable) tables.set(index,table);
	}
	
	public int size() {
		return tables.size();
	}

}
