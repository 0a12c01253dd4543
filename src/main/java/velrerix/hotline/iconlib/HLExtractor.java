package velrerix.hotline.iconlib;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * HLExtractor class extracts icons from Hotline server files.
 * <p>
 * The extractor class is the core of the library.
 * It reads from files which usually have ".hlf" endings and
 * these are yet not that much well studied by reverse engineering.
 */

public class HLExtractor {

	/**
	 * Cutting size of the border.
	 * Icons come in a wide range of sizes. Wide icons include areas with
	 * transparent color which are to be cut away, so only the part
	 * beyond this size is visible to the user.
	 * <p>
	 * Cutting size is set so that the icon is centered.
	 */
	public static final int CUTTING_SIZE = 198;
	
	/**
	 * Indexed table with all the blocks from the HL library file.
	 * @see HLIndexTable
	 */
	public HLIndexTable indexTable;
	
	/**
	 * Flag to indicate whether a GIF block exist in the HL file.
	 */
	public boolean hasGIF;
	
	/**
	 * Flag to indicate whether a ICON block exist in the HL file.
	 */
	public boolean hasICON;
	
	/**
	 * The index in the table container of the GIF block. 
	 * @see HLIndexTable
	 */
	public int idGIFTable = -1;
	
	/**
	 * The index in the table container of the ICON block.
	 * @see HLIndexTable
	 */
	public int idICONTable = -1;

	int tableSize; // hlf file
	long tableOffset; // hlf file
	final int POS_TABLE_SIZE = 24;
	final int POS_TABLE_OFFSET = 28;
	final int POS_VALID_OFFSET = 32;

	final int POS_OFFSET_UVT_SIZE = 44;
	final int POS_OFFSET_BLOCK_DIFF_EMSG = 48;
	final int POS_OFFSET_BLOCK_DIFF_GIFf = 64;
	final int POS_OFFSET_BLOCK_DIFF_ICON = 80;

	final int POS_OFFSET_BLOCK_DIFF_JPEG = 160;
	final int POS_OFFSET_BLOCK_DIFF_LVT = 176;

	final int POS_OFFSET_BLOCK_UVT_DATA = 8;
	final int SIZE_HLHDRDATA = 8;
	final int SIZE_HLTABLE = 16;
	final int SIZE_LVTROW = 16;
	final int BLOCK_COUNT = 8;
	final int SIZE_WIN_BMP_HEADER = 54;
	int dataSize;
	int dataOffset;

	Vector banners;
	int bannersCount;
	
	// width the icon images are padded to
	int PADSIZE = 32;

	Color alpha = new Color(0, 0, 0, 1);

	public void setPadSize(int newSize) {
		PADSIZE = newSize;
	}
	
	public void setAlpha(Color newAlpha) {
		alpha = newAlpha;
	}

	public int getPadSize() {
		return PADSIZE;
	}
	
	public Color getAlpha() {
		return alpha;
	}
	
	final int SIZE_ICON_HEADER = 64;

	RandomAccessFile file;

