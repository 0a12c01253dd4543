/*
 * Table model that shows a BookmarkInterface as one string column, passing the row count and cell
 * values straight through to it.
 */
package velrerix.client;

import javax.swing.table.AbstractTableModel;

import velrerix.utils.EncodingUtil;

class BookmarkTableModel extends AbstractTableModel {
    BookmarkInterface bookmarks;
    
    BookmarkTableModel(BookmarkInterface b){
        bookmarks = b;
    }
    
    public int getColumnCount(){
        return(1);
    }
    
    public int getRowCount(){
        return(bookmarks.getRowCount());
    }
    
    
    public Object getValueAt(int row, int col) {
         return bookmarks.getValueAt(row,col);
    }
    
    public Class getColumnClass(int col) {
        return String.class;
    }
    
    public String getColumnName(int col) {
        
        // Column 0 gets the localised "name" header. Any other index returns a text naming the bad
        // column.
        if (col == 0)
            return EncodingUtil.convert(Main.rsrcb,"name");
        else
            return "error: col = " + col;
        
    }

}
