/*
 * Builds an options panel with three bordered groups stacked top to bottom: transfer toggles with
 * the Mac file method, the upload, download and bookmark folders with their memory-behaviour
 * choices, and the retry, folder-error and stall-timeout numbers. setup must run first, because it
 * creates every widget before loading stored values into them, and save then reads the widgets
 * back into the Properties. A browse click goes through actionPerformed, which records the clicked
 * button in currentES and schedules run on the event thread; run opens a directory chooser and
 * then clears currentES. The layout helpers move a shared GridBagConstraints in place, so each
 * caller resets gridx or gridy as the helper leaves them.
 */
package velrerix.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import velrerix.macfiles.MacFile;
import velrerix.utils.DigitOnlyStyledDocument;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;
import velrerix.utils.Properties;

/**
 * Options panel for transfer toggles, the upload, download and bookmark folders, and the retry and
 * timeout limits. It is its own Runnable so a browse button can open the folder chooser later on
 * the event thread.
 */
public class FileSettingPanel extends AbstractOptionPanel implements ActionListener, Runnable {

    /**
     * Path text fields; save compares their text with the matching File field to decide whether to
     * rebuild the File.
     */
    private JTextField downloads, bookmarks, uploads;
    private JButton browseDownloadPath, browseBookmarkPath, browseUploadPath;
    private JComboBox downloadsMemoryBehaviour, uploadsMemoryBehaviour;
    private JCheckBox queueCheck, resumeCheck, createMetaInfoFile;
    private JComboBox macFileChoice;
    private JTextField folderErrors, retries, stallTimeout;
    /**
     * Folder last loaded from the properties or picked in the chooser; stays null when the
     * property was absent, in which case save builds a File from the text.
     */
    private File bookmarksDir, downloadsDir, uploadsDir;
    /**
     * Button whose click is waiting for or running the chooser; while it is non-null,
     * actionPerformed drops further clicks.
     */
    private Object currentES;

