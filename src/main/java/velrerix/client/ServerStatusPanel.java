/*
 * Builds a Swing panel that shows server status as label and value pairs, plus a column of numeric
 * input fields for access limits. The constructor first takes the resource bundle, then builds
 * eleven captions and their value labels. It then lays out a wide lower area holding status rows 2
 * to 10 and the input panel, with a row below it for the "since" and address pairs. Callers write
 * live numbers through getValues() and read limits back with getAccessConfigurationValue().
 * setEnabled() and reset() queue their changes on the event dispatch thread, while setVisible()
 * acts at once.
 */
package velrerix.client;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import velrerix.utils.DigitOnlyStyledDocument;
import velrerix.utils.EncodingUtil;
import velrerix.utils.Properties;

/* Main status panel in the client gui.
 */
public final class ServerStatusPanel extends JPanel {

	/**
	 * Placeholder for the two text values, address and "since". All counter values start as "0"
	 * instead.
	 */
	protected final static String defaultCompoundValue = "--";
	/**
	 * Indices shared by labels and values. Index N is the position of key serverStatus_N in
	 * makeLabels(). Indices 0 and 1 go in the lower row, and 2 to 10 go in the left status box.
	 */
	public static final int SERVER_ADDRESS 			= 0;
	public static final int SINCE 						= 1;
	public static final int CURRENTLY_CONNECTED 		= 2;
	public static final int DOWNLOADS_IN_PROGRESS 		= 3;
	public static final int UPLOADS_IN_PROGRESS 		= 4;
	public static final int DOWNLOADS_IN_QUEUE 			= 5;
	public static final int UPLOADS_IN_QUEUE 			= 6;
	public static final int DOWNLOAD_COUNTER 			= 7;
	public static final int UPLOAD_COUNTER 			= 8;
	public static final int CONNECTION_PEAK 			= 9;
	public static final int CONNECTION_COUNTER			= 10;

	/**
	 * Column count passed to each access-limit JTextField.
	 */
	public static final int TEXTFIELD_WIDTH = 4;

	/**
	 * Static, so every instance shares it, and each constructor call replaces it.
	 */
	protected static JLabel[] labels;
	static ResourceBundle rbundle;
	/**
	 * Index c here is also the index of accessConfigFields[c] and of
	 * getAccessConfigurationValue(c). Each entry doubles as the bundle key for that row's caption.
	 */
	static final String[] propertyNames = {
		"MaximumUsers", 
		"MaximumDownloads",
		"MaximumUploads",
		"MaximumDownloadsPerUser",
		"MaximumUpoloadsPerUser",
		"MaximumDownloadQueueSpots",
		"MaximumUploadQueueSpots"};

	/**
	 * Same length and indices as labels, filled by setInitialValues().
	 */
	JLabel[] values;
	/**
	 * Cache that makes getAccessConfigurationPanel() return the same panel once it is set.
	 */
	JPanel accessConfigPanel;
	/**
	 * Stays null until addInputFields() runs, so the enable, disable and value methods need the
	 * panel built first.
	 */
	JTextField[] accessConfigFields;
	
