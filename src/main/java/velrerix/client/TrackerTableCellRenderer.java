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

	public TrackerTableCellRenderer() {
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setFont(table.getFont());
		setHorizontalAlignment(value instanceof Number ? SwingConstants.CENTER : SwingConstants.LEFT);
		setToolTipText(value == null ? null : value.toString());
		return this;
	}
}
