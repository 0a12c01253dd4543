package velrerix.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.BreakIterator;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Methods for converting between encodings.
 */
public final class EncodingUtil {


	/**
	 * Cannot instantiate this class.
	 */
	private EncodingUtil() { }



	// Encoding Support


	
	// Characters

	/** Combining char U+3099 jisx0201-compatible symbol = separate char U+309B (゛) as voiced-sound mark */
	final static char COMBINING_VOICED_SOUND_MARK = '\u3099';

	/** Combining char U+309A jisx0201-compatible symbol = separate char U+309C (゜) as semi-voiced-sound mark */
	final static char COMBINING_SEMI_VOICED_SOUND_MARK = '\u309a';

	/**
	 * Built once. Every caller gets the same array, so a change to it is seen by all callers.
	 */
	static String[] encodingList;


	/**
	 * Convenience method to return a list of available encoding charsets supported
	 * by the platform virtual machine.
	 *
	 * @return a list of available encodings
	 */
	public static String[] getAvailableEncodingList() {

		if (encodingList == null) {

			// availableCharsets is sorted, so the list is in canonical-name order.
			Object[] charsetNames = Charset.availableCharsets().keySet().toArray();
			encodingList = new String[charsetNames.length];

			// populate clone, not original.
			for (int i = 0; i < charsetNames.length; i++) {
				encodingList[i] = charsetNames[i].toString();
			}
			
		}

		return encodingList;

	}


	/**
	 * Returns a freshly created byte array for the parameter String. The
	 * string is encoded in the "file.encoding" encoding, decoded again with
	 * the platform default encoding and encoded with it once more.
	 * Returns an empty array if the encoding is not supported.
	 *
	 * @param s string to be converted
	 */
	public static final byte[] strictGetBytes(String s) {
	  	try {
			// If file.encoding matches the platform default, the result equals s.getBytes().
			// Characters the encoding cannot map come out changed.
			return (new String(s.getBytes(System.getProperty("file.encoding")))).getBytes();
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}


	/**
	 * Returns a String decoded from the bytes in the "file.encoding"
	 * encoding, or an empty String if the encoding is not supported.
	 *
	 * @param bytes a byte array
	 */
 	public static final String strictGetString(byte[] bytes) {
		try {
			// The file.encoding property is read on every call.
			return new String(bytes, System.getProperty("file.encoding"));
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}


	/**
	 * Returns a String decoded from part of the bytes in the "file.encoding"
	 * encoding, or an empty String if the encoding is not supported.
	 *
	 * @return a String from a byte array
 	 * @param bytes a byte array
 	 * @param start start offset
 	 * @param length length
	 */
	public static final String strictGetString(byte[] bytes, int start, int length) {
  		try {
			return new String(bytes, start, length, System.getProperty("file.encoding"));
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}


	/**
	 * Recreates a String, composing any Unicode dynamic punctuation
	 * characters (see {@link #convertDynamicPunctuationCharacter(String)}).
	 *
	 * @return String recreated with precomposed dynamic punctuation characters
	 *
	 * @param s the String to (convert and) return.
	 */
	public static String fixJapaneseDynamicPunctuationString(String s) {

		StringBuffer converted = new StringBuffer();

		// A character break iterator keeps a base kana and a following combining mark together as
		// one two-char unit.
		BreakIterator boundary = BreakIterator.getCharacterInstance(Locale.JAPANESE);
		boundary.setText(s);

		int start = boundary.first();
		int end = boundary.next();
		String c;

		while (end != BreakIterator.DONE) {
			c = s.substring(start, end);
			// Only two-char units are candidates; single chars and longer units pass through
			// unchanged.
			if (c.length() == 2) {
				converted.append(convertDynamicPunctuationCharacter(c));
			} else {
				converted.append(c);
			}
			start = end;
			end = boundary.next();
		}

		return converted.toString();

	}



	/**
	 * Converts a Japanese character (String of length 2) that takes
	 * up two positions into one character with precomposed
	 * dynamical punctuation. The original parameter String s is returned
	 * if the second character is not a combining sound mark.
	 *
	 * @param s String to convert
	 * @return converted String
	 */
	static String convertDynamicPunctuationCharacter(String s) {

		// Voiced kana follow their base by one code point and semi-voiced by two. For example,
		// U+304B with U+3099 gives U+304C, and U+306F with U+309A gives U+3071.
		switch (s.charAt(1)) {
			case COMBINING_VOICED_SOUND_MARK:
				return (new Character((char)(s.charAt(0)+1))).toString();
			case COMBINING_SEMI_VOICED_SOUND_MARK:
				return (new Character((char)(s.charAt(0)+2))).toString();
		}

		return s; // unchanged

	}


	/**
	 * Converts an ISO-8859-1 resource value to a String, using the encoding
	 * given by the bundle's "_localeFileEncoding" entry.
	 *
	 * @param resource the resource bundle
	 * @param parameter key of the value to be converted
	 * @return converted String
	 */
	public static String convert(ResourceBundle resource, String parameter) {
		// The bundle must define "_localeFileEncoding", or getString throws
		// MissingResourceException.
		return convert(resource.getString(parameter), resource.getString("_localeFileEncoding"));
	}



	/**
	 * Converts an ISO-8859-1 value to a String.
	 *
	 * @param someString ISO8859-1 encoded String value to be converted
	 * @param encoding desired encoding from String argument
	 * @return converted String
	 */
	public static String convert(String someString, String encoding) {

		String convertedString = null;

		try {
			// Encoding as ISO-8859-1 recovers one byte per char, and those bytes are then decoded
			// in the given encoding. Any failure, such as an unknown encoding, returns the input
			// unchanged.
			convertedString = new String(someString.getBytes("iso-8859-1"), encoding);
		} catch (Exception e) { }

		if (convertedString != null) {
			return convertedString;
		}

		return someString;

	}


}
