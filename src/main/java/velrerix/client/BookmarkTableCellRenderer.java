/*
 * Draws every bookmark cell as one reused, centred black label, with the same look whether or not
 * the row is selected or focused.
 */
package velrerix.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class BookmarkTableCellRenderer
        extends JLabel
        implements TableCellRenderer {
	
	static Color black = new Color(0);
	static Color white = new Color(16777215);
	static Color grey  = new Color(15658717);
	
	
	public Component getTableCellRendererComponent (
	JTable table, 
	Object value, 
	boolean isSelected, 
	boolean hasFocus, 
	int row,
	int column) {
	    
	    setHorizontalAlignment (CENTER);
	    setForeground(black);
	    // The value must be non-null, because toString is called on it directly.
	    setText(value.toString());
	    
	    
	    return (this);
        }
        
        public void paint(Graphics g){
            setBackground(grey);
            // Clears the whole cell area before the label paints its text over it.
            g.clearRect(0,0,getWidth(),getHeight());
            super.paint(g);
        }
}