	static String CURRENT_STATUS;
	static String CONTROL_SETTING;
	
	
	/**
	 * rbundle must be set before makeLabels() and makeStatusBottomPanel(), which both read it.
	 * labels and values must exist before the bottom panel, because addRow() reads them by index.
	 */
	ServerStatusPanel(Properties props) {
		rbundle = props.getResourceBundle();	 

		labels = makeLabels();
		values = new JLabel[labels.length];

		setInitialValues(values);
	
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
	
		// Properties that are common for everything to be added
		gbc.weighty = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		// The untouched default insets, used to undo padding set for a single cell.
		Insets oInsets = gbc.insets;
		Insets labelTopInsets = new Insets(0, 4, 0, 0);
		Insets labelEndInsets = new Insets(0, 0, 0, 4);

		// Spacing
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 10.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 5;
		// Spans five columns so it sits above the five cells of the row below: glue, since label
		// and value, address label and value. weighty 10 against 1 gives it most of the extra
		// height.
		add(makeStatusBottomPanel(), gbc);
		
		gbc.gridwidth = 1;
		gbc.weighty = 1;
		gbc.gridy += gbc.gridheight;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;

		// Spacer
		gbc.weightx = 10;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Glue at column 0 with weightx 10 pushes both pairs to the right edge.
		add(Box.createHorizontalGlue(), gbc);	

		// Add the "since" label and value
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx += gbc.gridwidth;
		add(labels[SINCE], gbc);
		gbc.insets = oInsets;
		gbc.gridx += gbc.gridwidth;

		add(values[SINCE], gbc);
	
		// Add the server address label and value
		gbc.insets = labelTopInsets;
		gbc.gridx += gbc.gridwidth;
		add(labels[SERVER_ADDRESS], gbc);
		gbc.insets = oInsets;
		gbc.gridx += gbc.gridwidth;
		// This replaces the insets from two lines up, so the address value gets a 4-pixel right
		// margin.
		gbc.insets = labelEndInsets;
		add(values[SERVER_ADDRESS], gbc);
	}

	public void setVisible(boolean b) {
		for(int i=0;i<values.length;i++) {
			labels[i].setVisible(b);
			values[i].setVisible(b);
		}
	}
	
