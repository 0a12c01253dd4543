/*
 * Converts between byte counts and short size strings, using K, M and G units based on 1024.
 */
package velrerix.utils;

import java.text.NumberFormat;

/**
 * Parse and format bytes. Converts String to long,
 * and converts bytes to human-readable format (like GB or MB).
 */
public class BytesFormat {

	static long KB = 1024;
	static long MB = 1024 * KB;
	static long GB = 1024 * MB;

	/**
	 * An optional leading "<" is dropped and a K, M or G suffix scales the number; for example
	 * "1.5M" gives 1.5 * 1048576 = 1572864, and "<2K" gives 2048.
	 */
	public static long parse(String size) {

		if (size.startsWith("<")) {
			size = size.substring(1);
		}
		byte[] s = size.getBytes();
		String number = size.substring(0, size.length() - 1);

		if (s[s.length - 1] == (byte)'G') {
		
			// The number is read as a float and the product is truncated toward zero.
			return (long)(new Float(number).floatValue() * GB);

		} else if (s[s.length - 1] == (byte)'M') {
		
			return (long)(new Float(number).floatValue() * MB);

		} else if (s[s.length - 1] == (byte)'K') {
		
			return (long)(new Float(number).floatValue() * KB);

		} else {

			return Long.parseLong(size);

		}

	}


	/**
	 * Picks the largest unit that is at least 1, with up to two decimals in the default locale's
	 * format; for example 1536 gives "1.5K", and anything under 1024, including 0, gives "<1K".
	 */
	public static String format(long bytes) {
	
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		
		if (bytes / GB >= 1) {
		
			return nf.format(bytes / (double)GB) + "G";
		
		} else if (bytes / MB >= 1) {
		
			return nf.format(bytes / (double)MB) + "M";
		
		} else if (bytes / KB >= 1) {
		
			return nf.format(bytes / (double)KB) + "K";
		
		} else if (bytes < KB) {
		
			return "<1K";
		
		} else {
		
			return new String(new Long(bytes).toString());
		
		}

	}


}
