package velrerix.hotline.iconlib;

/**
 * Class for referencing the data field.
 * <p>
 * This class represents the actual data values of the data field.
 * It is the core entity for the extractor object to populate the icons
 * in the hotline icon library files.
 * <p>
 * The design objective for the extractor is, to produce on the one side
 * all the information available and on the other side the general need,<br>
 * i.e. of the gui based userinterface, so it is easily possible to show
 * the images limiting the need of redundant data corrections and/or presentation
 * as much as possible.
 * 
 *
 * @see velrerix.hotline.iconlib.HLRGB
 */

public class HLIconData {

	/**
	 * Width in pixels.
	 */
	int width;
	
	/**
	 * Height in pixels.
	 */
	int height;
	
	/**
	 * Width of an icon row in bytes, including padding.
	 * <pre>
	 * Note: <code>getWidth()</code> works with pixels; each pixel is
	 * one palette index byte, so widthInBytes is at least the width.</pre>
	 * @see velrerix.hotline.iconlib.HLIconData#getWidth()
	 */
	int widthInBytes;
	
	/**
	 * Palette length in bytes.
	 */
	int palLengthBytes;
	
	/**
	 * Palette length in long words (4bytes).
	 */
	int palLengthLW;
	
	/**
	 * Transparency code.
	 */
	int transparency;
	
	/**
	 * Palette table for referencing color index values (0-255) to their RGB values.
	 */
	byte[][] palette;
	
	/**
	 * Raw data byte array of palette indices as read in from the library,
	 * with the row padding removed.
	 */
	byte[] rawData;
	
	/**
	 * Indexed array of RGB data per pixel.
	 */
	int[] data;

	/**
	 * Index for writing data into an RGB array.
	 * <pre> Note: initially gets set to zero and increments via add() methods.</pre>
	 */
	int datCounter = 0;

	int datSize = 0;

	/**
	 * Allocates the RGB (<code>int[]</code> array) data field.
	 * @param size Number of pixels (width*height)
	 */
	public void malloc(int size) {
		datSize = size;
		data = new int[datSize];
	}

	/**
	 * Adds a RGB data.
	 * <p>
	 * The alpha channel stays zero when added this way.
	 * <pre> Note: use Icon class of Swing for display.</pre>
	 * 
	 * @param h RGB data
	 * @return status flag, true for data added, false if failed
	 */
	public boolean add(HLRGB h) {
		if (data != null && datCounter < datSize) {
			data[datCounter] = h.get();
			datCounter++;
			return true;
		} else
			return false;
	}

	/**
	 * Add the raw data with 0xRGB.
	 * <p>
	 * The value is stored as given.
	 * <pre> Note: use Icon class of Swing for display.</pre>
	 * @param RGB raw definition of a single pixel's color
	 * @return status flag, true for data added, false if failed
	 */
	public boolean add(int RGB) {
		if (data != null && datCounter < datSize) {
			data[datCounter] = RGB;
			datCounter++;
			return true;
		} else
			return false;
	}

	/**
	 * @param red Red value of RGB data
	 * @param green Green value of RGB data
	 * @param blue Blue value of RGB data
	 * @return status flag, true for data added, false if failed
	 */
	public boolean add(byte red, byte green, byte blue) {
		if (data != null && datCounter < datSize) {

			data[datCounter] = (HLUtils.signedToUnsigned(red) << 16)
					| (HLUtils.signedToUnsigned(green) << 8)
					| HLUtils.signedToUnsigned(blue);

			datCounter++;
			return true;
		} else
			return false;
	}

	/**
	 * Gets the icon data.
	 * <pre> Note: Alpha channel will be lost using this method.</pre>
	 * 
	 * @param index Index of the RGB pixel in the RGB array
	 * @return RGB data
	 * @see HLRGB
	 */
	public HLRGB get(int index) {
		if (index < datCounter && index < datSize && data != null)
			return new HLRGB(data[index]);
		else
			return null;
	}

	/**
	 * Gets the data of the icon in RGB format.
	 * 
	 * @param index Index of the RGB pixel in the RGB array
	 * @return RGB at given raw index
	 */
	public int getRGB(int index) {
		if (index < datCounter && index < datSize && data != null)
			return data[index];
		else
			return -1;
	}

	/**
	 * Gets the data of the icon in ARGB format.
	 * <pre> Note: Alpha channel will be filled with 255 respectively zero (transparent) depending on transparency code.</pre>
	 * 
	 * @param index Index of the RGB pixel in the RGB array
	 * @return ARGB at given raw index
	 */
	public int getARGB(int index) {
		if (index < datCounter && index < datSize && data != null) {
			int item = data[index];
			if (getTransparency() != item)
				item |= 0xFF000000;
			return item;
		} else
			return 0;
	}

	/**
	 * Gets the data of the icon in ARGB format.
	 * <pre> Note: Alpha channel will be filled with 255 respectively zero (transparent) depending on transparency code.</pre>
	 * 
	 * @return ARGB field of current icon
	 */
	public int[] getARGBField() {
		if (datCounter != 0 && datSize != 0 && data != null) {
			int[] argbField = new int[datCounter];
			for (int i = 0; i < datCounter; i++) {
				argbField[i] = this.getARGB(i);
			}
			return argbField;
		} else
			return null;
	}

	/**
	 * Gets the RGB icon data array.
	 * 
	 * @return RGB data field of current icon
	 */
	public int[] getRGBField() {
		if (datCounter != 0 && datSize != 0 && data != null)
			return data;
		else
			return null;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getWidthInBytes() {
		return widthInBytes;
	}

	public int getPalLengthBytes() {
		return palLengthBytes;
	}

	public int getPalLengthLW() {
		return palLengthLW;
	}

	public int getTransparency() {
		return transparency >> 8;
	}

	public byte[][] getPalette() {
		return palette;
	}

	public byte getRed(int index) {
		if (index < datCounter && index < datSize && data != null)
			return HLUtils.intToBytes(data[index])[1];
		else
			return -1;
	}

	public byte getGreen(int index) {
		if (index < datCounter && index < datSize && data != null)
			return HLUtils.intToBytes(data[index])[2];
		else
			return -1;
	}

	public byte getBlue(int index) {
		if (index < datCounter && index < datSize && data != null)
			return HLUtils.intToBytes(data[index])[3];
		else
			return -1;
	}

	/**
	 * Gives access to the raw data.
	 * <pre> Values from each index represent a color from the palette.
	 * See the data field for the "exact" picture to be build.</pre>
	 * 
	 * @return raw data field
	 */
	public byte[] getRawData() {
		return rawData;
	}

	/**
	 * Gives access to the data field.
	 * <pre> Note: the data field holds the resolved RGB value of every pixel
	 * and can directly be visualized with an image container.
	 * </pre>
	 * @return the data field
	 */
	public int[] getData() {
		return data;
	}
}
