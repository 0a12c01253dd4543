/*
 * Presents a tree as a table. Nodes live in a DefaultTreeModel under a root that is never shown,
 * while the row count and row-to-node mapping come from the tree table's ttcm, so a row maps only
 * to nodes that ttcm currently lists. A column whose class is TreeTableCellModifier yields the
 * row's node itself and is the only editable column. Other columns read and write per-column
 * values stored on CompoundDataNode rows.
 */
package velrerix.client.treetable;

import java.util.Enumeration;

import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class TreeTableModel extends AbstractTableModel
{

	/**
	 * Parent of every top-level node; clearAllNodes empties it but the root itself is kept for the
	 * model's lifetime.
	 */
	protected DefaultMutableTreeNode hiddenRoot;
	protected DefaultTreeModel treeModel;
	private Class[] columnClass;
	private TreeTable treeTable;

	/**
	 * Scratch result for countChildren, shared across calls, so it is only read and written under
	 * the lock on this.
	 */
	private DefaultMutableTreeNode resultDMT;

	// the root is never shown; top-level nodes are added as its children.

	public TreeTableModel(TreeTable treetable, Class[] classes)
	{

		hiddenRoot = new DefaultMutableTreeNode("root");
		treeModel = new DefaultTreeModel(hiddenRoot);
		// The root and tree model are built before the null check, so a failed construction still
		// allocates them.
		if (treetable == null || classes == null)
			throw new NullPointerException();

		this.treeTable = treetable;
		columnClass = classes;

	}

	public int getRowCount()
	{
		// Row count follows ttcm rather than the tree, so collapsed children add no rows.
		return treeTable.ttcm.getRowCount();
	}

	public int getColumnCount()
	{
		return columnClass.length;
	}

	public boolean isCellEditable(int row, int column)
	{
		// Only the TreeTableCellModifier column accepts edits; setValueAt uses it to insert child
		// nodes.
		if (getColumnClass(column) == TreeTableCellModifier.class) return true;
		return false;
	}

	public Class getColumnClass(int column)
	{
		try
		{
			// An index past the array falls to the catch, so an out-of-range column reports Object
			// rather than throwing.
			return columnClass[column];
		} catch (Exception ignored)
		{
			return Object.class;
		}
	}
	
	
	public void setColumnClass(Class[] classes)
	{
		this.columnClass = classes;
	}

	public Object getValueAt(int row, int column)
	{
		try
		{
			if (getColumnClass(column) == TreeTableCellModifier.class)
			{
				return getNodeForRow(row);
			}
			else
			{
				MutableTreeNode mtn = getNodeForRow(row);
				if (mtn == null) return null;
				// Plain tree nodes have no per-column data, so every column except the modifier
				// column shows null for them.
				if (mtn instanceof CompoundDataNode) return ((CompoundDataNode) mtn)
						.getAccompaniedObject(column);
				return null;
			}
		} catch (Exception ignored)
		{
			return null;
		}
	}

	public DefaultMutableTreeNode getNodeForRow(int row)
	{
		try
		{
			// A row with no path throws inside this expression and is caught, so callers get null
			// instead of an exception.
			return (DefaultMutableTreeNode) treeTable.ttcm.getPathForRow(row)
					.getLastPathComponent();
		} catch (Exception ignored)
		{
			return null;
		}
	}
	
	// finds the node for a row by counting all nodes depth-first, expanded or not.
	public DefaultMutableTreeNode getNodeForModelRow(int row)
	{
		Enumeration children = hiddenRoot.children();
		synchronized (this)
		{
			resultDMT = null;
			// Nodes are counted after their descendants, so row numbers start at 1 in post-order.
			// With top-level A holding child A1, row 2 hits zero at A. Row 0 or a row past the
			// last node leaves resultDMT null.
			countChildren(children,row);	
			return resultDMT;
		}
		
		
	}

	private int countChildren (Enumeration children, int count)
	{
		DefaultMutableTreeNode child;
		Enumeration nextChildren;
		while (children.hasMoreElements() && count>0)
		{
			child = (DefaultMutableTreeNode) children.nextElement();
			nextChildren = child.children();
			// Descendants are consumed first, so a parent is counted only after its whole subtree.
			count = countChildren(nextChildren,count);
			if (--count == 0)
			{
				resultDMT = child;
			}
			else if (count < 0)
			{
				System.out.println("[TreeTableModel] Error in count children process!!");
			}
		}
		return count;
	}


	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		try
		{
			if (getColumnClass(columnIndex) == TreeTableCellModifier.class)
			{
				// Values of other types are silently ignored in the modifier column.
				if (aValue instanceof DefaultMutableTreeNode)
				{
					DefaultMutableTreeNode anode = getNodeForRow(rowIndex);
					if (anode != null)
					{
						// add it under this guy
						treeModel.insertNodeInto((MutableTreeNode) aValue, anode, anode
								.getChildCount());
					}
					else
					{
						// add it to root
						treeModel.insertNodeInto((MutableTreeNode) aValue, hiddenRoot,
								hiddenRoot.getChildCount());
					}
					// Scrolls to the new node so its parent path is expanded and it takes up a
					// visible row.
					treeTable.ttcm.scrollPathToVisible(new TreePath(((DefaultMutableTreeNode) aValue).getPath()));
					// The whole table is refreshed because an insert can shift every row below it.
					fireTableDataChanged();
				}
			}
			else
			{
				MutableTreeNode mtn = getNodeForRow(rowIndex);
				if (mtn == null) return;
				if (mtn instanceof CompoundDataNode)
				{
					((CompoundDataNode) mtn).setAccompaniedObject(aValue, columnIndex);
					fireTableDataChanged();
				}
			}
		} catch (ArrayIndexOutOfBoundsException e)
		{
			// ignored
		}
	}

	public void clearAllNodes()
	{
		hiddenRoot.removeAllChildren();
		// Reload notifies tree listeners; the table event that follows is what makes the table
		// redraw with zero rows.
		treeModel.reload();
		fireTableDataChanged();
	}
}
