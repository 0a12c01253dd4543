package velrerix.hotline;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import velrerix.hotline.iconlib.HLData;
import velrerix.hotline.iconlib.HLExtractor;
import velrerix.hotline.iconlib.HLIconData;

/**
 * <code>HLIconFile</code> loads icons from an iconlib file and caches them
 * as Swing icons.
 */
public class HLIconFile {
    
    // Map cache object ids to javax.swing.Icon objects
    private Map iconCache;
    /**
     * Nearly transparent black: its getRGB() is 0x01000000, which replaces transparent source
     * pixels in getIcon.
     */
    private Color alpha;
    private Icon emptyIcon;
    private HLExtractor extractor = new HLExtractor();
    
    protected static final int ICON_CACHE_SIZE = 128;
    
    /*
     * Icons narrower than PADSIZE are centered in an image PADSIZE wide.
     * Icons wider than CUTTING_SIZE have their first CUTTING_SIZE pixels
     * of each row cut off.
     */
    public static final int PADSIZE = 32;
    public static final int CUTTING_SIZE = 198;
    
    /**
     * Create a new <code>HLIconFile</code>.
     *
     * @param file an iconlib file.
     * @throws java.io.IOException if there is a problem opening the iconlib.
     */
    public HLIconFile(File file) throws IOException {
        try {
            // If quickStart throws, the exception is rethrown and no HLIconFile is created.
            extractor.quickStart(file.toString());
            iconCache = new WeakHashMap();
            alpha = new Color(0x00, 0x00, 0x00, 0x01);
            // New int arrays are all zero, and the default ARGB model reads 0 as alpha 0, so this
            // 32x16 placeholder is fully transparent.
            int[] emptyIconPixels = new int[PADSIZE*16];
            emptyIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(PADSIZE, 16, emptyIconPixels, 0, PADSIZE)));
        }
        catch (IOException e) {
            extractor = null;
            throw e;
        }
    }
    
    /**
     * Get an icon with the given id. If an icon with the given id doesn't
     * exist, return a "placeholder" icon. A "placeholder" is an empty icon
     * that is PADSIZE wide by 16 high.
     *
     * @param iconNumber the id of the icon to retrieve.
     * @return the icon with the given id, or an empty/placeholder icon.
     */
    public Icon getIconOrPlaceholder(int iconNumber) {
        Icon icon = getIcon(iconNumber);
        if (icon == null) {
            return emptyIcon;
        } else {
            return icon;
        }
    }
    
    /**
     * Get an icon with the given id.
     *
     * @param iconNumber the id of the icon to retrieve.
     * @return the icon with the given id, or an <code>null</code> if the icon
     * cannot be found. The icon returned has pixels set to nearly transparent
     * (0x01000000) instead of 0x00ffffff (white) or the background transparency
     * color used in the iconbundle.
     */

    public Icon getIcon(int iconNumber) {
        // A cache hit returns before the extractor is consulted.
        Integer cacheID = new Integer(iconNumber);
        Object rcIcon = iconCache.get(cacheID);
        if (rcIcon != null) {
            return (Icon)rcIcon;
        }

        if (extractor == null)
            return null;

        // With no icon resource in the library, every id returns null.
        if (! extractor.hasICON)
            return null;

        HLIconData iconData = null;
        // A read error is swallowed and is treated the same as a missing icon.
        try {
            iconData = extractor.getIcon(iconNumber);
        } catch (IOException e) {
            // do nothing
        }
        
        if (iconData == null)
            return null;

        int fpos = extractor.indexTable.get(extractor.idICONTable).find(iconNumber);

        // Index lookup; getIcon returns null when the id has no index entry even if pixel data was
        // read.
        HLData hld = extractor.indexTable.get(extractor.idICONTable).get(fpos);
        // If hld is null then there is no index entry for this icon.
        if (hld == null)
            return null;
	
	// Calc pad needed for centering
	int sourceWidth = iconData.getWidth();
	int sourceHeight = iconData.getHeight();
	
	// Padding and cutting never both apply. Width 20 becomes 32, width 230 becomes 230 - 198 = 32,
	// and widths 32 to 198 are kept.
	int destinationWidth = sourceWidth;
	
	if (sourceWidth < PADSIZE)
	  destinationWidth = PADSIZE;
		
	if (sourceWidth > CUTTING_SIZE)
	  destinationWidth = sourceWidth - CUTTING_SIZE;      
		
        int[] destinationPixels = new int[destinationWidth * sourceHeight];
	int numSourcePixels = sourceWidth * sourceHeight;
	
	int destinationMargin = 0;
	
	if (iconData.getWidth() < PADSIZE) {
	  // Margin on each side, e.g. width 21 gives (32 - 21) / 2 = 5.
	  destinationMargin = (PADSIZE - sourceWidth)/2;
	}
	
	int destinationMarginTwice = destinationMargin * 2;
	
	int roundingErrorAdjustment = 0;

	// Odd widths lose a pixel to integer division. Width 21 gives 5*2 + 21 = 31, so the adjustment
	// is 1, and it is added to the left margin.
	if ((destinationMarginTwice + sourceWidth) < PADSIZE)
	  roundingErrorAdjustment = PADSIZE - (destinationMarginTwice + 
                                                       sourceWidth);
        
	int destinationRowOffset = 0;
	int sourceRowOffset = 0;

	// Start of row 0 in the destination. For width 21 this is 5 + 1 = 6, leaving 6 pixels on the
	// left and 5 on the right.
	if (destinationMargin > 0)
          destinationRowOffset = destinationMargin + roundingErrorAdjustment;

        // Wide icons drop the first 198 pixels of every row.
        if (sourceWidth > CUTTING_SIZE)
          sourceRowOffset = CUTTING_SIZE;
	
        int[] pixelData = iconData.getRGBField();
	
	int sourceOffset = sourceRowOffset;
	
	// Starts past the cut part of row 0.
	int pixel = sourceRowOffset;
	
	while (pixel < numSourcePixels) {

	  // At each new source row, skip the cut pixels and add them to sourceOffset so destination
	  // indexes stay contiguous. Padded rows advance by both margins plus the adjustment, e.g. 11
	  // for width 21. Pixel 0 is excluded so row 0 is not shifted twice.
	  if ((pixel != 0) && (pixel%sourceWidth == 0)) {
	    destinationRowOffset = destinationRowOffset + destinationMarginTwice + roundingErrorAdjustment;
	    sourceOffset = sourceOffset + sourceRowOffset;
	    pixel = pixel + sourceRowOffset;
	    
	  } 
          
	  // Every copied pixel is forced opaque.
	  destinationPixels[pixel - sourceOffset + destinationRowOffset] = (0xff000000 | pixelData[pixel]);
	   
          // The test uses the raw source value, not the forced-opaque one.
          if (pixelData[pixel] == iconData.getTransparency() ||  pixelData[pixel] == 0x00ffffff)
            destinationPixels[pixel - sourceOffset + destinationRowOffset] = alpha.getRGB();

          pixel = pixel + 1;
        }
	
        Icon icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(destinationWidth, sourceHeight, destinationPixels, 0, destinationWidth)));
      // Only built icons are cached. Missing ids go back to the extractor on every call.
      iconCache.put(cacheID, icon);
	return icon;
    }

    /**
     * Get the HLExtractor class that contains a smart iconlibrary extractor.
     * @return the extractor class used to extract icons from the iconlib.
     */
    public HLExtractor getHLExtractor() {
        return extractor;
    }

    /**
     * Get by name an icon for a file object in Hotline.
     *
     * @param file a Hotline file object.
     * @return an icon that represents the given Hotline file object.
     */
    public Icon getIconForFile(HLProtocol.FileListComponent file) {
        // Default when file is null or no rule matches. The rules are tested in order and the
        // first match wins, so .sit files get 0x193 and never reach the archive rule.
        Icon icon          = getIconOrPlaceholder(0x190); // 400  // default
        if (file != null) {
            // Name suffixes are tested on the lowercased name. Type and creator codes are exact,
            // case-sensitive four-character strings, some with a trailing space.
            String fn = file.fileName.toLowerCase();
            
            if (file.fileType.equals("fldr"))
                icon = getIconOrPlaceholder(0x191); // 401     // Folder
            
            // A folder whose name matches none of these folder tests can still get a later icon by
            // name, e.g. a folder ending in ".zip".
            if (file.fileType.equals("fldr") && fn.indexOf("upload") != -1) // Upload
                icon = getIconOrPlaceholder(0x1A5); // 421
            else
                if (file.fileType.equals("fldr") && fn.indexOf("drop box") != -1) // Drop Box
                    icon = getIconOrPlaceholder(196);
            else
                if ( file.fileType.equals("HTft") || fn.endsWith(".hpf")) // Tracker file
                    icon = getIconOrPlaceholder(0x192); // 402
            else
                if ( file.fileType.equals("alis") ) // Alias file
                    icon = getIconOrPlaceholder(0x1A6); // 422
            else
                if ( file.fileType.equals("APPL") || fn.endsWith(".exe") || fn.endsWith(".jar") ) // Application
                    icon = getIconOrPlaceholder(0x197); // 407
            else
                if (file.fileType.equals("GIFf") || fn.endsWith(".gif") || file.fileType.equals("JPEG") || fn.endsWith(".jpg") || fn.endsWith(".bmp") || fn.endsWith(".png")) // Image file
                    icon = getIconOrPlaceholder(0x196); // 406
            else
                if (file.fileType.equals("TEXT") || fn.endsWith(".htm") || fn.endsWith(".html")) // Text Document
                    icon = getIconOrPlaceholder(0x194); // 404
            else
                if (file.fileCreator.equals("ttro") || fn.startsWith("readme")) // Readme file
                    icon = getIconOrPlaceholder(0x195); // 405
            else
                if (fn.endsWith(".pdf") || fn.endsWith(".doc") || fn.endsWith(".wri")) // Document
                    icon = getIconOrPlaceholder(0x195); // 405
            else
                if (file.fileType.equals("MPEG") || fn.endsWith(".mpg") || fn.endsWith(".mpeg") || file.fileCreator.equals("MooV") || fn.endsWith(".mov") || file.fileCreator.equals("VfW ") || fn.endsWith(".avi") || fn.endsWith(".asf") || fn.endsWith(".divx") || fn.endsWith(".rm") || fn.endsWith(".ra") || fn.endsWith(".ram") || file.fileType.equals("PNRA") || file.fileType.equals("PNst"))
                    icon = getIconOrPlaceholder(0x1A9); // 425
            else
                if (fn.endsWith(".iso"))
                  icon = getIconOrPlaceholder(0x1A7);  // 423
            else
                if (fn.endsWith(".img"))
                  icon = getIconOrPlaceholder(0x1A7);  // 423
            else
                if (file.fileType.equals("AIFF") || fn.endsWith(".aif")|| fn.endsWith(".aiff") || file.fileType.equals("MP3 ") || fn.endsWith(".mp3") || file.fileType.equals("WAVE") || fn.endsWith(".wav") || file.fileType.equals("SWFL") || fn.endsWith(".swf"))
                    icon = getIconOrPlaceholder(0x1A8); // 424
            else
                if (file.fileType.equals("SIT!") || file.fileType.equals("SITD") || file.fileType.equals("SIT2") || fn.endsWith(".sit"))
                    icon = getIconOrPlaceholder(0x193); // 403
            else
                if (file.fileType.equals("SegM") || (file.fileType.equals("Seg1")) || file.fileType.equals("Seg2") || file.fileType.equals("Seg3") || file.fileType.equals("SegN"))
                    icon = getIconOrPlaceholder(0x199); // 409
            else           
                if (file.fileType.equals("ZIP ") || fn.endsWith(".zip") || fn.endsWith(".lzh") || fn.endsWith(".gz") || fn.endsWith(".rar") || fn.endsWith(".arj") || fn.endsWith(".sit") ||fn.endsWith(".cpt"))
                    icon = getIconOrPlaceholder(0x1AA); // 426
                   
        }
        return icon;
    }
}
