package velrerix.client.treetable;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

/**
 * A JTree that is used in TreeTable.
 * By telling the table model to auditor the changes in this tree, you can get both
 * expansion and collapse as well as new leaves that users create by selecting a leaf.
 */
final public class TreeTableCellRenderer extends JTree implements TableCellRenderer {
    /**
     * Only the (table, model) constructor sets table and the tooltip flags. With the other
     * constructors both stay null, and tooltips are never set.
     */
    int visibleRow;
    int visibleColumn;
    private boolean[] columnTipAvailables;
    JTable table;
    
    public TreeTableCellRenderer(){
    	super();
    }
/**
 * Creates a TreeTableCellRenderer for a table.
 * @param table JTable  
 */
	public TreeTableCellRenderer( JTable table, TreeTableModel ttm ) {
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
/**
 * Creates a renderer with the given values as children of the root.
 * @param value Object[]  
 */
	public TreeTableCellRenderer( Object[] value ) {
	    super( value );
    }
/**
 * Creates a renderer with the given values as children of the root.
 * @param value Vector  
 */
	public TreeTableCellRenderer( Vector value ) {
		super( value );
    }
/**
 * Creates a renderer with the given values as children of the root.
 * @param value Hashtable  
 */
	public TreeTableCellRenderer( Hashtable value ) {
		super( value );
    }
/**
 * Creates a renderer with root.
 * @param root TreeNode  
 */
	public TreeTableCellRenderer( TreeNode root ) {
		super( root );
    }
/**
 * Creates a renderer with root.
 * @param root TreeNode  
 * @param	asksAllowsChildren If this is true, only nodes which allow children are allowed.
 */
	public TreeTableCellRenderer( TreeNode root, boolean asksAllowsChildren ) {
		super( root, asksAllowsChildren );
    }
/**
 * Creates a renderer with model.
 * @param	newModel  
 */
	public TreeTableCellRenderer( TreeModel newModel ) {
		super( newModel );
    }
//----------------------------------------------------------------------
    /**
     * Gets the renderer component.
     * @return 	Component  for the renderer
     * @see		javax.swing.table.TableCellRenderer
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
        // Kept for paint, which shifts the tree by this row to show only its strip.
        visibleRow = row;
        visibleColumn = column;
        // Now set the tool tip - by the way.
        setToolTipTextFromValue( this, value, column );	
        return this;
    }
//----------------------------------------------------------------------
	private void prepareColumnToolTipBooleanVariable() {
	    // There is one flag per column, all false until setToolTipEnabled turns a column on.
	    columnTipAvailables = new boolean[ table.getColumnCount() ];    
	}
//----------------------------------------------------------------------
    public void setToolTipEnabled( int column, boolean on ) {
        if( columnTipAvailables != null && column >= 0 && column < columnTipAvailables.length )
            columnTipAvailables[ column ] = on;    
    }
//----------------------------------------------------------------------
	private void setToolTipTextFromValue( JComponent target, Object value, int column ) {
	    // Not all of the columns will contain comments. That's the purpose of this procedure.
	    // But tool tip text may be based on user's contents.
	    if( columnTipAvailables != null && columnTipAvailables[ column ] ) {
            // Reached only when flags exist and this column's flag is on. The null check covers
            // renderers built without a table.
            setToolTipText( value.toString() );
            System.out.println( "[TreeTableCellModifier] The tool tip text has been set. ");
        }
	}
//----------------------------------------------------------------------
	public void setBounds(int x, int y, int w, int h) {
		// The height is forced to one row so the cell shows a single strip.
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
		// For example, row 2 with 18-pixel rows draws the tree from y = -36, which puts row 2 at
		// the top of the cell.
		g.translate(0, -visibleRow * getRowHeight() );
		super.paint(g);
    }
}
