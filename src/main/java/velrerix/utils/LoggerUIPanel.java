/*
 * Builds a Swing panel of log-file settings and turns the chosen options into a dated log file
 * path. An enable checkbox and a details toggle sit above a hidden panel with the folder field,
 * browse button, month-folder checkbox, folder-name format, and file-name format and extension
 * choosers. Events reach no-argument handlers through a map from action command to reflected
 * method. loadSettings and saveSettings move field text, chooser indices and checkbox states to
 * and from Properties.
 */
package velrerix.utils;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class LoggerUIPanel extends JPanel implements ActionListener {
	public final static String KEY_FILE_EXTENSION_LABEL = "velrerix.util.LoggerUIPanel_FileExtensionLabel";

	public final static String KEY_CHECK_LOG_AVAILABILITY = "velrerix.util.LoggerUIPanel_CheckLogAvailability";

	public final static String KEY_LOG_FOLDER_LABEL = "velrerix.util.LoggerUIPanel_LogFolderLabel";

	public final static String KEY_LOG_FOLDER_BROWSE = "velrerix.util.LoggerUIPanel_LogFolderBrowse";

	public final static String KEY_CHECK_CREATE_FOLDER_PER_MONTH = "velrerix.util.LoggerUIPanel_CheckCreateFolderPerMonth";

	public final static String KEY_FOLDER_NAME_FORMAT_LABEL = "velrerix.util.LoggerUIPanel_FolderNameFormatLabel";

	public final static String KEY_FILE_NAME_FORMAT_LABEL = "velrerix.util.LoggerUIPanel_FileNameFormatLabel";

	/**
	 * Date patterns for the monthly subfolder; the chooser lists them in this order, so its
	 * selected index is an index into this array.
	 */
	public final static String[] FOLDER_NAME_FORMATS = new String[] {
			"yyyyMM", "yyyy-MM" };

	public final static String[] FILE_NAME_FORMATS = new String[] { "dd",
			"yyyyMMdd", "yyyy-MM-dd", "MMM-dd-yyyy" };

	/**
	 * Extensions offered after the no-extension entry, so chooser index 1 is ".txt" and 2 is
	 * ".log"; index 0 yields an empty extension.
	 */
	public final static String[] FILE_EXTENSIONS = new String[] { ".txt",
			".log" };

	private String fileName;

	private String folderName;

	/**
	 * Taken once at construction and used only to render the sample names in the format choosers.
	 */
	private Date currentDate;

	private SimpleDateFormat simpleDateFormat;

	private JCheckBox checkMonthPerFolder;

	private JComboBox fileNameFormatChooser;

	private JComboBox folderNameFormatChooser;

	private JTextField logFolderField;

	private JButton browseButton;

	private JCheckBox checkLogAvailable;

	/**
	 * Components enabled when logging is switched on; the folder-name label and chooser are left
	 * out so processSeparateFolderCheck can set them from the month-folder checkbox.
	 */
	private Component[] logCheckEnableGroup;

	/**
	 * Components disabled when logging is switched off, which includes the folder-name controls.
	 */
	private Component[] logCheckDisableGroup;

	/**
	 * Folder-name label and chooser, enabled only while the month-folder checkbox is selected.
	 */
	private Component[] folderCheckGroup;

	private JPanel detailControlGroupPanel;

	private static String approveButtonText;

	private JFileChooser fileChooser;

	private JComboBox fileExtensionChooser;

	private String nonExtensionLabel;

	private JButton toggleShowDetails;

	private Map actionMethodContainer;

	/**
	 * All controls are built before associateActionCommandsWithMethods, which sets commands and
	 * listeners on them. No settings are loaded here, so loadSettings must follow.
	 */
	public LoggerUIPanel(Properties props) {
		ResourceBundle rb = props.getResourceBundle();

		currentDate = new GregorianCalendar().getTime();

		// One formatter is reused for every sample name; each applyPattern replaces the previous
		// pattern.
		SimpleDateFormat sdf = new SimpleDateFormat();

		int strutUnit = 16;

		detailControlGroupPanel = new JPanel();
		detailControlGroupPanel.setLayout(new BoxLayout(detailControlGroupPanel, BoxLayout.Y_AXIS));

		checkLogAvailable = new JCheckBox(EncodingUtil.convert(rb,
				KEY_CHECK_LOG_AVAILABILITY));
		// Sizes the checkbox at its minimum so layouts that use preferred sizes show it no larger;
		// the label, field and browse button below get the same treatment.
		checkLogAvailable.setPreferredSize(checkLogAvailable.getMinimumSize());
		
		toggleShowDetails = new JButton(EncodingUtil.convert(rb,"toggleShowDetails"));
		
		JPanel logFolderLocationPanel = new JPanel();
		logFolderLocationPanel.add(Box.createHorizontalStrut(strutUnit));
		JLabel logFolderLocationLabel = new JLabel(EncodingUtil.convert(rb,
				KEY_LOG_FOLDER_LABEL)
				+ ": ");
		logFolderLocationLabel.setPreferredSize(logFolderLocationLabel
				.getMinimumSize());
		logFolderLocationPanel.add(logFolderLocationLabel);
		logFolderField = new JTextField(24);
		logFolderField.setPreferredSize(logFolderField.getMinimumSize());
		logFolderLocationPanel.add(logFolderField);
		browseButton = new JButton(EncodingUtil.convert(rb,
				KEY_LOG_FOLDER_BROWSE));
		browseButton.setPreferredSize(browseButton.getMinimumSize());
		logFolderLocationPanel.add(browseButton);
		detailControlGroupPanel.add(logFolderLocationPanel);

		checkMonthPerFolder = new JCheckBox(EncodingUtil.convert(rb,
				KEY_CHECK_CREATE_FOLDER_PER_MONTH));

		JPanel checkMonthPerFolderPanel = new JPanel();
		((FlowLayout) checkMonthPerFolderPanel.getLayout())
				.setAlignment(FlowLayout.LEFT);
		checkMonthPerFolderPanel.add(Box.createHorizontalStrut(strutUnit));
		checkMonthPerFolderPanel.add(checkMonthPerFolder);
		detailControlGroupPanel.add(checkMonthPerFolderPanel);

		JLabel folderNameFormatLabel = new JLabel(EncodingUtil.convert(rb,
				KEY_FOLDER_NAME_FORMAT_LABEL)
				+ ": ");
		folderNameFormatChooser = createFolderNameFormatChooser(sdf);
		checkMonthPerFolderPanel.add(folderNameFormatLabel);
		checkMonthPerFolderPanel.add(folderNameFormatChooser);

		JPanel fileNamePanel = new JPanel();
		fileNamePanel.add(Box.createHorizontalStrut(strutUnit));
		JLabel fileNameFormatLabel = new JLabel(EncodingUtil.convert(rb,
				KEY_FILE_NAME_FORMAT_LABEL)
				+ ": ");
		fileNamePanel.add(fileNameFormatLabel);
		fileNameFormatChooser = createFileNameFormatChooser(sdf);
		fileNamePanel.add(fileNameFormatChooser);
		JLabel fileExtensionLabel = new JLabel(EncodingUtil.convert(rb,
				KEY_FILE_EXTENSION_LABEL)
				+ ": ");
		fileNamePanel.add(fileExtensionLabel);
		fileExtensionChooser = createFileExtensionChooser(props);
		fileNamePanel.add(fileExtensionChooser);
		detailControlGroupPanel.add(fileNamePanel);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		JPanel checkLogAvailablePanel = new JPanel();
		((FlowLayout) checkLogAvailablePanel.getLayout())
				.setAlignment(FlowLayout.LEFT);
		checkLogAvailablePanel.add(checkLogAvailable);
		checkLogAvailablePanel.add(toggleShowDetails);
		add(checkLogAvailablePanel);
		((FlowLayout) logFolderLocationPanel.getLayout())
				.setAlignment(FlowLayout.LEFT);
		((FlowLayout) fileNamePanel.getLayout()).setAlignment(FlowLayout.LEFT);

		add(detailControlGroupPanel);
		// The details start hidden; the toggle button or enabling logging shows them.
		detailControlGroupPanel.setVisible(false);

		approveButtonText = EncodingUtil.convert(rb, "Select");

		logCheckEnableGroup = new Component[] { checkMonthPerFolder,
				logFolderLocationLabel, logFolderField, browseButton,
				fileNameFormatLabel, fileNameFormatChooser, fileExtensionLabel,
				fileExtensionChooser };
		logCheckDisableGroup = new Component[] { checkMonthPerFolder,
				logFolderLocationLabel, logFolderField, browseButton,
				fileNameFormatLabel, fileNameFormatChooser,
				folderNameFormatLabel, folderNameFormatChooser,
				fileExtensionLabel, fileExtensionChooser };
		folderCheckGroup = new Component[] { folderNameFormatLabel,
				folderNameFormatChooser };
		associateActionCommandsWithMethods();

	}

	/**
	 * Each control gets a command string that is also a key in actionMethodContainer, which
	 * actionPerformed uses to find the handler.
	 */
	private void associateActionCommandsWithMethods() {
		actionMethodContainer = new HashMap();

		browseButton.setActionCommand("browseLogFolderLocation");
		checkMonthPerFolder.setActionCommand("checkFolderSeparete");
		checkLogAvailable.setActionCommand("checkLogAvailable");
		toggleShowDetails.setActionCommand("toggleShowDetails");

		// Methods are looked up by name with no parameters on the runtime class; if one lookup
		// throws, the error is printed and the entries after it are not added.
		try {
			actionMethodContainer.put("browseLogFolderLocation", this
					.getClass().getDeclaredMethod("processBrowseAction", null));
			actionMethodContainer.put("checkFolderSeparete", this.getClass()
					.getDeclaredMethod("processSeparateFolderCheck", null));
			actionMethodContainer.put("checkLogAvailable", this.getClass()
					.getDeclaredMethod("processLogAvailableCheck", null));
			actionMethodContainer.put("toggleShowDetails", this.getClass()
					.getDeclaredMethod("processToggleShowDetailsAction", null));
		} catch (Exception e) {
			System.out.println("[LoggerUIPanel] " + e.getMessage());
			e.printStackTrace();
		}

		browseButton.addActionListener(this);
		checkMonthPerFolder.addActionListener(this);
		checkLogAvailable.addActionListener(this);
		toggleShowDetails.addActionListener(this);

	}

	/**
	 * Returns a combo box of currentDate formatted with each FOLDER_NAME_FORMATS pattern, in array
	 * order, so a selected index maps back to its pattern.
	 */
	JComboBox createFolderNameFormatChooser(SimpleDateFormat sdf) {
		String[] texts = new String[FOLDER_NAME_FORMATS.length];
		for (int t = 0; t < texts.length; t++) {
			sdf.applyPattern(FOLDER_NAME_FORMATS[t]);

			texts[t] = sdf.format(currentDate);
		}
		return new JComboBox(texts);
	}

	JComboBox createFileNameFormatChooser(SimpleDateFormat sdf) {
		String[] texts = new String[FILE_NAME_FORMATS.length];
		for (int t = 0; t < texts.length; t++) {
			sdf.applyPattern(FILE_NAME_FORMATS[t]);

			texts[t] = sdf.format(currentDate);
		}
		return new JComboBox(texts);
	}

	/**
	 * Puts the localised no-extension label at index 0 and then each FILE_EXTENSIONS entry, and
	 * keeps the label so getSelectedFileExtension can recognise it.
	 */
	JComboBox createFileExtensionChooser(Properties props) {
		ResourceBundle rb = props.getResourceBundle();
		JComboBox comboBox = new JComboBox();
		nonExtensionLabel = EncodingUtil.convert(rb, "non-extension");
		comboBox.addItem(nonExtensionLabel);

		for (int i = 0; i < FILE_EXTENSIONS.length; i++) {
			comboBox.addItem(FILE_EXTENSIONS[i]);
		}
		return comboBox;
	}

	/**
	 * Maps the chooser selection to the suffix appended to the file name: the no-extension label
	 * and a missing chooser both give an empty string.
	 */
	public String getSelectedFileExtension() {
		if (fileExtensionChooser != null) {
			String itemName = fileExtensionChooser.getSelectedItem().toString();
			if (itemName.equals(nonExtensionLabel))
				return "";
			else
				return itemName;
		} else
			return "";
	}

	/**
	 * Uses a folder named ServerLog under the working directory when no path is stored, and index
	 * 0 or false for other missing keys. Any parse or range failure on an index is swallowed,
	 * leaving that chooser's current selection; the checkbox keys must hold Boolean values.
	 */
	public void loadSettings(Properties props) {
		logFolderField.setText(getPropertyOrDefault(props,
				"ServerLogFolderPath",
				System.getProperty("user.dir").toString() + File.separator
						+ "ServerLog").toString());
		try {
			folderNameFormatChooser.setSelectedIndex(Integer
					.parseInt(getPropertyOrDefault(props,
							"ServerLogFolderNameFormatIndex", new Integer(0))
							.toString()));
		} catch (Exception e) {
		}

		try {
			fileNameFormatChooser.setSelectedIndex(Integer
					.parseInt(getPropertyOrDefault(props,
							"ServerLogFileNameFormatIndex", new Integer(0))
							.toString()));
		} catch (Exception e) {
		}

		try {
			fileExtensionChooser.setSelectedIndex(Integer
					.parseInt(getPropertyOrDefault(props,
							"ServerLogFileExtensionIndex", new Integer(0))
							.toString()));
		} catch (Exception e) {
		}
		
		checkLogAvailable.setSelected(((Boolean) getPropertyOrDefault(props,
				"ServerLogEnabled", new Boolean(false))).booleanValue());
		checkMonthPerFolder.setSelected(((Boolean) getPropertyOrDefault(props,
				"ServerLogFolderOptionCheck", new Boolean(false))).booleanValue());

		// Applies the enabled states for the restored checkboxes without changing detail panel
		// visibility.
		initialLogAvailableCheck();
		
	}

	/**
	 * Returns the stored value when it is non-null, otherwise the given default.
	 */
	private Object getPropertyOrDefault(Properties props, String key,
			Object defaultValue) {
		Object value = props.getProperty(key);
		if (value != null) {
			return value;
		} else
			return defaultValue;
	}

	/**
	 * Stores indices as Integer and checkbox states as booleans under the keys loadSettings reads,
	 * so a save then load restores the same selections.
	 */
	public void saveSettings(Properties props) {
		props.setProperty("ServerLogFolderPath", logFolderField.getText());
		props.setProperty("ServerLogFolderNameFormatIndex", new Integer(folderNameFormatChooser
				.getSelectedIndex()));
		props.setProperty("ServerLogFileNameFormatIndex", new Integer(fileNameFormatChooser
				.getSelectedIndex()));
		props.setProperty("ServerLogFileExtensionIndex", new Integer(fileExtensionChooser
				.getSelectedIndex()));
		props.setProperty("ServerLogEnabled", checkLogAvailable
				.isSelected());
		props.setProperty("ServerLogFolderOptionCheck", checkMonthPerFolder
				.isSelected());
	}

	public void setLogFolderPath(String path) {

	}

	/**
	 * The choosers show the formats with the date of construction; the folder and file names are
	 * formatted with today's date, so a log made on a new day or month gets that date's names.
	 */
	public String getCurrentFormattedFolderName() {
		return new SimpleDateFormat(FOLDER_NAME_FORMATS[folderNameFormatChooser.getSelectedIndex()]).format(new Date());
	}

	public void setFolderName(String name) {

	}

	public String getLogFolderFieldPath() {
		return logFolderField.getText();
	}

	public void setLogFolderFieldPath(String path) {
		if (path != null)
			logFolderField.setText(path);
	}

	/**
	 * Formats today's date with the selected file pattern, indexing FILE_NAME_FORMATS by the
	 * chooser index as the folder name does.
	 */
	public String getCurrentFormattedFileName() {
		return new SimpleDateFormat(FILE_NAME_FORMATS[fileNameFormatChooser.getSelectedIndex()]).format(new Date());
	}

	public void setFileName(String name) {

	}

	public boolean isFolderSeparated() {
		return checkMonthPerFolder.isSelected();
	}

	/**
	 * Makes missing directories, then the file; createNewFile leaves an existing file untouched,
	 * so calls on the same day return the same file. Without month folders the file goes straight
	 * into the folder field path.
	 */
	public File createLogFile() throws IOException {
		File file = null;
		if (isFolderSeparated()) {
			file = new File(getLogFolderFieldPath() + File.separator
					+ getCurrentFormattedFolderName());
			file.mkdirs();
			File logfile = new File(file, getCurrentFormattedFileName()
					+ getSelectedFileExtension());
			logfile.createNewFile();
			return logfile;
		} else {
			file = new File(getLogFolderFieldPath() + File.separator
					+ getCurrentFormattedFileName()
					+ getSelectedFileExtension());
			file.getParentFile().mkdirs();
			file.createNewFile();
			return file;
		}
	}

	/**
	 * Builds the same path as createLogFile without touching the disk; with folder /logs, month
	 * folders on, yyyy-MM, yyyy-MM-dd and extension index 2, it is /logs, the year-month, then the
	 * year-month-day plus .log.
	 */
	public String getFullLogFilePath() {
		String path = getLogFolderFieldPath();
		if (isFolderSeparated()) {
			path += File.separator;
			path += getCurrentFormattedFolderName();
		}
		path += File.separator;
		path += getCurrentFormattedFileName();

		path += getSelectedFileExtension();

		return path;
	}

	public boolean isLogFilingEnabled() {
		return checkLogAvailable.isSelected();
	}

	/**
	 * Creates the directory chooser on first use and reuses it; it opens at the folder field's
	 * path and copies an approved directory back into the field.
	 */
	protected void processBrowseAction() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			DirectoryOnlyFileFilter dirOnly = new DirectoryOnlyFileFilter();
			fileChooser.setFileFilter(dirOnly);
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		// set initial path
		fileChooser.setCurrentDirectory(new File(getLogFolderFieldPath()));
		if (fileChooser.showDialog(this, approveButtonText) == JFileChooser.APPROVE_OPTION) {
			setLogFolderFieldPath(fileChooser.getSelectedFile().getPath());
		}
	}

	protected void processSeparateFolderCheck() {
		setComponentsEnabled(folderCheckGroup, checkMonthPerFolder.isSelected());
	}
	
	protected void processToggleShowDetailsAction() {
		detailControlGroupPanel.setVisible(!detailControlGroupPanel.isVisible());
	}

	private void setComponentsEnabled(Component[] comps, boolean on) {
		for (int c = 0; c < comps.length; c++) {
			comps[c].setEnabled(on);
		}
	}

	private void setMinSizeAsPreSize(JComponent target) {
		target.setPreferredSize(target.getMinimumSize());
	}

	/**
	 * Turning logging on enables the settings, reapplies the month-folder rule and shows the
	 * details; turning it off disables every setting but leaves the details as they were.
	 */
	protected void processLogAvailableCheck() {
		if (checkLogAvailable.isSelected()) {
			setComponentsEnabled(logCheckEnableGroup, true);
			processSeparateFolderCheck(); // consider the status of
			// checkMonthPerFolder
			
			detailControlGroupPanel.setVisible(true);
		} else
			setComponentsEnabled(logCheckDisableGroup, false);
	}

	/**
	 * Same enabling logic as processLogAvailableCheck but never shows the details, for use after
	 * loading settings.
	 */
	private void initialLogAvailableCheck() {
		if (checkLogAvailable.isSelected()) {
			setComponentsEnabled(logCheckEnableGroup, true);
			processSeparateFolderCheck(); // consider the status of
			// checkMonthPerFolder
		} else
			setComponentsEnabled(logCheckDisableGroup, false);
	}

	/**
	 * Invokes the method stored under the event's action command on this panel; unmapped commands
	 * are ignored and reflection or handler exceptions are printed, not rethrown.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae != null) {
			Object methodCandidate = actionMethodContainer.get(ae
					.getActionCommand());
			if (methodCandidate != null && methodCandidate instanceof Method) {
				try {
					((Method) methodCandidate).invoke(this, null);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows only directories in the browse dialog, matching the chooser's directories-only
	 * selection mode.
	 */
	class DirectoryOnlyFileFilter extends FileFilter {

		public boolean accept(File file) {
			if (file.isDirectory()) {
				return true;
			} else
				return false;
		}

		public String getDescription() {
			return "directory filter";
		}

	}
}
