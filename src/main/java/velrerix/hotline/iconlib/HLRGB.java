package velrerix.hotline.iconlib;

/**
 * RGB class to construct and reference RGB data.
 * <p>
 * This class is used to construct RGB data from discrete values.
 * The class automatically corrects
 * the color values so they fit into the RGB scheme.
 * <pre>
 * Note: the byte format values range from -128 to +127 whereas the
 * signs in the RGB data are to be ignored.</pre>
 * 
 *
 */

public class HLRGB {

	// the values must always be positive, ranging from 0 to 255
	/**
	 * Red color value of RGB code.
	 * <pre> Note: cannot be converted back to signed byte without analysis!</pre>
	 */
	private int red;
	
	/**
	 * Green color value of RGB code.
	 * <pre> Note: cannot be converted back to signed byte without analysis!</pre>
	 */
	private int green;
	
	/**
	 * Blue color value of RGB code.
	 * <pre> Note: cannot be converted back to signed byte without analysis!</pre>
	 */
	private int blue;

	/**
	 * Sets all color codes to zero.
	 */
	public HLRGB() {
		red = 0;
		green = 0;
		blue = 0;
	}

	/**
	 * Initializes the object with the given parameters.
	 * 
	 * @param r red color code
	 * @param g green color code
	 * @param b blue color code
	 */
	public HLRGB(byte r, byte g, byte b) {
		// byte signs are negligent
		red = HLUtils.signedToUnsigned(r);
		green = HLUtils.signedToUnsigned(g);
		blue = HLUtils.signedToUnsigned(b);
	}

	/**
	 * Sets the internal RGB values.
	 * 
	 * @param rgb initial color code (in hex)
	 */
	public HLRGB(int rgb) {
		this.set(rgb);
	}

	/**
	 * Sets the RGB values in the internal color field.
	 * 
	 * @param rgb color value
	 */
	private void convert(int rgb) {
		red = HLUtils.signedToUnsigned((byte) (rgb >> (2 * 8)));
		rgb -= red * 0x10000;
		green = HLUtils.signedToUnsigned((byte) (rgb >> (1 * 8)));
		rgb -= green * 0x100;
		blue = HLUtils.signedToUnsigned((byte) rgb);

	}

	/**
	 * Sets the RGB value to the internal attributes.
	 * 
	 * @param rgb RGB color code
	 */
	public void set(int rgb) {
		convert(rgb);
	}

	/**
	 * Gets the value of the red color.
	 * 
	 * @return the unsigned red color code
	 */
	public int getRed() {
		return red;
	}

	/**
	 * Gets the value of the green color.
	 * 
	 * @return the unsigned green color code
	 */
	public int getGreen() {
		return green;
	}

	/**
	 * Gets the value of the blue color.
	 * 
	 * @return the unsigned blue color code
	 */
	public int getBlue() {
		return blue;
	}

	/**
	 * Gets the RGB representation of the object.
	 * 
	 * @return the RGB value as int
	 */
	public int get() {
		int val = (HLUtils.signedToUnsigned((byte) red)) << (2 * 8);
		val += (HLUtils.signedToUnsigned((byte) green)) << (1 * 8);
		val += (HLUtils.signedToUnsigned((byte) blue));

		return val;
	}

}