    /**
     * Order matters: the three create methods make the text fields and combos that
     * loadPathProperties and loadAutoProperties then fill, so loading first would hit null
     * widgets. The check boxes and Mac file combo take their values while being created. The glue
     * takes the leftover height so the groups stay packed at the top.
     */
    @Override
    public void setup(Properties props) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        createTransferCheckPanel(props);
        createPathsPanel(props);
        createAutoPanel(props);
        add(Box.createGlue());
        loadPathProperties(props);
        loadAutoProperties(props);
    }

    /**
     * Must follow setup, since it reads every widget. The behaviour combos hold localized labels,
     * so each selection is compared with the localized text of each key and the key, not the
     * label, is stored.
     */
    @Override
    public void save(Properties props) {
        // A new File is made only when the text was edited or no path was loaded, so a File picked
        // in the chooser is stored as it is.
        if (bookmarksDir == null || !bookmarksDir.getPath().equals(bookmarks.getText()))
            bookmarksDir = new File(bookmarks.getText());
        props.setProperty("Path.Bookmarks", bookmarksDir);
        if (downloadsDir == null || !downloadsDir.getPath().equals(downloads.getText()))
            downloadsDir = new File(downloads.getText());
        props.setProperty("Path.Downloads.Default", downloadsDir);
        if (uploadsDir == null || !uploadsDir.getPath().equals(uploads.getText()))
            uploadsDir = new File(uploads.getText());
        props.setProperty("Path.Uploads.Default", uploadsDir);
        props.setBooleanProperty("Toggle.QueueDownloads", queueCheck.isSelected());
        props.setBooleanProperty("Toggle.AutoResume", resumeCheck.isSelected());
        props.setBooleanProperty("Toggle.CreateMetaInfoFile", createMetaInfoFile.isSelected());
        props.setProperty("MacFileMethod", macFileChoice.getSelectedItem());
        // Only the "LastUsedFolder" label is tested here, so any other selection is stored as
        // "DefaultFolder".
        if (uploadsMemoryBehaviour.getSelectedItem().equals(EncodingUtil.convert(props.getResourceBundle(), "LastUsedFolder")))
            props.setProperty("Path.Uploads.Behaviour", "LastUsedFolder");
        else
            props.setProperty("Path.Uploads.Behaviour", "DefaultFolder");
        // Checked in order; a selection matching neither of the first two labels falls through to
        // "DefaultFolderDontAsk".
        if (downloadsMemoryBehaviour.getSelectedItem().equals(EncodingUtil.convert(props.getResourceBundle(), "LastUsedFolder")))
            props.setProperty("Path.Downloads.Behaviour", "LastUsedFolder");
        else if (downloadsMemoryBehaviour.getSelectedItem().equals(EncodingUtil.convert(props.getResourceBundle(), "DefaultFolderAsk")))
            props.setProperty("Path.Downloads.Behaviour", "DefaultFolderAsk");
        else
            props.setProperty("Path.Downloads.Behaviour", "DefaultFolderDontAsk");
        // Auto
        try {
            // The three values are parsed in turn and the first failure skips the rest: with
            // folderErrors "3" and retries empty, Auto.MaxFolderErrors is stored as 3 while the
            // retry and timeout values stay unchanged. Digit strings too large for an int also
            // throw NumberFormatException.
            props.setIntegerProperty("Auto.MaxFolderErrors", new Integer(folderErrors.getText()));
            props.setIntegerProperty("Auto.DownloadRetries", new Integer(retries.getText()));
            props.setIntegerProperty("Auto.StallTimeout", new Integer(stallTimeout.getText()));
        } catch (NumberFormatException ex) {
            // The failure is only printed to standard output; the path and toggle values stored
            // above are kept.
            System.out.println(ex.toString() + " is not a number");
        }
    }

    /**
     * Only the three browse buttons register this listener in the code shown. A click made while
     * currentES is still set is ignored, so one chooser at a time can be pending.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        if (ae == null)
            return;
        if (currentES != null)
            return;
        currentES = ae.getSource();
        if (currentES != null) {
            // The chooser runs later on the event thread, so the handler returns at once.
            SwingUtilities.invokeLater(this);
        }
    }

    /**
     * Dispatches by object identity against the browse buttons, not by action command. The wait
     * cursor stays set while the modal chooser is open, and a source matching no button still
     * clears currentES.
     */
    @Override
    public void run() {
        if (currentES == null)
            return;
        setCursor(GraphicUtils.WAIT_CURSOR);
        if (currentES == browseBookmarkPath) {
            processBrowseBM();
        } else if (currentES == browseDownloadPath) {
            processBrowseDL();
        } else if (currentES == browseUploadPath) {
            processBrowseUL();
        }
        setCursor(GraphicUtils.DEFAULT_CURSOR);
        // Clearing this last allows the next browse click to open a new chooser.
        currentES = null;
    }

    /**
     * The button and field are disabled while the chooser is open. On cancel directorySelect
     * returns the old File, so its path is written back into the field and replaces any text typed
     * but not yet saved.
     */
    private void processBrowseBM() {
        browseBookmarkPath.setEnabled(false);
        bookmarks.setEnabled(false);
        bookmarksDir = directorySelect(bookmarksDir);
        bookmarks.setText(bookmarksDir.getPath());
        browseBookmarkPath.setEnabled(true);
        bookmarks.setEnabled(true);
    }

    /**
     * Same steps as processBrowseBM, applied to the download field and downloadsDir.
     */
    private void processBrowseDL() {
        browseDownloadPath.setEnabled(false);
        downloads.setEnabled(false);
        downloadsDir = directorySelect(downloadsDir);
        downloads.setText(downloadsDir.getPath());
        browseDownloadPath.setEnabled(true);
        downloads.setEnabled(true);
    }

    /**
     * Same steps as processBrowseBM, applied to the upload field and uploadsDir.
     */
    private void processBrowseUL() {
        browseUploadPath.setEnabled(false);
        uploads.setEnabled(false);
        uploadsDir = directorySelect(uploadsDir);
        uploads.setText(uploadsDir.getPath());
        browseUploadPath.setEnabled(true);
        uploads.setEnabled(true);
    }

    /**
     * Opens a directories-only chooser starting at current and returns the chosen folder only on
     * approval; cancelling or closing the dialog returns current unchanged, which may be null.
     */
    protected File directorySelect(File current) {
        PRFileChooser fileChooser = new PRFileChooser(current);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogTitle(EncodingUtil.convert(Main.rsrcb, "ChooseDirectory"));
        if (fileChooser.showDialog(this, EncodingUtil.convert(Main.rsrcb, "Select")) != JFileChooser.APPROVE_OPTION)
            return current;
        return fileChooser.getSelectedFile();
    }

    /**
     * Stored paths are cast to File; a missing one leaves its text field empty and its File field
     * null. Behaviour keys are turned into localized labels to select a combo item; with a
     * non-editable JComboBox a label not in the list leaves the selection on the first item added.
     */
    private void loadPathProperties(Properties props) {
        bookmarksDir = (File)props.getProperty("Path.Bookmarks");
        if (bookmarksDir != null)
            bookmarks.setText(bookmarksDir.getPath());
        downloadsDir = (File)props.getProperty("Path.Downloads.Default");
        if (downloadsDir != null)
            downloads.setText(downloadsDir.getPath());
        uploadsDir = (File)props.getProperty("Path.Uploads.Default");
        if (uploadsDir != null)
            uploads.setText(uploadsDir.getPath());
        downloadsMemoryBehaviour.setSelectedItem(EncodingUtil.convert(props.getResourceBundle(), props.getStringProperty("Path.Downloads.Behaviour")));
        uploadsMemoryBehaviour.setSelectedItem(EncodingUtil.convert(props.getResourceBundle(), props.getStringProperty("Path.Uploads.Behaviour")));
    }

    /**
     * The retry count is read as a string, while the other two are read as ints and turned back
     * into text.
     */
    private void loadAutoProperties(Properties props) {
        retries.setText(props.getStringProperty("Auto.DownloadRetries"));
        folderErrors.setText((new Integer(props.getIntegerProperty("Auto.MaxFolderErrors"))).toString());
        stallTimeout.setText((new Integer(props.getIntegerProperty("Auto.StallTimeout"))).toString());
    }

    /**
     * Each folder takes three grid rows: a label and behaviour combo, a label and stretched path
     * field, then a browse button under the field aligned right. gridwidth and gridheight stay at
     * their default of 1, so each += moves one cell; the rows run from 0 to 8 for uploads,
     * downloads and bookmarks in that order.
     */
    private void createPathsPanel(Properties props) {
        ResourceBundle rb = props.getResourceBundle();
        JPanel pathsPanel = new JPanel();
        pathsPanel.setBorder(BorderFactory.createTitledBorder
                (BorderFactory.createEtchedBorder(), EncodingUtil.convert(rb, "whereFiles")));
        pathsPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;

        downloads = new JTextField();
        downloads.setFont((Font) Main.rlo.getProperty("Font.gui"));
        bookmarks = new JTextField();
        bookmarks.setFont((Font) Main.rlo.getProperty("Font.gui"));
        uploads = new JTextField();
        uploads.setFont((Font) Main.rlo.getProperty("Font.gui"));
        browseDownloadPath = new JButton(EncodingUtil.convert(rb, "menuBrowse") + " ...");
        // Action commands are set, but run picks the handler by comparing the source object, not
        // by this string.
        browseDownloadPath.setActionCommand("BrowseDownloadPath");
        browseBookmarkPath = new JButton(EncodingUtil.convert(rb, "menuBrowse") + " ...");
        browseBookmarkPath.setActionCommand("BrowseBookmarkPath");
        browseUploadPath = new JButton(EncodingUtil.convert(rb, "menuBrowse") + " ...");
        browseUploadPath.setActionCommand("BrowseUploadPath");
        // combo boxes
        uploadsMemoryBehaviour = new JComboBox();
        uploadsMemoryBehaviour.addItem(EncodingUtil.convert(rb, "LastUsedFolder"));
        uploadsMemoryBehaviour.addItem(EncodingUtil.convert(rb, "DefaultFolder"));
        // Capping the maximum size at the preferred size keeps the combo from stretching in its
        // cell.
        uploadsMemoryBehaviour.setMaximumSize(uploadsMemoryBehaviour.getPreferredSize());
        downloadsMemoryBehaviour = new JComboBox();
        downloadsMemoryBehaviour.addItem(EncodingUtil.convert(rb, "LastUsedFolder"));
        downloadsMemoryBehaviour.addItem(EncodingUtil.convert(rb, "DefaultFolderAsk"));
        downloadsMemoryBehaviour.addItem(EncodingUtil.convert(rb, "DefaultFolderDontAsk"));
        downloadsMemoryBehaviour.setMaximumSize(downloadsMemoryBehaviour.getPreferredSize());
        // build gui
        gbc.anchor = GridBagConstraints.WEST;
        pathsPanel.add(new JLabel(EncodingUtil.convert(rb, "uploads") + ": "), gbc);
        gbc.gridx += gbc.gridwidth;
        pathsPanel.add(uploadsMemoryBehaviour, gbc);

        gbc.gridx = 0; gbc.gridy += gbc.gridheight; // new line
        pathsPanel.add(new JLabel(EncodingUtil.convert(rb, "uploadsDefaultDir") + ": "), gbc);
        gbc.gridx += gbc.gridwidth;
        // Only the path field fills horizontally; fill goes back to NONE before the button so the
        // button keeps its own width.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        pathsPanel.add(uploads, gbc);
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy += gbc.gridheight; // next line
        gbc.anchor = GridBagConstraints.EAST;
        pathsPanel.add(browseUploadPath, gbc);

        gbc.gridx = 0; gbc.gridy += gbc.gridheight; // new line
        gbc.anchor = GridBagConstraints.WEST;
        pathsPanel.add(new JLabel(EncodingUtil.convert(rb, "downloads")+": "), gbc);
        gbc.gridx += gbc.gridwidth;
        pathsPanel.add(downloadsMemoryBehaviour, gbc);

        gbc.gridx = 0; gbc.gridy += gbc.gridheight; // new line
        pathsPanel.add(new JLabel(EncodingUtil.convert(rb, "downloadsDefaultDir")+": "), gbc);
        gbc.gridx += gbc.gridwidth;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        pathsPanel.add(downloads, gbc);
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy += gbc.gridheight; // next line
        gbc.anchor = GridBagConstraints.EAST;
        pathsPanel.add(browseDownloadPath, gbc);

        gbc.gridx = 0; gbc.gridy += gbc.gridheight; // new line
        gbc.anchor = GridBagConstraints.WEST;
        pathsPanel.add(new JLabel(EncodingUtil.convert(rb, "bookmarks") + ": "), gbc);
        // Same column as gridx += gridwidth would give, because gridwidth is still 1.
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        pathsPanel.add(bookmarks, gbc);
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy += gbc.gridheight; // next line
        gbc.anchor = GridBagConstraints.EAST;
        pathsPanel.add(browseBookmarkPath, gbc);

        // set action listeners
        browseDownloadPath.addActionListener(this);
        browseBookmarkPath.addActionListener(this);
        browseUploadPath.addActionListener(this);

        add(pathsPanel);
    }

    /**
     * Three rows of glue, label and right-aligned number field; addRow moves gridy down one each
     * time and returns gridx to 0, giving rows 0, 1 and 2.
     */
    private void createAutoPanel(Properties props) {
        ResourceBundle rb = props.getResourceBundle();
        JPanel autoPanel = new JPanel();
        autoPanel.setLayout(new GridBagLayout());
        autoPanel.setBorder(BorderFactory.createTitledBorder
                (BorderFactory.createEtchedBorder(), EncodingUtil.convert(rb, "auto")));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;

        // Four-column field; the text is filled later by loadAutoProperties and parsed in save.
        retries = new JTextField(new DigitOnlyStyledDocument(), "", 4);
        retries.setFont((Font) Main.rlo.getProperty("Font.gui"));
        retries.setHorizontalAlignment(SwingConstants.RIGHT);
        retries.setToolTipText(EncodingUtil.convert(rb, "tooltipRetry"));
        folderErrors = new JTextField(new DigitOnlyStyledDocument(), "", 4);
        folderErrors.setFont((Font) Main.rlo.getProperty("Font.gui"));
        folderErrors.setHorizontalAlignment(SwingConstants.RIGHT);
        folderErrors.setToolTipText(EncodingUtil.convert(rb, "tooltipFolderError"));
        stallTimeout = new JTextField(new DigitOnlyStyledDocument(), "", 4);
        stallTimeout.setFont((Font) Main.rlo.getProperty("Font.gui"));
        stallTimeout.setHorizontalAlignment(SwingConstants.RIGHT);
        stallTimeout.setToolTipText(EncodingUtil.convert(rb, "tooltipStallTimeout"));

        addRow(autoPanel, Box.createHorizontalGlue(),
            new JLabel(EncodingUtil.convert(rb, "transRetries") + ": "), retries, gbc);
        addRow(autoPanel, Box.createHorizontalGlue(),
            new JLabel(EncodingUtil.convert(rb, "folderErrMax") + ": "), folderErrors, gbc);
        addRow(autoPanel, Box.createHorizontalGlue(),
            new JLabel(EncodingUtil.convert(rb, "stalledTransTimeout") + ": "), stallTimeout, gbc);

        add(autoPanel);
    }

    /**
     * Grid traced from initGridBagContraints: glue at (0,0) with weight 100, queue at (1,0),
     * resume at (2,0), meta-info at (1,1), the method row at (1,2) spanning three columns, and
     * glue at (4,2) with weight 100. The check boxes get weight 0, so extra width goes to the two
     * glue columns and the controls stay centred.
     */
    private void createTransferCheckPanel(Properties props) {
        ResourceBundle rb = props.getResourceBundle();
        JPanel tcPanel = new JPanel();
        tcPanel.setBorder(BorderFactory.createTitledBorder
           (BorderFactory.createEtchedBorder(), EncodingUtil.convert(rb, "OptionGroupTitle.Transfer")));

        queueCheck = new JCheckBox(EncodingUtil.convert(rb, "queueDown"));
        queueCheck.setToolTipText(EncodingUtil.convert(rb, "tooltipOptionQueue"));
        queueCheck.setSelected(props.getBooleanProperty("Toggle.QueueDownloads"));
        resumeCheck = new JCheckBox(EncodingUtil.convert(rb, "optionAutoResume"));
        resumeCheck.setToolTipText(EncodingUtil.convert(rb, "tooltipAutoResume"));
        resumeCheck.setSelected(props.getBooleanProperty("Toggle.AutoResume"));
        createMetaInfoFile = new JCheckBox(EncodingUtil.convert(rb, "optionCreateMetaInfoFile"));
        createMetaInfoFile.setToolTipText(EncodingUtil.convert(rb, "tooltipCreateMetaInfoFile"));
        createMetaInfoFile.setSelected(props.getBooleanProperty("Toggle.CreateMetaInfoFile"));
        // combo boxes
        macFileChoice = new JComboBox(MacFile.getSupportedMacFileMethods());
        macFileChoice.setToolTipText(EncodingUtil.convert(rb, "tooltipMacFileMethods"));
        macFileChoice.setMaximumSize(macFileChoice.getPreferredSize());
        macFileChoice.setSelectedItem(props.getProperty("MacFileMethod"));
        // buildGUI
        tcPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        initGridBagContraints(gbc);
        gbc.weightx = 100;
        tcPanel.add(Box.createHorizontalGlue(), gbc);

        gbc.weightx = 0;
        gbc.gridx += gbc.gridwidth;
        // Saves column 1, because addRowDefault leaves gridx on column 2 and only moves gridy.
        int oGridX = gbc.gridx;
        addRowDefault(tcPanel, queueCheck, resumeCheck, gbc);
        gbc.gridy += gbc.gridheight;
        gbc.gridx = oGridX;
        tcPanel.add(createMetaInfoFile, gbc);
        JPanel buttomPanel = new JPanel();
        buttomPanel.setLayout(new BoxLayout(buttomPanel, BoxLayout.X_AXIS));
        buttomPanel.add(new JLabel(EncodingUtil.convert(rb, "transMethod") + ": "));
        buttomPanel.add(macFileChoice);
        buttomPanel.add(Box.createHorizontalGlue());
        gbc.gridx = oGridX;
        gbc.gridy += gbc.gridheight; // next line
        // The method row spans three columns, so the closing glue lands at column 1 + 3 = 4;
        // gridwidth is set back to 1 for it.
        gbc.gridwidth = 3;
        tcPanel.add(buttomPanel, gbc);
        gbc.gridx += gbc.gridwidth;
        gbc.gridwidth = 1;
        gbc.weightx = 100;
        tcPanel.add(Box.createHorizontalGlue(), gbc);

        add(tcPanel);
    }

    /**
     * Resets the constraints to cell (0,0), single span, unit weights, no fill and west anchor.
     */
    private void initGridBagContraints (GridBagConstraints gbc) {
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = gbc.gridwidth = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
    }

    /**
     * With an incoming weightx of 1.0, c1 gets weight 5.0 and fills its cell, while c2
     * (right-aligned) and c3 (left-aligned) get 1.0 each. Afterwards gridx and weightx are
     * restored and gridy moves down one, but fill stays NONE and anchor stays WEST for the next
     * call.
     */
    private void addRow(Container p, Component c1, Component c2,
                        Component c3, GridBagConstraints gbc) {
        int oriGridX = gbc.gridx;
        double oriWX = gbc.weightx;

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = oriWX * 5.0;
        p.add(c1, gbc);
        gbc.gridx += gbc.gridwidth;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = oriWX;
        p.add(c2, gbc);
        gbc.gridx += gbc.gridwidth;
        gbc.anchor = GridBagConstraints.WEST;
        p.add(c3, gbc);

        gbc.gridx = oriGridX;
        gbc.gridy += gbc.gridheight; // next line
    }

    /**
     * Places c1 right-aligned and c2 with the given anchor and weight 100, then restores gridx,
     * weightx and anchor and moves gridy down one row.
     */
    private void addRow(Container p, Component c1, Component c2,
                        GridBagConstraints gbc, int anchor) {
        int oriGridX = gbc.gridx;
        double oriWX = gbc.weightx;
        int oriAnchor = gbc.anchor;

        gbc.anchor = GridBagConstraints.EAST;
        p.add(c1, gbc);
        gbc.weightx = 100.0;
        gbc.gridx += gbc.gridwidth;
        gbc.anchor = anchor;
        p.add(c2, gbc);

        gbc.gridx = oriGridX;
        gbc.weightx = oriWX;
        gbc.gridy += gbc.gridheight; // next line
        gbc.anchor = oriAnchor;
    }

    /**
     * Puts two components side by side and moves gridy down one, but leaves gridx on the second
     * column, so the caller must set gridx back itself.
     */
    private void addRowDefault(Container p, Component c1, Component c2,
                               GridBagConstraints gbc) {
        p.add(c1, gbc);
        gbc.gridx += gbc.gridwidth;
        p.add(c2, gbc);

        gbc.gridy += gbc.gridheight; // next line
    }

}
