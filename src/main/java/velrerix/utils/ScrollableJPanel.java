/*
 * Panel that tells an enclosing scroll pane how large its viewport should be and how far each
 * scroll step moves, based on the preferred size of sample components. The viewport size is
 * computed once from one sample times rows and columns. Unit scrolling follows a sample stored
 * separately, and a block scroll moves one visible page. Width follows the viewport while height
 * scrolls.
 */
package velrerix.utils;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class ScrollableJPanel extends JPanel implements Scrollable {

	public static final int DEFAULT_UNIT_INCREMENT = 12;
	
	JComponent sampleComponent;

	/**
	 * These stay 0 until setScrollableViewportSizeBySampleComponent runs with a non-null sample,
	 * so until then the preferred viewport is 0 by 0.
	 */
	int psvWidth, psvHeight; 
	
	public void setSampleComponent(JComponent sample){
		this.sampleComponent = sample;
	}
	
	/**
	 * The size is taken once and the sample is not kept, so later changes to its preferred size
	 * are not picked up. Example: a 100x20 sample with 5 rows and 3 columns gives 300x100.
	 */
	public void setScrollableViewportSizeBySampleComponent(JComponent sample, int rows, int columns){
		if(sample != null){
			psvHeight = sample.getPreferredSize().height * rows;
			psvWidth = sample.getPreferredSize().width * columns;
		}
	}
	
	public Dimension getPreferredScrollableViewportSize() {
		return new Dimension(psvWidth, psvHeight);
	}
	
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Without a sample, each unit scroll moves 12 pixels in either direction.
		if(sampleComponent != null){
			switch(orientation){
			case SwingConstants.HORIZONTAL:
				return sampleComponent.getPreferredSize().width;
			case SwingConstants.VERTICAL:
				return sampleComponent.getPreferredSize().height;
			default:
				return 0;
			}
		} else
			return DEFAULT_UNIT_INCREMENT;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		switch(orientation){
		// scroll horizontal
		case SwingConstants.HORIZONTAL:
			return visibleRect.width;
		// scroll vertical
		case SwingConstants.VERTICAL:
			return visibleRect.height;
		default:
			return 0; 
		}
	}
	/**
	 * Returning true lays the panel out to the viewport width, so it never scrolls sideways;
	 * returning false for height lets it scroll vertically.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	
}
