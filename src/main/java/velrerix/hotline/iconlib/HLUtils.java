package velrerix.hotline.iconlib;

/**
 * Static helpers for reading and writing big-endian fields in icon file data.
 */
public abstract class HLUtils{

        // convert signed byte to unsigned integer
	public static int signedToUnsigned(byte b){
		
		// Result is 0 to 255; for example -1 gives 128 + 127 = 255 and -128 gives 128.
		if (b < 0) // signed to unsigned
			return 128 + (128+b);
		
		return b;
	}
	
        // convert signed short to unsigned integer
	public static int signedToUnsigned(short s){
		
		// Result is 0 to 65535; for example -1 gives 65535.
		if (s < 0) // signed to unsigned
			return 32768 + (32768+s);
		
		return s;
	}

        // used to retrieve integer from field data
	public static int extractInt(byte[] data, int pos){
		int i;
		
		// Big-endian read of data[pos..pos+3], so bytes 0x12 0x34 0x56 0x78 give 0x12345678. A
		// first byte of 0x80 or more overflows into a negative int. Fewer than four bytes after
		// pos throws ArrayIndexOutOfBoundsException.
		i = signedToUnsigned(data[pos+0]) << 24;
		i += signedToUnsigned(data[pos+1]) << 16;
		i += signedToUnsigned(data[pos+2]) << 8;
		i += signedToUnsigned(data[pos+3]);
		
		return i;
	}
	
        // used to retrieve array of byte from field data
	public static byte[] extractBytes(byte[] data, int pos, int length){
		byte[] ret = new byte[length];
		
		for (int i = 0; i < length; i++)
			ret[i] = data[pos+i];
			
		return ret;
	}
							
        // used to retrieve an HLData object from an HLData field data
	public static HLData extractDataFieldHLData(byte[] data){
		HLData ret = new HLData();
		
		// Reads offsets 0, 8 and 12 only; bytes 4 to 7 are not read.
		ret.identity = extractInt(data, 0);
		ret.dataSize = extractInt(data, 8);
		ret.dataOffset = extractInt(data, 12);
		
		return ret;
	}
	
        // used to retrieve an HLDataHdr object from an HLDataHdr field data
	public static HLDataHdr extractDataFieldHLDataHdr(byte[] data){
		HLDataHdr ret = new HLDataHdr();
		
		// Decodes with the platform default charset.
		ret.blockName = new String(extractBytes(data, 0, 4));
		ret.rowCount = extractInt(data, 4);
		
		return ret;
	}

        // used to store an integer into 4 array of bytes
	public static byte[] intToBytes(int val){
		byte b[] = new byte[4];
		
		// Big-endian layout as read by extractInt; for example 0x01020304 gives {1, 2, 3, 4}.
		b[0] = (byte) (val >> 24);
		val -= b[0] * (1<<24);
		b[1] = (byte) (val >> 16);
		val -= b[1] * (1<<16);
		b[2] = (byte) (val >> 8);
		val -= b[2] * (1<<8);
		b[3] = (byte) (val);
		
		return b;
	}
	
	// byte by byte copying
	public static void copyBytes(byte[] dest, byte[] src, int destOff, int srcOff, int len){
		
		// Argument order is dest, src, destOff, srcOff, which differs from System.arraycopy.
		for(int i = 0; i < len; i++)
			dest[destOff + i] = src[srcOff + i];
		
	}
	
	// byte by byte copying
	// extracting in reversed order
	public static void storeReversed(byte[] dest, byte[] src, int destOff, int srcOff, int len){
		
		for(int i = 0; i < len; i++){
			// Stops quietly at the first negative index instead of throwing; with srcOff 0 and len
			// 3, dest receives src[2], src[1], src[0].
			if (srcOff+len-1-i < 0)
				return;
			
			if (destOff + i < 0)
				return;
			
			dest[destOff + i] = src[srcOff + len - 1 - i];
		}
		
	}
	
	// print a field data
	public static void printField(byte[] field){
		for(int i = 0; i < field.length; i++){
			System.out.print(HLUtils.signedToUnsigned(field[i]) + "     ");
		}
		
		System.out.println();
	}
	
	// print a field data
	public static void printFieldInt(int[] field){
		for(int i = 0; i < field.length; i++){
			System.out.print(field[i] + "     ");
		}
		
		System.out.println();
	}
						
        // compare if a field begin with string c
	public static boolean compareBeginStr(byte[] field, String c){
		
		// Reads c.length() bytes, so a field shorter than c throws ArrayIndexOutOfBoundsException.
		if (c.compareTo(new String(extractBytes(field, 0, c.length()))) == 0)
			return true;
		else
			return false;
	}

}
