package velrerix.utils.vam;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import velrerix.client.HelpTextArea;
import velrerix.utils.EncodingUtil;
import velrerix.utils.TextUtils;

/**
 *
 * <p>Virtual Alias Manager</p>
 * <p>Virtual Alias Trait: a small text file which will be automatically regenerated in all listed directories,
 *      so the files can be accessible from each directory.</p>
 * <p>Virtual alias file workflow:<br>
 *    Application: when one distributes a virtual alias file for each target directory.<br>
 *    Alias Manager: when one receives a virtual alias file from application or alias manager.<br>
 *                   when one opens a virtual alias file, it will be redirected to the real path.<br>
 *    Virtual Alias File: Short info for which alias the file has. eg. ID. In addition, the directory
 *                        where the virtual alias file resides shall be known when one accesses the
 *                        real file via virtual alias file.
 * </p>
 *
 * <p>The stuff of this class: </p>
 * <ol>
 * <li>to create a unique code for the real file,</li>
 * <li>to create virtual alias files for a new real file,</li>
 * <li>to distribute virtual alias files to the target directories.</li>
 * </ol>
 *
 * <p>Target Directory Map: stores a relation between a specific ID and a list of sources.</p>
 *
 */

public class VirtualAliasManager implements Transferable,
                                            DragSourceListener,
                                            AliasDepositedListener,
                                            ActionListener
{

    /**
     * Only the file-list flavor is offered; getTransferData answers with the list of created alias
     * files.
     */
    public static final DataFlavor[] SUPPORTED_DATAFLAVORS = {DataFlavor.javaFileListFlavor};

    public static final File DEFAULT_WORKING_DIRECTORY = new File(System.getProperty("java.io.tmpdir"));

    public static final String WORKING_FOLDER_NAME_PREFIX = "prVAMTemp";

    public static final String VIRTUAL_ALIAS_FILE_SUFFIX = ".vaf";

    /**
     * removeAliasFiles builds names with this value, while createVirtualAliasFile always uses
     * VIRTUAL_ALIAS_FILE_SUFFIX, so the two match only while this keeps its default.
     */
    public static String aliasFileExtension = VIRTUAL_ALIAS_FILE_SUFFIX;

    /**
     * Display table
     */
    JTable table;


    /**
     * Table Model
     */
    VAMTableModel vamTableModel;

    /**
     * Resource bundle of the VAM.
     */
    ResourceBundle resourceBundle;

    /**
     * Properties stored in the map.
     */
    Map properties;

    /**
     * Working directory where virtual alias files are created.
     */
    File workingDirectory = DEFAULT_WORKING_DIRECTORY;

    /**
     * Random generator for unique code
     */
    static Random random = new Random();

    /**
     * Alias Map
     */
    Map aliasMap;

    JButton deleteButton;

    /**
     * Panel
     */
    JPanel panel;

    static final String COMMAND_DELETE = "DELETE";

    private JScrollPane helpTextScrollPane;

    private HelpTextArea helpTextArea;

    private Component helpTextComponent;

    public VirtualAliasManager() {
        aliasMap = new HashMap();
        // The working directory is set up before the GUI so dragged alias files have somewhere to
        // be written.
        createWorkingDirectory();
        setup();
    }

    /**
     * lists holds the label, file and ID lists in that order; widths gives the label and file
     * column widths.
     */
    public VirtualAliasManager(Map aliasMap, Object[] lists, int[] widths, ResourceBundle rb) {
        this.aliasMap = aliasMap;
        this.resourceBundle = rb;
        createWorkingDirectory();
        setup(lists, widths);
    }

    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();
        if (command.equals(COMMAND_DELETE)) {
            deleteAliasFilesFromRows(table.getSelectedRows());
        } else if (command.equals("ToggleHelpText")) {
            // The help component is invalidated and the panel validated so the GridBag layout
            // recomputes and the table takes the freed space.
            Component hc = this.getHelpTextComponent();
            if (hc != null) {
                if (hc.isVisible()) { hc.setVisible(false); }
                else { hc.setVisible(true); }
                hc.invalidate();
                panel.validate();
            }
        }
    }

    /**
     * Order matters. The label is looked up through the ID's position in the ID list and the
     * target directories through the alias map, so files are removed before the map entry goes.
     * Rows are left in place during the loop so the selected row indexes stay valid;
     * checkIDExistences then drops every row whose ID is gone.
     */
    void deleteAliasFilesFromRows(int[] rows) {
        if (rows == null)
            return;

        if (rows.length == 0)
            return;

        String id = null;

        for (int r = 0; r < rows.length; r++) {
            id = (String) vamTableModel.getValueAt(rows[r], VAMTableModel.INDEX_ID_LIST);
            removeDistributedAliasFilesByID(id);
            aliasMap.remove(id);
        }

        checkIDExistences();
    }

    public JTable getJTable() { return table; }

    public JPanel getGUISets(Font someFont) {
        table.setFont(someFont);
        return panel;
    }

    public Component getHelpTextComponent() { return helpTextComponent; }

    public void setHelpTextComponent(Component newComponent) {
        if (newComponent != null) { helpTextComponent = newComponent; }
    }

    /**
     * Tries up to 100 random names under the system temp directory. On failure the stack trace is
     * printed and the working directory stays the temp directory itself.
     */
    protected void createWorkingDirectory() {
        String filename = null;
        File tempDir = null;
        boolean creationSuccess = false;
        int attempts = 0;
        try {
            while (attempts < 100) {
                filename = TextUtils.getRandomString(8);
                tempDir = new File(DEFAULT_WORKING_DIRECTORY, WORKING_FOLDER_NAME_PREFIX + "_" + filename);
                if (tempDir.exists()) { attempts++; continue; }
                if (tempDir.mkdir()) {
                    // The directory is removed at exit only if it is empty by then; alias files
                    // created later are registered after it and so are deleted first.
                    tempDir.deleteOnExit();
                    setWorkingDirectory(tempDir);
                    creationSuccess = true;
                    // Ends the loop after success.
                    attempts = 100;
                } else { attempts++; continue; }
            }
            if (!creationSuccess) {
                throw new IOException("The working directory was not created.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null, missing or non-directory arguments leave the current working directory unchanged.
     */
    public void setWorkingDirectory(File dir) { if (dir != null && dir.exists() && dir.isDirectory()) { workingDirectory = dir; } }

    public File getWorkingDirectory() { return workingDirectory; }

    public VAMTableModel getVAMTableModel() { return vamTableModel; }

    /**
     * Deletes the working directory.
     */
    public boolean close() {
        // File.delete fails on a non-empty directory, so this returns false while alias files
        // remain in it.
        if (workingDirectory != null) {
            return workingDirectory.delete();
        } else { return true; }
    }

    public static void setAliasFileExtension(String ext) { if (ext != null) { aliasFileExtension = ext; } }

    public static String getAliasFileExtension() { return aliasFileExtension; }

    /**
     * Map which stores the alias file relations.
     * @param map Key for alias info, value[0] list of target directories, value[1] real file.
     */
    public void setAliasMap(Map map) { aliasMap = map; }

    public Map getAliasMap() { return aliasMap; }

    public Object[] getAliasTableLists() { return vamTableModel.getLists(); }

    public int[] getTableColumnWidths() {
        TableColumnModel model = table.getColumnModel();
        int[] widths = new int[model.getColumnCount()];
        for (int w = 0; w < widths.length; w++) {
            widths[w] = model.getColumn(w).getWidth();
        }
        return widths;
    }

    /**
     * Create a new unique ID.
     * @return an unique ID. If no unused random ID is found within 100 attempts, null will be returned.
     */
    String getUniqueCode() {
        // At most 100 codes are checked against the map; when all are taken the caller gets null.
        String code = String.valueOf(random.nextInt());
        int attempts = 0;
        while (attempts < 100) {
            if (!aliasMap.containsKey(code)) { return code; }
            code = String.valueOf(random.nextInt());
            attempts++;
        }
        return null;
    }

    /**
     * Checks whether the parent directory of the alias file matched the recorded map items.
     * @param aliasFile Virtual alias file to resolve.
     * @return the real file, or null if the alias cannot be resolved.
     */
    public File inquireRealFile(File aliasFile) {

        // avoiding the case of no parent directories.
        if (aliasFile.getParentFile() == null) { return null; }

        String id = null;

        try {
            id = getIDFromFile(aliasFile);
        } catch (IOException ioe) { ioe.printStackTrace(); return null; }

        if (id == null) { return null; }

        try {
            // IDs come from Random.nextInt, so they are decimal ints and may be negative, e.g.
            // "-1534". A first line that does not parse is rejected before the map lookup.
            Integer.parseInt(id);
        } catch (NumberFormatException nfe) { return null; }

        Object listSource = getAliasMap().get(id);
        File parentFile = aliasFile.getParentFile();
        ArrayList targetList = null;
        if (listSource != null) {
            targetList = (ArrayList) ((Object[]) listSource)[0];
            if (targetList != null) {
                // File.equals compares abstract pathnames, so a copy of the alias in an
                // unregistered directory, or the same directory written as a different path,
                // resolves to null.
                if (targetList.contains(parentFile)) {
                    return (File) ((Object[]) getAliasMap().get(id))[1];
                } else { return null; }
            }
        }

        return null;
    }

    /**
     * Only the first line is read. An empty file is not ready and gives null.
     */
    String getIDFromFile(File file) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(file));
        String id;

        if (br.ready()) {
            id = br.readLine();
            br.close();
            return id;
        } else {
            br.close();
            return null;
        }
    }



    /**
     * Add a new target directory to a specific information ID in the Alias Map.
     * @param id Information ID to add to.
     * @param file Directory to be added to the information ID
     */
    void addTargetFileByID(String id, File file) {
        if (id == null || file == null) { return; }
        // Only directories can be targets
        if (!file.isDirectory()) { return; }
        // The ID must still be in the alias map; an alias of a deleted row adds nothing.
        Object value = getAliasMap().get(id);
        if (value == null) { return; }
        ArrayList targetList = (ArrayList) ((Object[]) value)[0];
        // A directory already listed for this ID is not added twice.
        if (!targetList.contains(file)) { targetList.add(file); }
    }

    /**
     * Add a target directory to the Alias Map by reading the target virtual alias file.
     * @param aliasFile Virtual alias file whose parent directory will be added to a specific ID.
     */
    public void addTargetFile(File aliasFile) {
        try {
            // The alias file's parent directory becomes the new target for the ID read from it.
            addTargetFileByID(getIDFromFile(aliasFile), aliasFile.getParentFile());
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Event listener of generated virtual alias files.
     */

    public void aliasDeposited(AliasDepositedEvent ade) {
        String id = null;
        try {
            id = getIDFromFile(ade.getDepositedAliasFile());
            addTargetFileByID(id, ade.getDepositedLocation());
        } catch (IOException ioe) { ioe.printStackTrace(); }
    }

    /**
     * Set up GUI elements.
     */
    void setup() { setup(null, null); }

    void setup(Object[] lists, int[] widths) {
        if (lists != null) {
            vamTableModel = new VAMTableModel(this, lists);
        } else {
            vamTableModel = new VAMTableModel(this);
        }
        table = new JTable(vamTableModel);

        // set up tables
        checkAliasExistences();
        // Runs after the model exists and after vanished target directories were pruned from the
        // map.
        checkIDExistences();

        TableColumnModel columnModel = table.getColumnModel();
        TableColumn labelColumn = null, fileColumn = null;
        // The model always reports two columns, so both columns are found; a missing header
        // resource is ignored by the empty catch.
        if (columnModel.getColumnCount() >= 2) {
            labelColumn = columnModel.getColumn(0);
            fileColumn = columnModel.getColumn(1);
        }

        try {
            labelColumn.setHeaderValue(EncodingUtil.convert(resourceBundle, "labelColumnHeader"));
            fileColumn.setHeaderValue(EncodingUtil.convert(resourceBundle, "fileColumnHeader"));
        } catch (Exception e) {}

        // Set initial column widths
        if ((widths != null) && (widths.length >= 2)) {
            labelColumn.setPreferredWidth(widths[0]);
            fileColumn.setPreferredWidth(widths[1]);
        }

        // Set up the panel
        panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
                        
        
        // The scroll pane of the table
        JScrollPane scrollPane = new JScrollPane(table);
        // Preferred size is set to the minimum so the pane does not ask for the full table height;
        // the GridBag weights then let it grow.
        scrollPane.setPreferredSize(scrollPane.getMinimumSize());

        // String delete string
        String deleteString = null;
        try {
            deleteString = EncodingUtil.convert(resourceBundle, "removeSelection");
        } catch (Exception e) {}
        // Fallback label when the bundle gives no text or throws.
        if (deleteString == null) {
            deleteString = "Delete selection";
        }

        // DELETE button
        deleteButton = new JButton(deleteString);
        deleteButton.setActionCommand(COMMAND_DELETE);
        deleteButton.addActionListener(this);

        // HelpTextScrollPane
        gbc.gridx = 0; gbc.gridy = 0;
        // Without help text no toggle or help component is built; helpTextComponent stays null and
        // the toggle command does nothing.
        String helpText = EncodingUtil.convert(this.resourceBundle, "AliasManagerHelpText");
        if (helpText != null) {
            JButton toggleButton = new JButton(EncodingUtil.convert(this.resourceBundle, "ToggleAliasManagerHelpText"));
            toggleButton.setActionCommand("ToggleHelpText");
            toggleButton.addActionListener(this);
            
            helpTextArea = new HelpTextArea(helpText);
            this.helpTextArea.setMargin(new Insets(8,8,8,8));
            helpTextScrollPane = new JScrollPane(this.helpTextArea);
            Border originalBorder = helpTextScrollPane.getBorder();
            helpTextScrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()), originalBorder));
            

            this.setHelpTextComponent(helpTextScrollPane);
            // The help text starts hidden; the toggle command shows it.
            this.getHelpTextComponent().setVisible(false);

            gbc.weightx = 1.0; gbc.weighty = 0.0;
            Insets oldInsets = gbc.insets;
            gbc.insets = new Insets(4, 4, 4, 4);
            gbc.anchor = GridBagConstraints.NORTHEAST;
            panel.add(toggleButton, gbc);
            gbc.insets = oldInsets;
            gbc.anchor = GridBagConstraints.CENTER;
            // Places the help component on the row below the toggle button.
            gbc.gridy += gbc.gridheight;
            gbc.gridheight = 1; gbc.weighty = 10.0; gbc.fill = GridBagConstraints.BOTH;
            panel.add(this.getHelpTextComponent(), gbc);
            gbc.gridy += gbc.gridheight;
        }


        // adds the table
        gbc.gridx = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 10;
        gbc.weightx = 10.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        panel.add(scrollPane, gbc);
        gbc.gridy += gbc.gridheight;

        // Remove selection button
        gbc.gridheight = 1;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(4, 0, 8, 0);
        gbc.anchor = GridBagConstraints.SOUTHWEST;
        panel.add(deleteButton, gbc);

        // Drop receiver of new alias files.
        table.setDropTarget(new DropTarget(table, new DropReceiver()));
        scrollPane.setDropTarget(table.getDropTarget());

        // Initialize drag & drop handlers
        DragSource ds = DragSource.getDefaultDragSource();
        DragGestureListener dgListener = new DragGestureListener() {
            public void dragGestureRecognized(DragGestureEvent dge) {
                try {
                    // check if virtual aliases are selected
                    if (table.getSelectedRows().length > 0) {
                        // Dragging starts only with a selection; getTransferData reads the
                        // selection again when data is requested.
                        dge.startDrag(DragSource.DefaultLinkDrop, VirtualAliasManager.this, VirtualAliasManager.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ds.createDefaultDragGestureRecognizer(table, DnDConstants.ACTION_COPY, dgListener);
        
        
    }

    /**
     * Target lists are pruned in place through Iterator.remove; an entry that is not an Object[]
     * holding an ArrayList of File is skipped by the empty catch.
     */
    void checkAliasExistences() {
        // Remove target directories that no longer exist.
        if (aliasMap == null) { return; }

        Iterator values = aliasMap.values().iterator();
        Iterator addresses = null;
        Object[] value = null;
        File file = null;

        while (values.hasNext()) {
            try {
                value = (Object[]) values.next();
                addresses = ((ArrayList) value[0]).iterator();

                while (addresses.hasNext()) {
                    file = (File) addresses.next();
                    // if file does not exist, remove the resource
                    if (!file.exists()) { addresses.remove(); }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Iterates over a snapshot array so removals from idList do not disturb the loop; indexOf
     * finds the current position after earlier removals. Label and file lists may be shorter than
     * the ID list, hence the tolerated index errors.
     */
    void checkIDExistences() {
        // Remove table rows whose IDs are no longer in the alias map.
        if (aliasMap == null) { return; }
        boolean tableChange = false;

        int ri = 0;

        // Items of the vam table model
        ArrayList labelList = vamTableModel.getLabelList();
        ArrayList fileList = vamTableModel.getFileList();
        ArrayList idList = vamTableModel.getIDList();
        if (idList.size() == 0) { return; }

        String[] ids = new String[idList.size()];
        idList.toArray(ids);

        for (int i = 0; i < ids.length; i++) {
            if (!aliasMap.containsKey(ids[i])) {
                ri = idList.indexOf(ids[i]);
                try {
                    labelList.remove(ri);
                } catch (IndexOutOfBoundsException e) {}
                try {
                    fileList.remove(ri);
                } catch (IndexOutOfBoundsException e) {}
                idList.remove(ri);
                tableChange = true;
            }
        }

        // One data-changed event covers all removed rows.
        if (tableChange) { vamTableModel.fireTableDataChanged(); }
    }

    /**
     * The label list and ID list are parallel: the label at the ID's index is the alias file name
     * without extension.
     */
    void removeDistributedAliasFilesByID(String id) {
        if (aliasMap == null) { return; }
        if (id == null) { return; }

        Object value = aliasMap.get(id);
        if (value == null) { return; }
        try {
            removeAliasFiles((String) vamTableModel.getLabelList().get(vamTableModel.getIDList().indexOf(id)), (ArrayList) ((Object[]) value)[0]);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Remove distributed virtual alias files in each directory.
     * @param aliasName Name of the alias to be removed (not the file name, virtual alias file name is the same as the alias name).
     * @param directoryLists A list of directory files.
     */
    void removeAliasFiles(String aliasName, ArrayList directoryLists) {
        if (aliasName == null || directoryLists == null) { return; }
        String child = aliasName + getAliasFileExtension();

        File parent = null;
        File file = null;
        int limit = directoryLists.size();

        synchronized (directoryLists) {
            for (int i = 0; i < limit; i++) {
                parent = (File) directoryLists.get(i);
                file = new File(parent, child);
                // Directories without the alias file are skipped; the result of delete is not
                // checked.
                if (file.exists()) { file.delete(); }
            }
        }
    }

    /**
     * Add new data on the table.
     */
    protected void parseDroppedItem(Object item) {
        // The item is expected to be the List of File carried by javaFileListFlavor.
        Iterator i = ((List)item).iterator();
        while (i.hasNext()) {
            File file = (File) i.next();
            // Files already in the table are rejected by addFileListItem.
            vamTableModel.addFileListItem(file);
        }
    }

    /**
     * A new alias file is written into the working directory for every selected row on each call.
     * With no selection or another flavor null is returned instead of throwing.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // create a list of file, which needed for Virtual Alias
        int[] rows = table.getSelectedRows();
        if (rows.length > 0) {
            if (flavor.equals(DataFlavor.javaFileListFlavor)) {
                ArrayList alist = new ArrayList(rows.length);
                File aliasFile = null;
                for (int i = 0; i < rows.length; i++) {
                    // Selected row indexes are used directly as indexes into the model lists.
                    aliasFile = createVirtualAliasFile(
                        vamTableModel.labelList.get(rows[i]).toString(),
                        vamTableModel.idList.get(rows[i]).toString()
                    );
                    if (aliasFile != null) {
                        alist.add(aliasFile);
                    }
                }
                return alist;
            }

        }
        return null;
    }

    /**
     * Create a new virtual alias file in the working directory which points to the selected real file.
     * @param fn File information name for alias label.
     * @param id An ID value, which should be from {@link #getUniqueCode()}. Record for the alias ID; for the comparison with the info record of the distributed aliases.
     * @return a virtual alias file.
     * @see VirtualAliasManager#getUniqueCode
     */
    File createVirtualAliasFile(String fn, String id) {
    	try {
            // create a new unique file
            File file = new File(getWorkingDirectory(), fn + VirtualAliasManager.VIRTUAL_ALIAS_FILE_SUFFIX);
            // An existing file with this name is returned unchanged only while it holds this ID.
            // Labels come from File.getName, so two real files with the same name, or a real file
            // added again under a new ID, share one alias file path here; it is written anew.
            if (!file.exists() || !id.equals(getIDFromFile(file))) {

                // create a new file and deletes it on exit
                file.createNewFile();
                // File.deleteOnExit deletes in reverse order of registration, so alias files
                // registered here are removed before the working directory registered earlier,
                // which can only be deleted once empty.
                file.deleteOnExit();

                // write the ID value
                FileWriter fw = new FileWriter(file);
                // The file holds only the ID with no line break; getIDFromFile reads it back as
                // the first line.
                fw.write(id);
                fw.flush();
                fw.close();
            }
    	    return file;
    	} catch (IOException e) {}
    	return null;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // look for a match in the simple case
        for (int f = 0; f < SUPPORTED_DATAFLAVORS.length; f++) {
            if (flavor.equals(SUPPORTED_DATAFLAVORS[f])) return true;
        }
        return false;
    }

    public DataFlavor[] getTransferDataFlavors() { return SUPPORTED_DATAFLAVORS; }

    public void dragEnter(DragSourceDragEvent dsde) {}

    public void dragOver(DragSourceDragEvent dsde) {}

    public void dropActionChanged(DragSourceDragEvent dsde) {}

    public void dragExit(DragSourceEvent dse) {}

    public void dragDropEnd(DragSourceDropEvent dsde) {}

    public class VAMTableModel extends AbstractTableModel {
        final static int LIST_COUNT = 3;
        final static int INDEX_LABEL_LIST = 0;
        final static int INDEX_FILE_LIST = 1;
        final static int INDEX_ID_LIST = 2;

        ArrayList labelList;
        ArrayList fileList;
        ArrayList idList;
        VirtualAliasManager vam;
        // A list of arraylists
        Object[] lists = new Object[LIST_COUNT];

        public VAMTableModel(VirtualAliasManager vam) {
            this.vam = vam;
            labelList = new ArrayList();
            fileList = new ArrayList();
            idList = new ArrayList();
            lists[INDEX_LABEL_LIST] = labelList;
            lists[INDEX_FILE_LIST] = fileList;
            lists[INDEX_ID_LIST] = idList;
        }

        public VAMTableModel(VirtualAliasManager vam, Object[] lists) {
            this.vam = vam;
            setLists(lists);
        }

        /**
         * The three lists are parallel; the ID list defines the row count.
         */
        public int getRowCount() { return idList.size(); }

        /**
         * Only label and file are shown; the ID in column 2 is reachable only through getValueAt,
         * as deleteAliasFilesFromRows uses it.
         */
        public int getColumnCount() { return 2; }

        public Object getValueAt(int row, int column) {
            // Row equal to the row count, and negative rows, pass this check; the catch below
            // returns null for them.
            if (row > getRowCount() ||
                column > getColumnCount()) { return null; }

            try {
                switch(column) {
                    case INDEX_LABEL_LIST:
                        return labelList.get(row);
                    case INDEX_FILE_LIST:
                        return fileList.get(row);
                    case INDEX_ID_LIST:
                        return idList.get(row);
                }
            } catch (IndexOutOfBoundsException e) { return null; }
            return null;
        }

        /**
         * Returns the live lists, so a caller storing them sees later changes.
         */
        public Object[] getLists() { return lists; }

        /**
         * Attempts to set the table values into the given object array.
         * @param lists An array of value lists for each table column. The indices are: 0 - label list, 1 - file list, 2 - id list
         */
        public void setLists(Object[] lists) {
            // Needs at least three non-null entries, used as label, file and ID lists; anything
            // else falls back to three empty lists without firing a table event. The setters store
            // into this model's own array, not the caller's.
            if (lists != null) {
                if (lists.length >= LIST_COUNT) {
                    boolean reset = false;
                    for (int l = 0; l < lists.length; l++) {
                        if (lists[l] == null) { reset = true; }
                    }
                    if (!reset) {
                        this.setLabelList((ArrayList) lists[INDEX_LABEL_LIST]);
                        this.setFileList((ArrayList) lists[INDEX_FILE_LIST]);
                        this.setIDList((ArrayList) lists[INDEX_ID_LIST]);
                        fireTableDataChanged();
                    } else { setLists(null); }
                } else { setLists(null); }
            } else {
                setLabelList(new ArrayList());
                setFileList(new ArrayList());
                setIDList(new ArrayList());
            }
        }
        
        public ArrayList getFileList() { return fileList; }

        public void setFileList(ArrayList list) { if (list != null) { fileList = list; lists[INDEX_FILE_LIST] = fileList; } }

        public ArrayList getIDList() { return idList; }

        public void setIDList(ArrayList list) { if (list != null) { idList = list; lists[INDEX_ID_LIST] = idList; } }

        public ArrayList getLabelList() { return labelList; }

        public void setLabelList(ArrayList list) { if (list != null) { labelList = list; lists[INDEX_LABEL_LIST] = labelList; } }

        /**
         * A call from the outside.
         * <br>Add a new filelist item. Automatically updates the label list and idlist.
         * <br>VAM will reject the new input if there is any same filelist item.
         * @param file Real file to add.
         * @return true if the new input is successfully added. false if the filelist item cannot be added.
         * @see VirtualAliasManager
         */
        public boolean addFileListItem(File file) {
            // File.equals compares paths, so the same file given as a different path counts as
            // new.
            if (!fileList.contains(file)) {
                if (fileList.add(file)) {
                    String id = vam.getUniqueCode();
                    // add the new filelist item
                    labelList.add(file.getName());
                    idList.add(id);
                    // Each new real file starts with an empty target directory list; the map value
                    // is always {ArrayList of directories, real File}.
                    vam.getAliasMap().put(id, new Object[] { new ArrayList(), file });
                    fireTableRowsInserted(fileList.size() - 1, fileList.size() - 1);
                    return true;
                } else { return false; }
            } else { return false; }
        }
    }

    class DropReceiver implements DropTargetListener {

        public DropReceiver() {}

        public void dragEnter(DropTargetDragEvent dtde) {}

        public void dragOver(DropTargetDragEvent dtde) {}

        public void dropActionChanged(DropTargetDragEvent dtde) {}

        public void dragExit(DropTargetEvent dte) {}

        /**
         * Actions it does when it receives some new files.
         */
        public void drop(DropTargetDropEvent dtde) {
            Object data;

            // The drop is accepted before the local check, so drags from this table onto itself
            // finish without adding their alias files as real files.
            try {
                // indicate that the drop was accepted
                dtde.acceptDrop(dtde.getDropAction());
                // no dragging & dropping from this jtable. only from the outside
                if (!dtde.isLocalTransfer()) {


                    // read data which needed for the VAM displaying
                    data = dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
          
                    // set the data in the list model
                    if (data != null) { parseDroppedItem(data); }

                }

            } catch (Exception e) { e.printStackTrace(); }
            // complete drop transaction
            dtde.dropComplete(true);
        }

    }

}
