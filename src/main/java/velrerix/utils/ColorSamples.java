/*
 * Shared light blue and light red colour constants.
 */
package velrerix.utils;

import java.awt.Color;

public interface ColorSamples {	
   	
    public static final Color FAINT_BLUE = new Color(0x9999ff);
    public static final Color FAINT_RED  = new Color(0xff9999);


}
