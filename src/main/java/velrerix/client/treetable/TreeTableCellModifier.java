package velrerix.client.treetable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * A JTree that is used in TreeTable as renderer and editor of the tree column.
 * By telling the table model to auditor the changes in this tree, you can get both
 * expansion and collapse as well as new leaves that users create by selecting a leaf.
 */
public class TreeTableCellModifier extends JTree implements TableCellRenderer {
	protected int visibleRow;
    protected int visibleColumn;
    public JTable table;

    private Color selectionBG;
    private Color selectionFG;
    private boolean[] columnTipAvailables;

	/**
	 * One JTree is drawn in every row of the tree column, each time shifted to show only that row.
	 * It uses single selection, a hidden root, and root handles so that top-level nodes can be
	 * expanded.
	 */
	public TreeTableCellModifier( JTable table, TreeTableModel ttm ) {
		super( ttm.treeModel );
		this.table = table;
        // table must be assigned first, because the flag array is sized from its column count.
        prepareColumnToolTipBooleanVariable();
        DefaultTreeSelectionModel treeSM = new DefaultTreeSelectionModel();
        treeSM.setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        setSelectionModel( treeSM );
		setRootVisible( false );
        setShowsRootHandles( true );
	}
//----------------------------------------------------------------------
	private void prepareColumnToolTipBooleanVariable() {
	    // There is one flag per column, all false, so no column shows tooltips until
	    // setToolTipEnabled turns it on. Columns added later get no flag.
	    columnTipAvailables = new boolean[ table.getColumnCount() ];    
	}
//----------------------------------------------------------------------
    public void setToolTipEnabled( int column, boolean on ) {
        // Columns outside the flag array are ignored.
        if( columnTipAvailables != null && column >= 0 && column < columnTipAvailables.length )
            columnTipAvailables[ column ] = on;    
    }
//----------------------------------------------------------------------
	private void setToolTipTextFromValue( JComponent target, Object value, int column ) {
	    // Not all of the columns will contain comments. That's the purpose of this procedure.
	    // But tool tip text may be based on user's contents.
	    if( columnTipAvailables != null && columnTipAvailables[ column ] )
            setToolTipText( value.toString() );
	}
//----------------------------------------------------------------------
	private String getToolTipTextFromCell( int row, int column ) {
        return null;
	}
//----------------------------------------------------------------------
    public String getToolTipText( MouseEvent event ) {
        Object toolTipObject = getPathForRow(visibleRow).getLastPathComponent();
        if(toolTipObject != null)
            return toolTipObject.toString();
        return "DEBUG: No tooltip";
    }
//----------------------------------------------------------------------
	public void setBounds(int x, int y, int w, int h) {
		// The height is forced to one row whatever the table asks, so each cell shows a single
		// strip.
		super.setBounds(x, y, w, getRowHeight() );
    }
//----------------------------------------------------------------------
	/**
	 * paint method comment.
     * This method is here to make sure that we see only the picture of
     * selected part of tree's visible surface.
 	 * @see		javax.swing.JTree#paint
     */
	public void paint(Graphics g) {
		// Shifts the tree up so the rendered row lands at the top of the cell, e.g. row 3 with
		// 20-pixel rows draws from y = -60.
		g.translate(0, -visibleRow * getRowHeight() );
		super.paint(g);
	}
//----------------------------------------------------------------------
    /**
     * Gets the renderer component.
     * @return 	Component  for the renderer
     * @see		javax.swing.table.TableCellRenderer
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
        // Kept for paint, which uses this row to pick the strip to show.
        visibleRow = row;
        visibleColumn = column;
        // Now set the tool tip - by the way.
        setToolTipTextFromValue( this, value, column );	
        return this;
    }
//----------------------------------------------------------------------
    public class CellEditor extends AbstractCellEditor implements TableCellEditor {
        public Component getTableCellEditorComponent(JTable table, Object value,
           boolean isSelected, int row, int column) {
           visibleRow = row;
           visibleColumn = column;
           // Now set the tool tip - by the way.
           setToolTipTextFromValue( TreeTableCellModifier.this, value, column );	
           return TreeTableCellModifier.this;
        }
		/**
		 * Mouse events go to the tree with x made relative to the tree column cell, so clicks on
		 * handles expand or collapse nodes. Returning false keeps the table from ever entering
		 * edit mode.
		 */
		public boolean isCellEditable(EventObject e) {
			if(e instanceof MouseEvent) {
				MouseEvent me = (MouseEvent) e;
				// Forward the mouse event to the tree, with the x coordinate
				// made relative to the cell of the tree column.
				MouseEvent newME = new MouseEvent(TreeTableCellModifier.this, me.getID(),
						me.getWhen(), me.getModifiers(),
						me.getX() - table.getCellRect(
							visibleRow, visibleColumn, true).x, me.getY(),
						 me.getClickCount(), me.isPopupTrigger());
				dispatchEvent(newME);
			}
			return false;
		}
        // This cannot get any value.
		public boolean shouldSelectCell(EventObject anEvent) { return false; }
		/**
		 * Nothing is ever edited, so there is no value to return.
		 */
		public Object getCellEditorValue() { return null; }
	}
}
