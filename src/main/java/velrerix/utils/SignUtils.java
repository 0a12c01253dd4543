/*
 * Converts a signed byte to its unsigned value from 0 to 255; for example, -1 gives 128 + 127 =
 * 255.
 */
package velrerix.utils;

public class SignUtils{

	public static int toUnsigned(byte by){
		return (by < 0)? 128 + (128 + by) : by;
	}
	
}
