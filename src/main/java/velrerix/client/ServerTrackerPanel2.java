/*
 * Edits a table of tracker entries, each with an enabled flag, host, password, last uplink time
 * and uplink status, and saves them into Properties. The rows live in trackerItems, a List of
 * Object[] indexed by the INDEX_ constants, which TrackerTableModel reads and writes in place and
 * reports to the JTable. The add and remove paths go through that model and then notify
 * ChangeListeners through fireChangeEvent. setup must run before anything else, since it builds
 * the list, status texts, column names and components. getActiveTrackerInfos gathers checked rows
 * and records their row numbers, so that setLastUplinkTime and setUplinkStatus can later write
 * results back to the right rows.
 */
package velrerix.client;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import velrerix.hotline.ServerUplinkEvent;
import velrerix.utils.EncodingUtil;
import velrerix.utils.Properties;

/**
 * Handles clicks from the add and remove buttons; the apply button gets no listener here and is
 * handed out through getApplyChangeButton.
 */
public class ServerTrackerPanel2 extends AbstractOptionPanel implements ActionListener {
	
	private JButton removeButton;
	private JButton addButton;
	private JTable trackersTable;
	
	private TrackerTableModel tModel;
	/**
	 * While true, addTrackerItem, removeTrackerFromIndex, removeSelectedRows and
	 * loadOrCreateTrackerList return without touching the list.
	 */
	private boolean isListObjectLock;
	/**
	 * Each element is an Object[] of COLUMN_CLASSES.length slots; removeSelectedRows briefly
	 * leaves null elements here before compacting. The list is a synchronizedList, so iteration
	 * over it must hold its lock.
	 */
	private List trackerItems;
	
	/**
	 * Each index serves both as a slot in a row array and as a table column, so it must match the
	 * position of the matching class in COLUMN_CLASSES.
	 */
	private static final int INDEX_CHECKBOX = 0;
	private static final int INDEX_TRACKER_ADDRESS = 1;
	private static final int INDEX_TRACKER_PASSWORD = 2;
	private static final int INDEX_TRACKER_LAST_UPLINK_TIME = 3;
	private static final int INDEX_TRACKER_UPLINK_STATUS = 4;
	
	/**
	 * The column number is appended, so column 2's width is stored under
	 * "ServerTrackerTableColumnWidth_2".
	 */
	private static final String KEY_TABLE_COLUMN_WIDTH_PREFIX = "ServerTrackerTableColumnWidth_";
	
	class DateTextCellRenderer extends DefaultTableCellRenderer {
		
		private DateFormat dateFormat = DateFormat.getDateTimeInstance(
								DateFormat.SHORT, DateFormat.MEDIUM);
		
		public DateTextCellRenderer() {
			super();
		}
		
		/**
		 * Null and non-Date values show as blank text, so a row with no uplink yet (slot 3 left
		 * null by addTrackerItem) renders empty.
		 */
		protected void setValue(Object value) {
			if(value != null) {
				if(value instanceof Date) {
					setText(dateFormat.format(value));
				} else {
					setText("");
				}
			} else {
				setText("");
			}
		}
	}
	
	/**
	 * The length sets the row array size, the column count and the number of column-name keys.
	 * JTable picks renderers and editors by these classes, which is how the password and date
	 * columns get the ones registered in setupComponents.
	 */
	protected final static Class[] COLUMN_CLASSES = new Class[] {
						Boolean.class,
						JTextField.class,
						JPasswordField.class,
						Date.class,
						String.class,
					};
	
	/**
	 * Static, so every panel instance shares one array and each setup call overwrites it.
	 */
	private static String[] columnNames;

	public static final String KEY_TRACKER_LIST_ITEMS = "TrackerListItems";

	private JTextField hostNameInputField;

	private JPasswordField pInputField;

	private EventListenerList eventListenerList = new EventListenerList();

	private JButton applyChangeButton;

	private String[] uplinkStatusTexts;

	/**
	 * Filled by getActiveTrackerInfos; slot k holds the model row of the k-th checked tracker. It
	 * stays null until that method first runs.
	 */
	private int[] activeTrackerDataIndices;
	
