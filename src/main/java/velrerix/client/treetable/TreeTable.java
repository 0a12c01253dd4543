package velrerix.client.treetable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A class that provides a treetable. Made as simple as possible.
 * @see		TreeTableModel
 * @see		TreeTableCellModifier
 */
public class TreeTable extends JTable {
    private TreeTableModel ttm;
    protected TreeTableCellModifier ttcm;
/**
 * Creates a tree table with the given column classes.
 * @param   columnClasses     The column classes.
 */
public TreeTable( Class[] columnClasses) {
    // No nulls allowed
    if (columnClasses == null) {
        throw new NullPointerException();
    }
    // The model must be installed before the cell modifier is built, because its constructor sizes
    // the tooltip flags from getColumnCount().
    ttm = new TreeTableModel(this, columnClasses);
    setModel(ttm);

//  Create the tree. It will be used as a renderer and editor. 
    ttcm = new TreeTableCellModifier(this, ttm);
//  Allow the representative node to span all columns
    setShowGrid(false);
    // With no spacing, the tree strips drawn in neighbouring rows join up without gaps.
    setIntercellSpacing(new Dimension(0, 0));
//  Synchronize the tree row heights with the table row heights
    int rowHeight = getFontMetrics(getFont()).getHeight() + 4;
    // Table and tree must share one row height, because the tree is cut into row strips by
    // shifting it up by visibleRow times this height. For example, a 15-pixel font gives 19-pixel
    // rows.
    setRowHeight(rowHeight);
    ttcm.setRowHeight(rowHeight);
//  Install the tree editor renderer and editor
    setDefaultRenderer(TreeTableCellModifier.class, ttcm);
    setDefaultRenderer(String.class, new ToolTipAwareTableCellRenderer());
    setDefaultEditor(TreeTableCellModifier.class, ttcm.new CellEditor());
//  Make the tree and table model synchronized when the tree node is expanded
    ttcm.addTreeExpansionListener(new TreeExpansionListener() {
        public void treeExpanded(TreeExpansionEvent event) {
            // Expanding or collapsing changes how many tree rows are visible, so the table must
            // re-read its rows.
            ttm.fireTableDataChanged();
        }
        public void treeCollapsed(TreeExpansionEvent event) {
            ttm.fireTableDataChanged();
        }
    });
//  Disable cell selection, so that no selection rectangle appears when the user
//  clicks into the table.
	setCellSelectionEnabled(false);
}
/**
 * Adds tree will expand listener to this treetable.
 * @param	listener	A tree will expand listener.
 * @see		javax.swing.event.TreeWillExpandListener
 */
public void addTreeWillExpandListener( TreeWillExpandListener listener ) {
    ttcm.addTreeWillExpandListener( listener );
}
/**
 * Adds tree expansion listener to this treetable.
 * @param	listener	A tree expansion listener.
 * @see		javax.swing.event.TreeExpansionListener
 */
public void addTreeExpansionListener( TreeExpansionListener listener ) {
    ttcm.addTreeExpansionListener( listener );
}
/**
 * Adds tree selection listener to this treetable.
 * @param	listener	A tree selection listener.
 * @see		javax.swing.event.TreeSelectionListener
 */
public void addTreeSelectionListener( TreeSelectionListener listener ) {
    ttcm.addTreeSelectionListener( listener );
}
/**
 * Prepares the renderer for the given cell; cells are never rendered as focused.
 * @return	Component			The component for the given cell.
 * @param	renderer			The renderer for the given cell.
 * @param	row					Row.
 * @param	column				Column.
 * @see		javax.swing.JTable#prepareRenderer
 */
public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
    // Focus is always passed as false, so no cell is drawn as focused.
    Object value = getValueAt(row, column);
    boolean isSelected = isCellSelected(row,column);
    return renderer.getTableCellRendererComponent(this, value, isSelected, false,
                                                  row, column);
}
/**
 * Returns the internal root node.
 * @return	TreeNode		The internal root node.
 */
public TreeNode getRoot() {
    // This root is not shown, because the tree is set with setRootVisible(false).
    return ttm.hiddenRoot;
}
/**
 * Returns the row count of the tree.
 * @return  int
 */
public int getTreeRowCount() {
    return ttcm.getRowCount();
}
/**
 * Returns visible row count.
 * @return  int
 */
