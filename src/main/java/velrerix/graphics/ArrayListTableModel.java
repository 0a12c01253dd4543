package velrerix.graphics;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * This class is a {@link javax.swing.table.TableModel} implementation that uses
 * {@link java.util.ArrayList} as a storage container for the table's data.
 * The underlying ArrayList is a collection of columns, each of which represents
 * an individual column in the table. Synchronization is used throughout
 * this class for thread safety.
 */

public class ArrayListTableModel extends AbstractTableModel {
    /**
     * One ArrayList per column. columnClasses and columnNames are parallel lists kept at the same
     * indexes.
     */
    ArrayList columns;
    ArrayList columnClasses;
    ArrayList columnNames;
    int columnCount;
    /**
     * rowCount is stored separately and is never recomputed from the column lists.
     */
    int rowCount;

    /**
     * Create a default ArrayListTableModel in which there are no columns or
     * rows.
     */
    public ArrayListTableModel() {
        columns = new ArrayList();
        columnClasses = new ArrayList();
        columnNames = new ArrayList();
    }

    /**
     * Add an unnamed column of class Object.
     * 
     * @param rowData
     *            the row values for the new column.
     */
    public void addColumn(ArrayList rowData) {
        addColumn(Object.class, "", rowData);
    }

    /**
     * Add a row to the Table Model. Each item in the columnData will be stored in
     * a column, and the data will be added to the end of the column.
     * 
     * @param columnData
     *            The Data to store as a row across the columns.
     */

    public void addRow(ArrayList columnData) {

        boolean wasRowAdded = false;
        int sourceSize = columnData.size();
        ArrayList list = null;
        // Only the first min(values, columns) columns get a value; the other columns are padded with
        // "" so that every column keeps rowCount entries. For example, with 3 columns and a 2-value
        // row, column 3 gets "" and extra values are dropped.
        synchronized (columns) {
            int targetSize = columns.size();
            for (int i = 0; i < sourceSize && i < targetSize; i++) {
                list = (ArrayList) columns.get(i);

                list.add(columnData.get(i));
                // rowCount follows the size of the last column written.
                rowCount = list.size();
                wasRowAdded = true;
            }
            if (wasRowAdded) padColumns(rowCount);
        }

        // Nothing is fired when no column received a value, such as an empty row or a table with
        // no columns.
        if (wasRowAdded) fireTableRowsInserted(rowCount - 1, rowCount - 1);
    }

    public void addColumn(String columnName, ArrayList rowData) {
        addColumn(Object.class, columnName, rowData);
    }

    /**
     * Add a column and rows for this column. This method synchronously sets the
     * column class, the column name and the column's row value.
     * 
     * @param columnClass
     *            the column class.
     * @param columnName
     *            the column name.
     * @param rowData
     *            the row values for the given column.
     */
    public void addColumn(Class columnClass, String columnName, ArrayList rowData) {
        // The three lists are locked one at a time, so another thread can briefly see them at
        // different lengths.
        synchronized (columnClasses) {
            columnClasses.add(columnClass);
        }

        synchronized (columnNames) {
            columnNames.add(columnName);
        }

        synchronized (columns) {
            // The row count becomes the longer of the table and the new column, and the shorter
            // ones are padded with "", so the first column sets it and a shorter one hides no rows.
            if (columns.isEmpty() || rowData.size() > rowCount) setRowCount(rowData.size());
            columns.add(rowData);
            padColumns(rowCount);
        }
        fireTableStructureChanged();
    }

    /**
     * Remove the specified column from the table. If
     * <code>index</code> is negative, or if it is not a proper index,
     * then this method does nothing.
     * 
     * @param index
     *            the specified index to remove from the table model.
     */
    public void removeColumn(int index) {
        if (isInColumnSize(index)) {
            synchronized (columns) {
                columns.remove(index);
            }

            synchronized (columnClasses) {
                columnClasses.remove(index);
            }

            synchronized (columnNames) {
                columnNames.remove(index);
            }

            fireTableStructureChanged();
        }
    }

    /**
     * Remove all values in the same row index.
     * 
     * @param index
     *            The value index to remove.
     */

    public void removeRow(int index) {
        if (index < 0 || index >= getRowCount()) return;
        boolean removed = false;
        ArrayList rows = null;
        synchronized (columns) {
            int columnSize = columns.size();
            for (int col = 0; col < columnSize; col++) {
                rows = (ArrayList) columns.get(col);
                rows.remove(index);
                removed = true;
            }
        }

        if (removed) {
            // Decremented once per row removed, not once per column.
            rowCount--;
            fireTableRowsDeleted(index, index);
        }
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int newCount) {
        rowCount = newCount;
    }

    public int getColumnCount() {
        synchronized (columns) {
            return columns.size();
        }
    }

    public Class getColumnClass(int index) {
        if (isInColumnSize(index)) {
            synchronized (columnClasses) {
                return (Class) columnClasses.get(index);
            }

        }
        // An out-of-range index gives null here, not Object.class.
        return null;
    }

    public void setColumnClass(Class c, int index) {
        if (isInColumnSize(index)) {
            synchronized (columnClasses) {
                columnClasses.set(index, c);
            }

        }
    }

    public String getColumnName(int index) {
        if (isInColumnSize(index)) {
            synchronized (columnNames) {
                return (String) columnNames.get(index);
            }

        }
        return "";
    }

    public void setColumnName(String name, int index) {
        if (isInColumnSize(index)) {
            synchronized (columnNames) {
                columnNames.set(index, name);
            }

        }
    }

    /**
     * Pads every column with "" up to count entries. The caller holds the columns lock.
     * 
     * @param count
     *            the number of entries each column gets at least.
     */
    void padColumns(int count) {
        for (int col = 0; col < columns.size(); col++) {
            ArrayList rows = (ArrayList) columns.get(col);
            while (rows.size() < count) rows.add("");
        }
    }

    boolean isInColumnSize(int index) {
        if (index < 0 || index >= getColumnCount()) return false;
        return true;
    }

    public Object getValueAt(int row, int column) {
        synchronized (columns) {
            // Rows at or beyond rowCount return null even if a column is longer.
            if (row < 0 || row >= getRowCount() || column < 0 || column >= getColumnCount()) return null;
            ArrayList rows = (ArrayList) columns.get(column);
            return rows.get(row);
        }
    }

    public void addValueAt(Object element, int rowIndex, int columnIndex) {
        // Grows the table as needed: missing columns are added unnamed, of class Object, and every
        // column is padded with "" until rowIndex is below rowCount.
        if (columnIndex < 0 || rowIndex < 0) return;

        boolean columnAdded = false;
        boolean rowAdded = false;
        synchronized (columns) {
            while (columnIndex >= getColumnCount()) {
                synchronized (columnClasses) {
                    columnClasses.add(Object.class);
                }
                synchronized (columnNames) {
                    columnNames.add("");
                }
                columns.add(new ArrayList());
                columnAdded = true;
            }

            ArrayList rows = (ArrayList) columns.get(columnIndex);

            // For example, with rowCount 2 and rowIndex 4, rowCount becomes 5 and each column gets
            // "" entries up to 5.
            while (rowIndex >= getRowCount()) {
                rowCount++;
                rowAdded = true;
            }
            padColumns(rowCount);

            rows.set(rowIndex, element);
        }

        if (rowAdded) fireTableDataChanged();
        if (columnAdded) fireTableStructureChanged();
    }

}