	// Reads the icon with the given identity from the ICON table and
	// resolves its palette indices to RGB values.
	// Returns null if the icon is not found or uses an illegal palette color.
	public HLIconData getIcon(int identity) throws IOException {

		long currentOffset = file.getFilePointer();
		HLIconData hlicd = new HLIconData();

		// region set up temporary buffer
		byte[] tempHeader = new byte[SIZE_ICON_HEADER];
		//

		// region find icon within hlf-file	
		HLTable table = indexTable.get(idICONTable); // use the icon table
		int pos = table.find(identity);
		if (pos < 0)
			return null;

		HLData tempHLD = table.get(pos);
		file.seek(tempHLD.dataOffset); // jump to icon data

		// region allocate more of the header
		file.read(tempHeader);
		hlicd.width = HLUtils.extractInt(tempHeader, 16);
		hlicd.height = HLUtils.extractInt(tempHeader, 20);
		hlicd.widthInBytes = HLUtils.extractInt(tempHeader, 24);
		
		hlicd.palLengthBytes = HLUtils.extractInt(tempHeader, 36);

		hlicd.transparency = HLUtils.extractInt(tempHeader, 44);
		hlicd.palLengthLW = HLUtils.extractInt(tempHeader, 48);

		// "Unpad" width with check...
		int pads = hlicd.widthInBytes - hlicd.width;
		if (pads < 0)
			pads = 0;
		//

		// the palette and all rows have to fit into the rest of the file
		long remaining = file.length() - file.getFilePointer();
		long paletteBytes = (long) hlicd.palLengthLW * 4;
		long rowBytes = (long) hlicd.width + pads;
		if (hlicd.width < 0 || hlicd.height < 0 || hlicd.palLengthLW < 0
				|| paletteBytes > remaining || rowBytes > remaining
				|| rowBytes * hlicd.height > remaining - paletteBytes
				|| (long) hlicd.width * hlicd.height > Integer.MAX_VALUE) {
			file.seek(currentOffset);
			return null;
		}
		//

		// region read in the palette
		hlicd.palette = new byte[hlicd.palLengthLW * 3][3];
		byte tmpBRead[] = new byte[4];
		int i, j;
		for (i = 0; i < hlicd.palLengthLW; i++) {
			file.read(tmpBRead);
			hlicd.palette[i][0] = tmpBRead[0];
			hlicd.palette[i][1] = tmpBRead[1];
			hlicd.palette[i][2] = tmpBRead[2];
		}
		//

		int rawDataSize = hlicd.width * hlicd.height;
		hlicd.rawData = new byte[rawDataSize];
		byte[] tmpBytes = new byte[hlicd.width + pads];
		for (i = 0; i < hlicd.height; i++) {
			file.read(tmpBytes);
			HLUtils.copyBytes(hlicd.rawData, tmpBytes, i * hlicd.width, 0,
					hlicd.width);
		}

		// Fill the data field with colors...
		hlicd.malloc(rawDataSize);

		for (i = 0; i < rawDataSize; i++) {

			j = HLUtils.signedToUnsigned(hlicd.rawData[i]);
			if (j >= hlicd.palLengthLW) {
				System.out
						.println(" ICON USES ILLEGAL PALETTE COLOR OR THIS IS AN ISSUE TO BE FIXED! identity: "
								+ identity);
				return null;
			}

			tmpBytes = hlicd.palette[j];
			hlicd.add(tmpBytes[0], tmpBytes[1], tmpBytes[2]);
		}
		//

		file.seek(currentOffset);

		return hlicd;
	}