public int getTreeVisibleRowCount() {
    return ttcm.getVisibleRowCount();
}
/**
 * Removes a given node from this tree.
 * @param   leaf  The node to be removed.
 */
public void removeNode(MutableTreeNode leaf) {
    // The node must have a parent in this model; DefaultTreeModel rejects a node without one.
    ttm.treeModel.removeNodeFromParent(leaf);
}
/**
 * Removes all nodes from the model. It is safe to say that TreeTable is reset
 * to initial state.
 */
public void clearAllNodes() {
	ttm.clearAllNodes();
}
/**
 * Returns whether the node at the given path has ever been expanded.
 * @param   path  The path to be examined.
 */
public boolean hasBeenExpanded( TreePath path ) {
    return ttcm.hasBeenExpanded( path );
}
/**
 *	This will reload the tree.
 */
public void reloadTree() {
	// The tree model is reloaded first, so that the table reads the new structure when told its
	// data changed.
	ttm.treeModel.reload();
	ttm.fireTableDataChanged();
}
/**
 * This reloads the partial tree starting from a given node.
 * @param   node  The model changes emanating from this point will be updated.
 */
public void reloadTree( TreeNode node ) {
	ttm.treeModel.reload( node );
	ttm.fireTableDataChanged();
}
/**
 * Returns the tree that all the changes are made to.
 * @return  JTree
 */
public JTree getTree() {
	return ttcm;
}
/**
 * Set header values for this table. Values beyond the number of columns are ignored.
 */
public void setHeaderValues( Object[] values ) {
    TableColumnModel tcm = getColumnModel();
	TableColumn tc = null;
	try {
		// Any exception ends the loop quietly, including when there are more values than columns.
		// Headers set before that point stay set.
		for( int v = 0; v < values.length; v++) {
			tc = tcm.getColumn( v );
			tc.setHeaderValue( values[ v ]);
		}
	} catch ( Exception e ) {}
}
/**
 * Sets the preferred width of a column by letter count n.
 */
public void setPreferredHeaderWidthByLetterCount( int index, int letters ) {
	TableColumn tc = getColumnModel().getColumn( index );
	// The width is the widest glyph times the letter count, e.g. 12 px × 10 letters = 120 px, so
	// any text of that length fits.
	tc.setPreferredWidth( getFontMetrics( getFont() ).getMaxAdvance() * letters );
}
/**
 * Sets the preferred width of a column.
 */
public void setPreferredHeaderWidth( int index, int width ) {
	getColumnModel().getColumn( index ).setPreferredWidth( width );
}
/**
 * Sets the width of a column.
 */
public void setHeaderWidth( int column, int width ) {
	getColumnModel().getColumn( column ).setWidth( width );
}
/**
 * Returns the width of the given column.
 */
public int getHeaderWidth( int index ) {
	return getColumnModel().getColumn( index ).getWidth();
}
/**
 * Returns the preferred width of the given column.
 */
public int getPreferredHeaderWidth( int index ) {
	return getColumnModel().getColumn( index ).getPreferredWidth();
}
/**
 * Returns the minimum width of the given column.
 */
public int getMinimumHeaderWidth( int index ) {
	return getColumnModel().getColumn( index ).getMinWidth();
}
/**
 * Sets if a table column can be resized by dragging.
 */
public void setTableColumnResizable( int index, boolean state ) {
	getColumnModel().getColumn( index ).setResizable( state );
}
/**
 * Sets the font to the table and its peer view.
 */
public void setFont(Font newFont) {
    // This can run from the JTable constructor before ttcm is assigned, hence the null check.
    super.setFont( newFont );
    // Propagate the font.
    if(ttcm != null)
        ttcm.setFont( newFont );
}
/**
 * Returns the cell modifier, the tree that renders and edits the tree column.
 * @return TreeTableCellModifier
 */
public TreeTableCellModifier getCellModifier() {
	return ttcm;
}
//----------------------------------------------------------------------

    /**
     * This class plugs your tool tip in to the TreeTable.
     */
	private class ToolTipAwareTableCellRenderer extends DefaultTableCellRenderer {
		/**
		 * The component returned is shared by all cells, so its tooltip is set again from the text
		 * of each non-null value.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if(value != null && c instanceof JComponent)
				((JComponent) c).setToolTipText(value.toString());
			return c;
		}
    }
}
