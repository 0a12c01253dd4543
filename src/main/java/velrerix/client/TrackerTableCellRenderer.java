package velrerix.client;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the tracker's server list: numbers centred, text left, the full text as tool tip,
 * because descriptions are often cut off by the column width.
 */
class TrackerTableCellRenderer extends DefaultTableCellRenderer {

	/**
	 * One renderer serves the name, users and description columns.
	 */
	public TrackerTableCellRenderer() {
	}

	/**
	 * The cell in the table's font and selection colours, aligned by its kind.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setFont(table.getFont());
		setHorizontalAlignment(value instanceof Number ? SwingConstants.CENTER : SwingConstants.LEFT);
		setToolTipText(value == null ? null : value.toString());
		return this;
	}
}