	// Borders and drawing transparency.
	public Icon doTransitions(HLIconData hlIconData) {

		int sourceWidth = hlIconData.getWidth();
		int sourceHeight = hlIconData.getHeight();

		// compute the real icon width
		int destinationWidth = sourceWidth;
		if (sourceWidth < PADSIZE)
			destinationWidth = PADSIZE;
		if (sourceWidth > CUTTING_SIZE)
			destinationWidth = sourceWidth - CUTTING_SIZE;
		//

		int[] destinationPixels = new int[destinationWidth * sourceHeight];

		// compute end element position
		int numSourcePixels = sourceWidth * sourceHeight;

		int destinationMargin = 0;
		if (hlIconData.getWidth() < PADSIZE)
			destinationMargin = (PADSIZE - sourceWidth) / 2;
		int destinationMarginTwice = destinationMargin * 2;
		
		//round to PADSIZE
		int roundingErrorAdjustment=0;
		if(destinationMarginTwice+sourceWidth<PADSIZE) {
			roundingErrorAdjustment = PADSIZE-(destinationMarginTwice+sourceWidth);
		}
		//
		
		int destinationRowOffset = 0;
		int sourceRowOffset = 0;
		if (destinationMargin > 0)
			destinationRowOffset = destinationMargin+roundingErrorAdjustment;
		if (sourceWidth > CUTTING_SIZE)
			sourceRowOffset = CUTTING_SIZE;

		int[] pixelData = hlIconData.getRGBField();

		// traverses all pixels of the raw data
		int sourceOffset = sourceRowOffset;
		for (int pixel = sourceRowOffset; pixel < numSourcePixels; pixel++) {
			
			// at each new row apply the margins and skip the cut border
			if (pixel != 0 && pixel % sourceWidth == 0) {
				destinationRowOffset += destinationMarginTwice+roundingErrorAdjustment;
				sourceOffset += sourceRowOffset;
				pixel += sourceRowOffset;//one row jump include the "border", assume symmetric and square
			}

			int trans = pixelData[pixel];
			byte[] pixelBytes = HLUtils.intToBytes(trans);
			trans = hlIconData.getTransparency();
			byte[] transBytes = HLUtils.intToBytes(trans);
			int pixelKey = HLUtils.extractInt(pixelBytes, 0);
			int transKey = HLUtils.extractInt(transBytes, 0);

			// pixels are opaque by default; pixels matching the transparency
			// code or pure white are replaced by the alpha color

			destinationPixels[pixel - sourceOffset
					+ destinationRowOffset] = 0xFF000000 | pixelData[pixel];
			
			
			if (pixelKey == transKey || pixelKey == 16777215) {
				// clear transparency, clear color and clear alpha
				destinationPixels[pixel - sourceOffset
						+ destinationRowOffset] = alpha.getRGB();
			}

		} // for-end

		return new ImageIcon(Toolkit.getDefaultToolkit()
				.createImage(new MemoryImageSource(destinationWidth,
						sourceHeight,
						destinationPixels, 0, destinationWidth)));
	}