	/**
	 * Creates the panel.
	 */
	public void setup(Properties props) {
		// The list must exist and the texts be loaded before setupComponents builds the table
		// model, which reads them as soon as the JTable queries it.
		loadOrCreateTrackerList(props);
		uplinkStatusTexts = loadUplinkStatusTexts(props);
		setColumnNames(props);
		setupComponents(props);
	}
	
	private void setupComponents(Properties props) {
		ResourceBundle rb = props.getResourceBundle();
		tModel = new TrackerTableModel();
		trackersTable = new JTable(tModel);
		trackersTable.setFont((Font)Main.rlo.getProperty("Font.gui"));
		// Needs the column model, so it must run after the JTable is built.
		loadTableColumnWidths(props);
		// Registered by class and chosen through getColumnClass, so column 2 uses these and column
		// 3 the date renderer.
		trackersTable.setDefaultRenderer(JPasswordField.class, new PasswordFieldCellRenderer());
		trackersTable.setDefaultEditor(JPasswordField.class, new PasswordFieldCellEditor2());
		trackersTable.setDefaultRenderer(Date.class, new DateTextCellRenderer());
		JScrollPane scrollPane = new JScrollPane(trackersTable);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Sizing the pane to its minimum keeps it from asking for a large preferred viewport; the
		// grid weight set further down lets it grow into spare space.
		scrollPane.setPreferredSize(scrollPane.getMinimumSize());
		hostNameInputField = new JTextField(16);
		hostNameInputField.setFont((Font)Main.rlo.getProperty("Font.gui"));
		pInputField = new JPasswordField(16);
		pInputField.setFont((Font)Main.rlo.getProperty("Font.gui"));
		addButton = new JButton(EncodingUtil.convert(rb, "add"));
		addButton.addActionListener(this);
				
		JPanel removeButtonPanel = new JPanel();
		removeButtonPanel.setLayout(new BoxLayout(removeButtonPanel, BoxLayout.X_AXIS));
		removeButton = new JButton(EncodingUtil.convert(rb, "removeSelection"));
		removeButton.addActionListener(this);
		removeButtonPanel.add(removeButton);
		removeButtonPanel.add(Box.createHorizontalGlue());
		applyChangeButton = new JButton(EncodingUtil.convert(rb, "ApplyChange"));
		removeButtonPanel.add(applyChangeButton);
		
		JPanel inputPanel = new JPanel();
		((FlowLayout)inputPanel.getLayout()).setAlignment(FlowLayout.LEFT);
		inputPanel.add(new JLabel(EncodingUtil.convert(rb, "HostName")+": "));
		inputPanel.add(hostNameInputField);
		inputPanel.add(new JLabel(EncodingUtil.convert(rb, "password")+": "));
		inputPanel.add(pInputField);
		inputPanel.add(addButton);
		
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		
		// Only the table row has nonzero weighty and BOTH fill, so it takes all spare height; the
		// rows below keep their natural height.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 10;
		gbc.weighty = 2;
		add(scrollPane,gbc);

		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// With gridheight 1, each step moves down one grid row: table at 0, strut at 1, buttons at
		// 2, strut at 3, input fields at 4.
		gbc.gridy+=gbc.gridheight;
		add(Box.createVerticalStrut(4),gbc);
		gbc.gridy+=gbc.gridheight;
		add(removeButtonPanel,gbc);
		gbc.gridy+=gbc.gridheight;
		add(Box.createVerticalStrut(4),gbc);
		gbc.gridy+=gbc.gridheight;
		add(inputPanel,gbc);
	}

	private void loadTableColumnWidths(Properties props) {
		TableColumnModel tcModel = trackersTable.getColumnModel();
		int count = tcModel.getColumnCount();
		Object candidateInteger = null;
		for(int c = 0; c < count; c++){
			candidateInteger = props.getProperty(
					KEY_TABLE_COLUMN_WIDTH_PREFIX + c);
			// A missing key leaves JTable's default width; a stored value that is not an Integer
			// throws ClassCastException here.
			if(candidateInteger != null){
				tcModel.getColumn(c).setPreferredWidth(
								((Integer)candidateInteger).intValue());
			}
		}
	}

