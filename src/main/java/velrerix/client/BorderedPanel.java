/*
 * Gives a JPanel an etched, titled border, with inner padding taken from the "BorderInsets"
 * setting.
 */
package velrerix.client;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 ** A panel with an etched, titled border; a null title means no border.
 **/
public class BorderedPanel extends JPanel {

	private TitledBorder titledBorder;

	public BorderedPanel() { this(""); }
	
	public BorderedPanel(String title) {
		// With a null title, titledBorder stays null and no border is set.
		if(title != null) {
			titledBorder = BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), title);
			
			Border compoundBorder = 
				BorderFactory.createCompoundBorder(titledBorder, 
					new EmptyBorder(
						(Insets)Main.rlo.getProperty(
							"BorderInsets")));
			setBorder(compoundBorder);
		}
	}
	
	/**
	 * Works only on panels built with a non-null title; otherwise titledBorder is null and this
	 * throws.
	 */
	public void setTitle(String title) { titledBorder.setTitle(title); }

}