	/**
	 * Convert Hotline icon raw data to an image file in windowsbmp format.
	 * <p>
	 * The conversion is done internally. It creates a raw byte buffer
	 * meeting the specific needs of the bitmap file format as defined by
	 * Microsoft. If <code>null</code> is passed as the parameter it returns
	 * back <code>null</code>.
	 * 
	 * @param hlicd Icon-data from Hotline to be converted to an image (bmp) file
	 * @return a byte array of an image (in bmp format) is returned. <code>null</code> may be returned.
	 */
	public byte[] createWinBitmap(HLIconData hlicd) {

		final int SIZE_WIN_BMP_HEADER = 54;
		final int SIZE_PIXEL_IN_BYTES = 3;
		final int FILE_TYPE = 0x4D42;
		final int X_HOTSPOT = 0;
		final int Y_HOTSPOT = 0;
		final int OFFSET_BITS = 54;
		final int SIZE_HEADER_STRUC = 40;
		final int PLANES_COUNT = 1;
		final int BITS_PER_PIXEL = 24;
		final int COMPRESSION_TYPE = 0;
		final int XPELS_PER_METER = 3779;
		final int YPELS_PER_METER = 3779;
		final int BITS_PER_COLOR_USED = 0;
		final int NUMBER_IMPORTANT_COLORS = 0;

		if (hlicd == null)
			return null;

		int widthInBytes = hlicd.width * SIZE_PIXEL_IN_BYTES;
		int j = (widthInBytes) / 4 * 4;
		int pads;

		if (j < widthInBytes) {
			pads = j + 4 - widthInBytes;
		} else {
			pads = 0;
		}

		int bitmapSize = (hlicd.height) * (widthInBytes + pads);
		int size = bitmapSize + SIZE_WIN_BMP_HEADER;
		int widthInPix = hlicd.width;
		int heightInPix = hlicd.height;

		byte[] data = new byte[size];

		HLUtils.storeReversed(data, HLUtils.intToBytes(FILE_TYPE), 0, 2, 2);
		HLUtils.storeReversed(data, HLUtils.intToBytes(size), 2, 0, 4);
		HLUtils.storeReversed(data, HLUtils.intToBytes(X_HOTSPOT), 6, 2, 2);
		HLUtils.storeReversed(data, HLUtils.intToBytes(Y_HOTSPOT), 8, 2, 2);
		HLUtils.storeReversed(data, HLUtils.intToBytes(OFFSET_BITS), 10, 0, 4);
		HLUtils
				.storeReversed(data, HLUtils.intToBytes(SIZE_HEADER_STRUC), 14,
						0, 4);
		HLUtils.storeReversed(data, HLUtils.intToBytes(widthInPix), 18, 0, 4);
		HLUtils.storeReversed(data, HLUtils.intToBytes(heightInPix), 22, 0, 4);
		HLUtils.storeReversed(data, HLUtils.intToBytes(PLANES_COUNT), 26, 2, 2);
		HLUtils.storeReversed(data, HLUtils.intToBytes(BITS_PER_PIXEL), 28, 2,
				2);
		HLUtils.storeReversed(data, HLUtils.intToBytes(COMPRESSION_TYPE), 30,
				0, 4);
		HLUtils
				.storeReversed(data, HLUtils.intToBytes(bitmapSize), 34, 0, 4);
		HLUtils
				.storeReversed(data, HLUtils.intToBytes(XPELS_PER_METER), 38,
						0, 4);
		HLUtils
				.storeReversed(data, HLUtils.intToBytes(YPELS_PER_METER), 42,
						0, 4);
		HLUtils.storeReversed(data, HLUtils.intToBytes(BITS_PER_COLOR_USED),
				46, 0, 4);
		HLUtils.storeReversed(data, HLUtils.intToBytes(NUMBER_IMPORTANT_COLORS),
				50, 0, 4);

		int pos = SIZE_WIN_BMP_HEADER;
		int k = 0;

		byte[][] koord = new byte[hlicd.height][widthInBytes];

		// bitmap rows are stored bottom-up in BGR order
		for (int i = hlicd.height - 1; i >= 0; i--)
			for (j = 0; j < hlicd.width; j++) {
				koord[i][j * 3 + 0] = hlicd.getBlue(k);
				koord[i][j * 3 + 1] = hlicd.getGreen(k);
				koord[i][j * 3 + 2] = hlicd.getRed(k);

				k++;
			}
		k = 0;
		for (int i = 0; i < hlicd.height; i++) {
			for (j = 0; j < hlicd.width; j++) {
				HLUtils.copyBytes(data, koord[i], pos + k, j * 3, 3);
				k += SIZE_PIXEL_IN_BYTES;
			}
			pos += pads;
		}
		return data;
	}

	public boolean isHotline(long tableOffset) throws IOException {

		// helper + helper fields
		long currentOffset = file.getFilePointer();
		byte[] position = new byte[4];

		if (tableOffset >= file.length())
			return false;

		// seek remains in hotline region
		file.seek(tableOffset + POS_VALID_OFFSET); // real offset is
		// tableoffset+position
		file.read(position);
		long readOffset = HLUtils.signedToUnsigned(position[0])
				* 0x1000000 + HLUtils.signedToUnsigned(position[1]) * 0x10000
				+ HLUtils.signedToUnsigned(position[2]) * 0x100
				+ HLUtils.signedToUnsigned(position[3]);

		file.seek(currentOffset);

		// verify file
		if (tableOffset + POS_VALID_OFFSET == readOffset) {
			return true;
		} else {
			return false;
		}

	}

	// remains in hotline block
	public int getTableSize() throws IOException {
		long currentOffset = file.getFilePointer();
		int tableSize;
		file.seek(POS_TABLE_SIZE);
		tableSize = file.readInt();
		file.seek(currentOffset);

		return tableSize;
	}

	// remains in hotline block
	public int getTableOffset() throws IOException {
		long currentOffset = file.getFilePointer();

		file.seek(POS_TABLE_OFFSET);
		int tableOffset = file.readInt();
		file.seek(currentOffset);

		return tableOffset;
	}