	/**
	 * Stores the current actual width, which loadTableColumnWidths later applies as the preferred
	 * width.
	 */
	private void saveTableColumnWidths(Properties props) {
		TableColumnModel tcModel = trackersTable.getColumnModel();
		int count = tcModel.getColumnCount();
		for(int c = 0; c < count; c++){
			props.setProperty(KEY_TABLE_COLUMN_WIDTH_PREFIX + c,
											new Integer(tcModel.getColumn(c).getWidth()));
		}
	}

	/**
	 * A stored value that is not a List leaves any existing trackerItems in place; a new empty
	 * synchronized list is made only when there is none at all.
	 */
	private void loadOrCreateTrackerList(Properties props) {
		if(isListObjectLock){
			return;
		}
		
		Object storedItems = props.getProperty(KEY_TRACKER_LIST_ITEMS);
		if(storedItems instanceof List){
			trackerItems = (List)storedItems;
		}
		
		if(trackerItems == null){
			trackerItems = createNewList();
		}
	}

	private Map createNewTrackerItemsMap() {
		return Collections.synchronizedMap(new HashMap());
	}

	/**
	 * Looks up keys "TrackerListColumnName_0" through "TrackerListColumnName_4", one for each
	 * entry of COLUMN_CLASSES.
	 */
	private void setColumnNames(Properties props) {
		ResourceBundle rb = props.getResourceBundle();
		columnNames = new String[COLUMN_CLASSES.length];
		for(int c = 0; c < columnNames.length; c++){
			columnNames[c] = EncodingUtil.convert(rb, "TrackerListColumnName_"+Integer.toString(c));
		}
	}

	public void save(Properties props) {
		//save list object
		saveTrackerListObject(props);
		saveTableColumnWidths(props);
	}

	private void saveTrackerListObject(Properties props) {
		// Stores the live list object under KEY_TRACKER_LIST_ITEMS, the same key
		// loadOrCreateTrackerList reads on the next setup.
		props.setProperty(KEY_TRACKER_LIST_ITEMS,trackerItems);
	}

	void lockListObject() {
		setLockTargetComponentsEnabled(false);
		isListObjectLock = true;
	}
	
	void unlockListObject() {
		setLockTargetComponentsEnabled(true);
		isListObjectLock = false;
	}
	
	void setLockTargetComponentsEnabled(boolean isEnable) {
		// The table itself is not in this set, so its checkbox and password cells stay editable
		// while locked.
		Component[] targetComponents = {
			addButton,
			applyChangeButton,
			hostNameInputField,
			pInputField,
			removeButton
		};
		
		for(int c = 0; c < targetComponents.length; c++){
			targetComponents[c].setEnabled(isEnable);
		}
	}

	/*
	 * =============================================================
	 * ===================================== ChangeEvent, Listener
	 * ===================================== Adder, Remover, Fire
	 * =============================================================
	 */
	
	public void addChangeListener(ChangeListener listener) {
		eventListenerList.add(ChangeListener.class, listener);
	}
	
	public void removeChangeListener(ChangeListener listener) {
		eventListenerList.remove(ChangeListener.class, listener);
	}
	
	protected void fireChangeEvent() {
		//Guaranteed to return a non-null array
		Object[] listeners = eventListenerList.getListenerList();
		ChangeEvent ce = new ChangeEvent(this);
		// getListenerList returns class/listener pairs, so each step moves by 2 and walks from the
		// end. Listeners A then B added give [CL, A, CL, B]; i starts at 2, so B is told before A.
		for(int i = listeners.length-2; i >= 0; i-=2){
			if(listeners[i] == ChangeListener.class){
				((ChangeListener)listeners[i+1]).stateChanged(ce);
			}
		}
	}

	/*
	 * =============================================================
	 * ===================================== ChangeEvent, Listener
	 * ===================================== END
	 * =============================================================
	 */

