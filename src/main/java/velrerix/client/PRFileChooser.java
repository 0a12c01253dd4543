/*
 * A file chooser whose three constructors each apply the Font.gui font through
 * GraphicUtils.setFontRecursive and show hidden files.
 */
package velrerix.client;

import java.awt.Font;
import java.io.File;

import javax.swing.JFileChooser;

import velrerix.utils.GraphicUtils;

public class PRFileChooser extends JFileChooser {
	public PRFileChooser(File currentDirectory) {
		super(currentDirectory);
		setup_();
	}
	
	public PRFileChooser(String currentDirectory) {
		super(currentDirectory);
		setup_();
	}
	
	public PRFileChooser() {
		setup_();
	}
	
	private void setup_() {
		GraphicUtils.setFontRecursive((Font)Main.rlo.getProperty("Font.gui"),this);
		setFileHidingEnabled(false);
	}
}