	// boolean flag -- success
	public boolean quickStart(String hotlineFile) throws IOException {

		if (!open(hotlineFile))
			return false;
		tableSize = getTableSize();
		tableOffset = getTableOffset();
		if (!isHotline(tableOffset)) {
			file.close();
			return false;
		}
		file.seek(tableOffset);
		indexTable = buildIndexTable();

		return true;
	}

	// boolean flag -- success
	public boolean open(String name) throws IOException {
		file = new RandomAccessFile(name, "r");
		if (file == null)
			return false;
		return true;
	}

	public void close() throws IOException {
		if (file != null)
			file.close();
	}

	// all we need is the offset into the hotline-file
	public byte[] getGIF(int identity) throws IOException {

		// region find icon within hlf-file
		HLTable table = indexTable.get(idGIFTable); // use the gif table
		int tablePos = table.find(identity);
		if (tablePos < 0) {
			return null;
		}
		//

		HLData hld = table.get(tablePos);

		if (hld.dataSize < 0 || hld.dataOffset < 0
				|| (long) hld.dataOffset + hld.dataSize > file.length()) {
			return null;
		}

		byte[] data = new byte[hld.dataSize];

		// seek to the gif data offset
		long currentOffset = file.getFilePointer();
		file.seek(hld.dataOffset);

		// read in the gif image
		file.read(data);
		file.seek(currentOffset);

		return data;
	}

	//
	// private methods...
	// =========================================

	// reads the UVT header field of a block
	// preconditions: file pointer at the UVT block entry
	HLTable populateTableUVT(HLTable table) throws IOException {

		byte[] tempData = new byte[SIZE_LVTROW];

		if (table == null)
			table = new HLTable();
		if (table == null)
			return null;
		// set UVT header field
		file.read(tempData);
		table.blockName = new String(HLUtils.extractBytes(tempData, 0, 4));
		table.dataSizeUVT = HLUtils.extractInt(tempData, 8);
		table.dataOffsetUVT = HLUtils.extractInt(tempData, 12);
		//

		return table;
	}

	// the dataOffsetUVT must have been determined
	// preconditions: see populateTableUVT()
	HLTable populateTableUVTNames(HLTable table) throws IOException {

		int j, k;

		if (table == null)
			table = new HLTable();
		if (table == null)
			return null;

		long currentOffset = file.getFilePointer();

		file.seek(table.dataOffsetUVT);

		int idCount = file.readInt(); // ID count field

		for (int i = 0; i < idCount; i++) {
			HLData tempHLD = new HLData();
			tempHLD.identity = file.readInt();
			short strLength = file.readShort();

			if (strLength < 0) {
				file.seek(currentOffset);
				return null;
			}

			byte[] tempData = new byte[strLength];
			file.read(tempData);
			tempHLD.name = new String(tempData);
			table.add(tempHLD);

			// next ID: entries are padded to a multiple of 4 bytes
			j = (strLength + 6) / 4 * 4;
			if (j < (strLength + 6)) {
				j = j + 4;
			}
			j = j - (strLength + 6);
			k = file.skipBytes(j);//skip the padding 

			// check skipper...
			if (k != j) {
				file.seek(currentOffset);
				return null;
			}
			//

		}// for-end

		file.seek(currentOffset);
		return table;

	}

