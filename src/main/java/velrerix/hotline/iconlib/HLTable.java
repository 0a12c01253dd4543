package velrerix.hotline.iconlib;

import java.util.Vector;

/**
 * Container class which stores all the meta data to identity data and description field.
 * 
 */

public class HLTable {

	/**
	 * Should be set to "ICON" for an icon library section or "GIFf" for gif section.
	 */
	String blockName;
	
	/**
	 * Size of the UVT block of the table in bytes.
	 */
	int dataSizeUVT;
	
	/**
	 * Offset of the UVT block into the file.
	 */
	int dataOffsetUVT;
	
	/**
	 * Not used at the moment.
	 */
	int rowCountLVT;
	
	/**
	 * Not used at the moment.
	 */
	int dataOffsetLVT;

	/**
	 * Array storing all column fields objects
	 */
	Vector data = new Vector();
	/**
	 * Array for fast identity accessing all the icon data.
	 * <p>
	 * This array stores the identity values of all the icon data. 
	 */
	Vector identities = new Vector();

	public HLTable() {
		dataSizeUVT = 0;
		dataOffsetUVT = 0;

		rowCountLVT = 0;
		dataOffsetLVT = 0;

		blockName = null;
	}

	/**
	 * @param hldata
	 */
	public void add(HLData hldata) {
		data.add(hldata);
		identities.add(new Integer(hldata.identity));//keeps the id at the same index as the data
	}

	/**
	 * @param index
	 * @return the HLData at given index or null of index value too large
	 */
	public HLData get(int index) {
		if (index >= this.size())
			return null;
		return (HLData) data.get(index);
	}

	public HLData set(int index, HLData dat) {
		if (index >= this.size())
			return null;
		identities.set(index, new Integer(dat.identity));//keeps the id at the same index as the data
		return (HLData) data.set(index, dat);
	}

	public int find(int identity) {
		return identities.indexOf(new Integer(identity));
	}

	public int size() {
		return data.size();
	}

}
