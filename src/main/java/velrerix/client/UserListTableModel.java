/*
 * Table model whose column classes come from an array set by setColumnClass. When no array is set
 * or the index is out of range, it falls back to the default model's class.
 */
package velrerix.client;

import javax.swing.table.DefaultTableModel;

public class UserListTableModel extends DefaultTableModel {
	private Class[] classes;
	
	public void setColumnClass(Class[] classes) {
		this.classes=classes;
	}

	public Class getColumnClass(int index) {
		try {
			return classes[index];
		} catch(Exception e) { return super.getColumnClass(index); }
	}
}