	// builds up region of the hotline library-file
	// the file must be opened beforehand
	HLIndexTable buildIndexTable() throws IOException {

		long currentOffset = file.getFilePointer();

		// positions of the blocks used in the Hotline file
		int blockPosICON = -1;
		int blockPosGIF = -1;

		int indexTablePos = 0;

		HLIndexTable index = new HLIndexTable();

		// resolve offset
		file.seek(currentOffset + POS_OFFSET_UVT_SIZE);
		int blockCount = file.readInt();
		long tempOffset = file.getFilePointer();

		if (blockCount < 0
				|| (long) blockCount * SIZE_LVTROW > file.length() - tempOffset)
			throw new IOException("invalid block count: " + blockCount);

		// make byte block array
		byte[][] blocks = new byte[blockCount][SIZE_LVTROW];

		for (int i = 0; i < blockCount; i++) {
			file.read(blocks[i]); // read block name

			// flow control
			if (HLUtils.compareBeginStr(blocks[i], "GIFf")) {
				hasGIF = true;
				blockPosGIF = i;
			}
			if (HLUtils.compareBeginStr(blocks[i], "ICON")) {
				hasICON = true;
				blockPosICON = i;
			}
		}

		if (hasGIF) {
			file.seek(tempOffset);
			file.skipBytes(SIZE_LVTROW * blockPosGIF);

			HLTable table = new HLTable();
			populateTableUVT(table);
			populateTableUVTNames(table);

			// search the last byte array
			file.seek(tempOffset + blockCount * SIZE_LVTROW);
			if (skipToLVTBlock("GIFf", blockCount)) {
				populateLVTBlock(table);
				index.add(table);
				idGIFTable = indexTablePos;
				indexTablePos++;
			}

		}
		if (hasICON) {
			file.seek(tempOffset);
			file.skipBytes(SIZE_LVTROW * blockPosICON);

			HLTable table = new HLTable();
			populateTableUVT(table);
			populateTableUVTNames(table);

			// search the last byte array
			file.seek(tempOffset + blockCount * SIZE_LVTROW);
			if (skipToLVTBlock("ICON", blockCount)) {
				populateLVTBlock(table);
				index.add(table);
				idICONTable = indexTablePos;
				indexTablePos++;
			}

		}

		// seek back to correct position
		file.seek(tempOffset + blockCount * SIZE_LVTROW);

		return index;
	}

	// skips block per block until the named lvt block is found
	// side effect: if found, current pointer
	// will be kept at begin of the found
	// lvt block, otherwise it is restored.
	boolean skipToLVTBlock(String name, int blockCount) throws IOException {
		long currentOffset = file.getFilePointer();

		byte block[] = new byte[8]; // block name and row count

		for (int i = 0; i < blockCount; i++) {
			long lastOffset = file.getFilePointer();
			file.read(block);
			if (HLUtils.compareBeginStr(block, name)) {
				file.seek(lastOffset);
				return true;
			}
			int j = HLUtils.extractInt(block, 4); // rowCount for this block
			file.skipBytes(j * 16); // skip this block if not name param
		}

		file.seek(currentOffset); // throw away jumps
		return false;
	}

	// preconditions: file pointer correctly located (is OK after skipToLVT)
	boolean populateLVTBlock(HLTable table) throws IOException {

		HLDataHdr hdr = new HLDataHdr();

		// helper
		long currentOffset = file.getFilePointer();
		byte[] tempField = new byte[SIZE_HLHDRDATA];

		// read in header data
		file.read(tempField);
		hdr = HLUtils.extractDataFieldHLDataHdr(tempField);
		// use header field
		if (table.blockName.compareTo(hdr.blockName) != 0) {
			file.seek(currentOffset);
			return false;
		} else if ((long) hdr.rowCount * SIZE_HLTABLE > file.length()
				- file.getFilePointer()) {
			file.seek(currentOffset);
			return false;
		} else {
			// set the field body
			tempField = new byte[SIZE_HLTABLE];
			int k;

			for (int i = 0; i < hdr.rowCount; i++) {
				file.read(tempField);
				HLData data = HLUtils.extractDataFieldHLData(tempField);
				k = table.find(data.identity);
				if (k < 0) {
					data.name = new String("unnamed" + data.identity);
					table.add(data);
				} else {
					data.name = table.get(k).name;
					table.set(k, data);//settled new data
				}
			}
		}

		return true;
	}

}
