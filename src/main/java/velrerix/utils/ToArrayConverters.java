package velrerix.utils;

/**
 * Converts between numbers and big-endian (network order) byte arrays.
 * The decoders accept any width, since the same field may arrive as 2, 4 or 8 bytes.
 */
public final class ToArrayConverters {

	private ToArrayConverters() {
	}

	/**
	 * Accumulates the whole array big-endian; longer arrays keep the low-order bytes.
	 */
	public static long byteArrayToLong(byte[] b) {
		long r = 0;
		for (int i = 0; i < b.length; i++) {
			r = (r << 8) | (b[i] & 0xFF);
		}
		return r;
	}

	/**
	 * The whole array read big-endian; more than 4 bytes keep the low 32 bits.
	 */
	public static int byteArrayToInt(byte[] b) {
		return (int) byteArrayToLong(b);
	}

	/**
	 * The whole array read big-endian, keeping the low 16 bits.
	 */
	public static short byteArrayToShort(byte[] b) {
		return (short) byteArrayToLong(b);
	}

	/**
	 * The number in whatever width it was sent.
	 */
	public static long byteArrayToRelevantNumber(byte[] b) {
		return byteArrayToLong(b);
	}

	/**
	 * Returns 4 bytes.
	 */
	public static byte[] intToByteArray(int v) {
		return toByteArray(v, 4);
	}

	/**
	 * Returns 2 bytes.
	 */
	public static byte[] shortToByteArray(short v) {
		return toByteArray(v, 2);
	}

	/**
	 * Returns 8 bytes.
	 */
	public static byte[] longToByteArray(long v) {
		return toByteArray(v, 8);
	}

	/**
	 * Returns a new array with the bytes in reverse order; the argument is left as it is.
	 */
	public static byte[] swapByteArray(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	private static byte[] toByteArray(long v, int len) {
		byte[] r = new byte[len];
		for (int i = len - 1; i >= 0; i--) {
			r[i] = (byte) v;
			v >>= 8;
		}
		return r;
	}
}