	public void addTrackerItem(String host, String password){
		if(isListObjectLock){
			return;
		}
		
		// A duplicate host is dropped without notice; a null host passes the uniqueness test and
		// is added.
		if(isHostNameUnique(host)){
			// The time and status slots stay null until an uplink reports into this row.
			Object[] trackerItem = new Object[COLUMN_CLASSES.length];
			//OK prepare the contents
			try{
				trackerItem[INDEX_CHECKBOX] = new Boolean(false);
				trackerItem[INDEX_TRACKER_ADDRESS] = host;
				trackerItem[INDEX_TRACKER_PASSWORD] = password;
				// Appends the row and fires an INSERT for the last index, then tells
				// ChangeListeners the list changed.
				tModel.addRow(trackerItem);
				fireChangeEvent();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public JButton getApplyChangeButton(){
		return applyChangeButton;
	}

	protected void setLastUplinkTime(Date time, int dataIndex) {
		// dataIndex is a model row, as kept in activeTrackerDataIndices; setValueAt ignores rows
		// that are past the end.
		tModel.setValueAt(time, dataIndex, INDEX_TRACKER_LAST_UPLINK_TIME);
	}

	protected void setUplinkStatus(int status, int dataIndex) {
		try{
			// A status outside the text array throws ArrayIndexOutOfBoundsException, which is
			// caught and printed, leaving the cell unchanged.
			tModel.setValueAt(uplinkStatusTexts[status], dataIndex, INDEX_TRACKER_UPLINK_STATUS);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	protected String[] loadUplinkStatusTexts(Properties props) {
		ResourceBundle rb = props.getResourceBundle();
		// Sized by NUMBER_OF_STATUS_TYPES; each of the four status constants selects its own slot,
		// and the status number passed to setUplinkStatus indexes this array.
		String[] uplinkStatusTexts = new String[ServerUplinkEvent.NUMBER_OF_STATUS_TYPES];
		uplinkStatusTexts[ServerUplinkEvent.UPLINK_IDLE] = EncodingUtil.convert(rb,"ServerUplinkStatus.Idle");
		uplinkStatusTexts[ServerUplinkEvent.UPLINK_SUCCESS] = EncodingUtil.convert(rb,"ServerUplinkStatus.Success");
		uplinkStatusTexts[ServerUplinkEvent.UPLINK_FAILED] = EncodingUtil.convert(rb,"ServerUplinkStatus.Failed");
		uplinkStatusTexts[ServerUplinkEvent.UPLINK_IN_PROGRESS] = EncodingUtil.convert(rb,
																								"ServerUplinkStatus.InProgress");
		return uplinkStatusTexts;
	}

	protected boolean isHostNameUnique(String host) {
		
		if(host == null){
			return true;
		}
		
		if(trackerItems != null && trackerItems.size() > 0){
			// Manual locking is needed because iterating a synchronizedList is not covered by its
			// own per-call locking. The comparison is exact and case-sensitive, and null rows are
			// skipped.
			synchronized(trackerItems){
				Iterator i = trackerItems.iterator();
				Object[] trackerItem = null;
				String address = null;
				while(i.hasNext()){
					trackerItem = (Object[])i.next();
					if(trackerItem != null){
						address = (String)trackerItem[INDEX_TRACKER_ADDRESS];
						if(address != null && address.equals(host)){
							return false;
						}
					}
				}
				return true;
			}
		} else {
			return true;
		}
	}
	
	public void removeTrackerFromIndex(int index) {
		if(isListObjectLock){
			return;
		}
		
		// removeRow ignores an index outside the list, but the change event below is sent either
		// way.
		tModel.removeRow(index);
		fireChangeEvent();
	}
	
	protected List createNewList(){
		return Collections.synchronizedList(new ArrayList());
	}
	
	Object[] getActiveTrackerInfos() {
		ArrayList activeTrackerInfos = new ArrayList();
		// Works on a snapshot array, so the loop does not hold the list's lock.
		Object[] listItems = trackerItems.toArray();
		Object[] item = null;
		
		activeTrackerDataIndices = new int[listItems.length];
		int activeIndex = 0; 		
		
		try{
			for(int i = 0; i < listItems.length; i++){
				item = (Object[])listItems[i];
				// Rows checked at 0 and 2 of three give two {address, password} pairs and indices
				// [0, 2, 0]; the unused tail stays 0. A null row or flag throws, which is caught,
				// and null is returned.
				if(((Boolean)item[INDEX_CHECKBOX]).booleanValue()){
					activeTrackerInfos.add(new Object[]{ item[INDEX_TRACKER_ADDRESS].toString(),
																				item[INDEX_TRACKER_PASSWORD] });
					activeTrackerDataIndices[activeIndex] = i;
					activeIndex++;
				}
			}
			
			return activeTrackerInfos.toArray();
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Only valid after getActiveTrackerInfos, and only until that method next runs.
	 */
	int[] getActiveTrackerDataIndices(){
		return activeTrackerDataIndices;
	}

	/**
	 * Serves the outer trackerItems directly, with no copy, so every read and write goes to the
	 * stored rows.
	 */
	class TrackerTableModel implements TableModel {
		
		private List tableModelListeners;
		
		protected TrackerTableModel(){
			prepareEventListenerList();
		}
		
		protected void prepareEventListenerList() {
			tableModelListeners = Collections.synchronizedList(new ArrayList());
		}
		
		public int getRowCount() {
			if(ServerTrackerPanel2.this.trackerItems != null){
				return ServerTrackerPanel2.this.trackerItems.size();
			}else{
				return 0;
			}
		}

		public int getColumnCount() {
			return COLUMN_CLASSES.length;
		}

		public String getColumnName(int index) {
			if(ServerTrackerPanel2.this.columnNames != null && index >= 0 && index < columnNames.length){
				return columnNames[index];
			}else{
				return null;
			}
		}

		public Class getColumnClass(int index) {
			if(index >= 0 && index < COLUMN_CLASSES.length){
				return COLUMN_CLASSES[index];
			}else{
				return null;
			}
		}

		/**
		 * Only the enabled flag and the password can be edited in the table; the host is fixed
		 * once added.
		 */
		public boolean isCellEditable(int row, int column) {
			switch(column){
				case INDEX_CHECKBOX:
				case INDEX_TRACKER_PASSWORD:
					return true;
				default:
					return false;
			}
		}

		public Object getValueAt(int row, int column) {
			if(isInRange(row,column)){
				return ((Object[])ServerTrackerPanel2.this.trackerItems.get(row))[column];
			} else {
				return null;
			}
		}

		/**
		 * Writes into the row array in place and fires an UPDATE for the whole row; rows failing
		 * isInRange are ignored without an event.
		 */
		public void setValueAt(Object value, int row, int column) {
			if(isInRange(row,column)){
				((Object[])ServerTrackerPanel2.this.trackerItems.get(row))[column] = value;
				fireEvent_TableRowWasUpdated(row);
			}
		}
		
		/**
		 * A row counts as valid only if it exists and is an Object[] of exactly
		 * COLUMN_CLASSES.length slots; a null row left by emptyRow fails, so getValueAt returns
		 * null for it.
		 */
		private boolean isInRange(int row, int column) {
			if(ServerTrackerPanel2.this.trackerItems != null && row < getRowCount()){
				Object item = ServerTrackerPanel2.this.trackerItems.get(row);
				if(item != null && item instanceof Object[]){
					Object[] itemArray = (Object[])item;
					if(itemArray.length == COLUMN_CLASSES.length){
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * reserved for the use of a specific row
		 * 
		 * @param row				row index of data in model data/property structure
		 */
		protected void fireEvent_TableRowWasUpdated(int row) {
			fireTableModelEvent(new TableModelEvent(this,row,row,
																TableModelEvent.ALL_COLUMNS,
																TableModelEvent.UPDATE));
		}
		
		protected void fireTableModelEvent(TableModelEvent event) {
			if(tableModelListeners != null && event != null){
				// Holds the list's lock while notifying, as iteration over a synchronizedList
				// requires.
				synchronized(tableModelListeners){
					Iterator i = tableModelListeners.iterator();
					while(i.hasNext()){
						((TableModelListener)i.next()).tableChanged(event);
					}
				}
			}
		}

		public void addTableModelListener(TableModelListener listener) {
			if(tableModelListeners != null){
				tableModelListeners.add(listener);
			}
		}

		public void removeTableModelListener(TableModelListener listener) {
			if(tableModelListeners != null){
				tableModelListeners.remove(listener);
			}
		}
		
		public void addRow(Object[] rowItems) {
			if(ServerTrackerPanel2.this.trackerItems != null && rowItems != null){
				ServerTrackerPanel2.this.trackerItems.add(rowItems);
				// After the append the new row is the last, at index size - 1.
				fireEvent_TableRowWasAdded(ServerTrackerPanel2.this.trackerItems.size() - 1);
			}
		}
		
		public void removeRow(int index) {
			if(ServerTrackerPanel2.this.trackerItems != null
					&& index >= 0 && index < ServerTrackerPanel2.this.trackerItems.size()){
				ServerTrackerPanel2.this.trackerItems.remove(index);
				fireEvent_TableRowWasRemoved(index);
			}
		}
		
		
		/**
		 * 
		 * @param row index of added Row
		 */
		protected void fireEvent_TableRowWasAdded(int row) {
			fireTableModelEvent(new TableModelEvent(this,row,row,
																TableModelEvent.ALL_COLUMNS,
																TableModelEvent.INSERT));
		}

		/**
		 * 
		 * @param row index of removed Row
		 */
		protected void fireEvent_TableRowWasRemoved(int row) {
			fireTableModelEvent(new TableModelEvent(this,row,row,
																TableModelEvent.ALL_COLUMNS,
																TableModelEvent.DELETE));
		}
		
		/**
		 * all rows are subject to complete revaluation
		 */
		protected void fireEvent_TableAllRowCheck() {
			// A TableModelEvent built from only the source tells listeners that every row may have
			// changed.
			fireTableModelEvent(new TableModelEvent(this));
		}
		
		/**
		 * Nulls the slot instead of removing it, so the other selected indices still point at
		 * their rows. For rows 1 and 3 of five, removing row 1 first would shift the old row 3 to
		 * 2; nulling keeps both in place until removeNullElements compacts.
		 */
		protected void emptyRow(int rowIndex) {
			if(ServerTrackerPanel2.this.trackerItems != null
					&& rowIndex >= 0 && rowIndex < ServerTrackerPanel2.this.trackerItems.size()){
				ServerTrackerPanel2.this.trackerItems.set(rowIndex,null);
			}
		}
	}

	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		if(source == addButton){
			inspectInputTexts();
		}else if(source == removeButton){
			removeSelectedRows();
		}
	}

	private void inspectInputTexts() {
		String hostName = hostNameInputField.getText();
		String pWord = null;
		
		// The fields are cleared only when the host was accepted; an empty host or a duplicate
		// leaves the input in place.
		if(hostName != null && hostName.length() > 0 && isHostNameUnique(hostName)){
			try{
				// getPassword returns a char array, which is turned into a String because rows
				// store passwords as String.
				pWord = String.valueOf(pInputField.getPassword());
				addTrackerItem(hostName,pWord);
			}catch(Exception e){}
			//clear input fields
			hostNameInputField.setText("");
			pInputField.setText("");
			hostName = null;
			pWord = null;
		}
	}

	public void removeSelectedRows() {
		if(isListObjectLock){
			return;
		}
		
		// These are view rows; with no row sorter set on this table they equal model rows.
		int[] rows = trackersTable.getSelectedRows();
		if(rows.length > 0){
			for(int r = 0; r < rows.length; r++){
				tModel.emptyRow(rows[r]);
			}
			removeNullElements();
			tModel.fireEvent_TableAllRowCheck();
			fireChangeEvent();
		}
	}

	private void removeNullElements() {
		while(trackerItems.remove(null));
	}
	
	/**
	 * One JPasswordField is reused for every cell, so the stored text shows only as echo
	 * characters.
	 */
	class PasswordFieldCellRenderer extends JPasswordField implements TableCellRenderer {
		
		public PasswordFieldCellRenderer(){
			super();
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			if(value != null){
				setText(value.toString());
			}else{
				setText("");
			}
			return this;
		}
	}

	/**
	 * The editor registered for the password column; AbstractCellEditor supplies the listener
	 * handling and stop and cancel calls.
	 */
	class PasswordFieldCellEditor2 extends AbstractCellEditor implements TableCellEditor {
		
		private JPasswordField passField;
		
		public PasswordFieldCellEditor2(){
			super();
			passField = new JPasswordField();
		}

		public Object getCellEditorValue() {
			try{
				char[] pw = passField.getPassword();
				// An emptied field yields null rather than an empty string, so clearing a password
				// stores null in the row.
				if(pw != null && pw.length > 0){
					return String.valueOf(pw);
				} else {
					return null;
				}
			}catch(Exception e){
				return null;
			}
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			if(value != null){
				passField.setText(value.toString());
			}else{
				passField.setText("");
			}
			return passField;
		}
	}
	
	/**
	 * Acts as both the editor component and the editor, and keeps its own CellEditorListener list.
	 */
	class PasswordFieldCellEditor extends JPasswordField implements TableCellEditor {
		
		private static final int CE_EVENT_CANCELED = 1;
		private static final int CE_EVENT_STOPPED = 2;
		private List cellEditorListeners = 
								Collections.synchronizedList(new ArrayList());

		public PasswordFieldCellEditor(){
			super();
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			if(value != null){
				setText(value.toString());
			}else{
				setText("");
			}
			return this;
		}

		public Object getCellEditorValue() {
			try{
				char[] pw = getPassword();
				if(pw != null && pw.length > 0){
					return String.valueOf(pw);
				} else {
					return null;
				}
			}catch(Exception e){
				return null;
			}
		}

		public boolean isCellEditable(EventObject event) {
			// Editing may start only when the field's own editable flag is set.
			return isEditable();
		}

		public boolean shouldSelectCell(EventObject event) {
			return true;
		}

		public boolean stopCellEditing() {
			// Never rejects the value; it always tells listeners that editing stopped and returns
			// true.
			fireEventToCEListeners(CE_EVENT_STOPPED);
			return true;
		}

		public void cancelCellEditing() {
			fireEventToCEListeners(CE_EVENT_CANCELED);
		}
		
		public void addCellEditorListener(CellEditorListener listener) {
			if(listener != null){
				synchronized(cellEditorListeners){
					cellEditorListeners.add(listener);
				}
			}
		}

		public void removeCellEditorListener(CellEditorListener listener) {
			if(listener != null){
				synchronized(cellEditorListeners){
					cellEditorListeners.remove(listener);
				}
			}
		}
		
		/**
		 * The ChangeEvent is created only if there is at least one listener; both branches hold
		 * the list's lock for the whole pass.
		 */
		private void fireEventToCEListeners(int type) {
			if(cellEditorListeners != null) {
				ChangeEvent cEvent;
				switch(type){
					case CE_EVENT_CANCELED:
						synchronized(cellEditorListeners){
							Iterator i = cellEditorListeners.iterator();
							synchronized(i){
								if(i.hasNext()){
									cEvent = new ChangeEvent(this);
									while(i.hasNext()){
										((CellEditorListener)i.next()).editingCanceled(cEvent);
									}
								}
							}
						}
						break;
					case CE_EVENT_STOPPED:
						synchronized(cellEditorListeners){
							Iterator i = cellEditorListeners.iterator();
							synchronized(i){
								if(i.hasNext()){
									cEvent = new ChangeEvent(this);
									while(i.hasNext()){
										((CellEditorListener)i.next()).editingStopped(cEvent);
									}
								}
							}
						}
						break;
				}
			}
		}
	}
}