	/**
	 * b is copied into a final local so the anonymous Runnable can capture it. invokeLater lets
	 * threads other than the event dispatch thread call this method.
	 */
	public void setEnabled(boolean b) {
		final boolean state = b;
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				for(int i=0;i<values.length;i++) {
					labels[i].setEnabled(state);
					values[i].setEnabled(state);
				}
			}
		});
	}
	
	protected JLabel[] makeLabels() {
		// The caption at index N comes from key serverStatus_N plus ": ". This array's length (11)
		// fixes the length of values.
		JLabel[] labels = {
			new JLabel(EncodingUtil.convert(rbundle, "serverStatus_0")+": "),
			new JLabel(EncodingUtil.convert(rbundle, "serverStatus_1")+": "), 
			new JLabel(EncodingUtil.convert(rbundle, "serverStatus_2")+": "),
			new JLabel(EncodingUtil.convert(rbundle, "serverStatus_3")+": "), 
			new JLabel(EncodingUtil.convert(rbundle, "serverStatus_4")+": "), 
			new JLabel(EncodingUtil.convert(rbundle, "serverStatus_5")+": ") ,
			new JLabel(EncodingUtil.convert(rbundle, "serverStatus_6")+": ")  ,
			new JLabel(EncodingUtil.convert(rbundle, "serverStatus_7")+": ")  ,
			new JLabel(EncodingUtil.convert(rbundle, "serverStatus_8")+": ")  ,
			new JLabel(EncodingUtil.convert(rbundle, "serverStatus_9")+": ")  ,
			new JLabel(EncodingUtil.convert(rbundle, "serverStatus_10")+": ") 
		};

		return labels;
	}
	
	private JPanel makeStatusBottomPanel() {
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// An 8-pixel padding placed inside each etched, titled border through a compound border.
		Border commonEmptyBorder = BorderFactory.createEmptyBorder(8,8,8,8);
				
		// Add the current status panel
		JPanel leftStatusPanel = new JPanel(new GridBagLayout());
		leftStatusPanel.setAlignmentY(TOP_ALIGNMENT);
		TitledBorder currentStatusBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder());
		currentStatusBorder.setTitle(EncodingUtil.convert(rbundle, "CurrentServerStatus"));
		leftStatusPanel.setBorder(BorderFactory.createCompoundBorder(currentStatusBorder, commonEmptyBorder));
		GridBagConstraints gbc2 = new GridBagConstraints();
		gbc2.gridwidth = 1;
		gbc2.gridheight = 1;
		gbc2.weightx = 1.0;
		gbc2.gridx = 0;
		gbc2.gridy = 0;
		
		// Add a spacer at the top
		gbc2.weighty= 10.0;
		leftStatusPanel.add(Box.createVerticalGlue(), gbc2);
		gbc2.weighty = 1;
		// gbc is still fresh here, so its gridheight is 1 and the rows start at gridy 1.
		gbc2.gridy += gbc.gridheight;
		// Rows for indices 2 to 10 fill gridy 1 to 9, because each addRow() moves down one row.
		// The -1 code stretches the caption and leaves the value at its natural size.
		for(int i=2;i<labels.length;i++) {
			addRow(leftStatusPanel, i, gbc2, -1);	
 		}
		
 		gbc2.weighty= 10.0;
 		// This glue lands at gridy 10 and gridx 1, since the last addRow() left gridx at 1.
 		// Together with the top glue it centres the rows vertically.
 		leftStatusPanel.add(Box.createVerticalGlue(), gbc2);	
 		gbc2.weighty = 1.0;
 		gbc2.gridy += gbc.gridheight;
		
		// Add the server control panel	
		accessConfigPanel = getAccessConfigurationPanel();
		accessConfigPanel.setAlignmentY(TOP_ALIGNMENT);
		TitledBorder controlSettingsBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder());
		controlSettingsBorder.setTitle(EncodingUtil.convert(rbundle, "ServerControlSettings"));
		accessConfigPanel.setBorder(BorderFactory.createCompoundBorder(controlSettingsBorder, commonEmptyBorder));
		
		// Now add the panels
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 10.0;
		gbc.weighty = 10.0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;
 		// Both boxes have weight 10, so they split the extra width evenly.
 		bottomPanel.add(leftStatusPanel, gbc);
 		gbc.gridx += gbc.gridwidth;
 		bottomPanel.add(accessConfigPanel, gbc);
	 	
	 	return bottomPanel;	
	}
	
	/**
	 * Expects an array of at least two slots. Slots 0 and 1 get "--" and every later slot gets
	 * "0".
	 */
	void setInitialValues(JLabel[] values) {
		values[SINCE] = new JLabel(defaultCompoundValue);
		values[SERVER_ADDRESS] = new JLabel(defaultCompoundValue);
 		for (int i = 2 ; i < values.length ; i++) 
 			values[i] = new JLabel("0");
	}

	/**
	 * Returns the field array itself, so callers change the shown text through these labels.
	 */
	public JLabel[] getValues() {
		return values;
	}
	
	// Add row
	void addRow(int i, GridBagConstraints gbc) {
		// A null panel makes the final overload add to this panel.
		addRow(null, labels[i], values[i], gbc);
	}
	
	void addRow(JPanel panel, int i, GridBagConstraints gbc) {
		addRow(panel, labels[i], values[i], gbc);
	}
	
	// Add row with horizontal filling depending on shouldFill
	// Filling: -1 = label/horizontal, value/none
	// 			 0 = label/none, value/none
	// 			 1 = label/none, value/horizontal
	// 			 2 = label/horizontal, value/horizontal
	void addRow(JPanel panel, int i, GridBagConstraints gbc, int shouldFill) {
		addRow(panel, labels[i], values[i], gbc, shouldFill);
	}
	
	void addRow(Component label, Component value, GridBagConstraints gbc) {
		addRow( null, label, value, gbc);
	}
	
	void addRow(JPanel panel, Component label, Component value, GridBagConstraints gbc){
		// Weights 1 and 1 with fill code 0, so neither cell stretches.
		addRow(panel, label, value, 1, 1, 0, gbc);
	}
	
	void addRow(JPanel panel, Component label, Component value, GridBagConstraints gbc, int shouldFill){
		addRow(panel, label, value, 1, 1, shouldFill, gbc);
	}

	/**
	 * Changes the caller's gbc: it resets gridx to 0, puts the label at column 0 (WEST) and the
	 * value at column 1 (EAST), then moves down one row. Fill codes outside -1, 0, 1 and 2 leave
	 * both cells unstretched. For example, code 1 leaves the label unstretched and stretches the
	 * value.
	 */
	void addRow(JPanel panel, Component label, Component value, int labelWeight, int valueWeight, int shouldFill, GridBagConstraints gbc) {
		if(panel == null) panel = this;
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		switch(shouldFill) {
			case -1:
			case 2:
				gbc.fill = GridBagConstraints.HORIZONTAL;
				break;
			default:
				gbc.fill = GridBagConstraints.NONE;
				break;
		}
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = labelWeight;

		panel.add(label, gbc);
		gbc.gridx++;
		switch(shouldFill) {
			case 1:
			case 2:
				gbc.fill = GridBagConstraints.HORIZONTAL;
				break;
			default:
				gbc.fill = GridBagConstraints.NONE;
				break;
		}
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = valueWeight;

		panel.add(value, gbc);
		// gridheight is 1 here, so the next call lands on the next row, which is how callers stack
		// rows.
		gbc.gridy += gbc.gridheight;
	}

	/**
	 * This method allocates accessConfigFields on every uncached call but does not store the
	 * panel. The caller assigns accessConfigPanel.
	 */
	protected JPanel getAccessConfigurationPanel() throws MissingResourceException {
		if(accessConfigPanel != null) return accessConfigPanel;
		
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		JPanel panel = new JPanel(gbl);
		accessConfigFields = new JTextField[propertyNames.length];

		addInputFields(panel, gbc, propertyNames, TEXTFIELD_WIDTH);

		return panel;
	}

	
	int getAccessConfigurationValue(int index) {
		// Returns -1 for an index past the end; a negative index is not checked. Text that does
		// not parse yields 0: an empty field or digits beyond int range (e.g. "3000000000") throw
		// NumberFormatException.
		if (index > accessConfigFields.length-1) return -1; 
		try {
			return Integer.parseInt(accessConfigFields[index].getText());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private void addInputFields(JPanel panel, GridBagConstraints gbc, String[] propertyNames, int fieldWidth) {
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weighty  = 0.0;
		gbc.weightx  = 1d;

		// One row per name: caption at column 0, field at column 1, then gridy moves down by one.
		for (int c = 0; c < propertyNames.length; c++) {
			gbc.gridx=0;
			gbc.anchor = GridBagConstraints.WEST;
			panel.add(new JLabel(EncodingUtil.convert(rbundle, propertyNames[c])), gbc);

			gbc.gridx=1;
			gbc.anchor = GridBagConstraints.EAST;
			// Uses a DigitOnlyStyledDocument as the field's model, starting empty and fieldWidth
			// columns wide.
			accessConfigFields[c] = new JTextField(new DigitOnlyStyledDocument(), "", fieldWidth);
			// Font comes from Main.rlo under "Font.gui" and must be a java.awt.Font, or the cast
			// fails.
			accessConfigFields[c].setFont((Font)Main.rlo.getProperty("Font.gui"));
			accessConfigFields[c].setHorizontalAlignment(SwingConstants.RIGHT);
			panel.add(accessConfigFields[c], gbc);
			
			gbc.gridy++;
		}
	}
	
	// Sets all values to "0" or the compound values to "--"
	public void reset() {
		// Queued on the event dispatch thread, like setEnabled(), so any thread may call it.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				values[SERVER_ADDRESS].setText(defaultCompoundValue);
				values[SINCE].setText(defaultCompoundValue);
				for (int i = 2; i < values.length; i++) {
					values[i].setText("0");
				}
			}
		});
	}

	// Disables all input fields
	void disableInputFields() {
		// Needs accessConfigFields to be built, which the constructor does through
		// getAccessConfigurationPanel().
		for (int i = 0; i < accessConfigFields.length; i++) {
			accessConfigFields[i].setEnabled(false);
		}
	}
	
	// Enables all input fields
	void enableInputFields() {
		for (int i = 0; i < accessConfigFields.length; i++) {
			accessConfigFields[i].setEnabled(true);
		}
	}
}
