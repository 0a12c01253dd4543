/*
 * Keeps named colors for a scheme in a Hashtable: setting a part again overwrites its color, an
 * unknown part returns null, and getSchemeParts enumerates the stored part names.
 */
package velrerix.client;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

public class ColorScheme {

	Hashtable schemeColors;

	ColorScheme() {
		schemeColors = new Hashtable();
	}

	public void setSchemeColor(String part, Color color) {
		schemeColors.put(part, color);
	}

	public Color getSchemeColor(String part) {
		return (Color)schemeColors.get(part);
	}

	public Enumeration getSchemeParts() {
		return schemeColors.keys();
	}
}
