/*
 * Builds a form on a four-column grid: label, an input spanning columns 1 and 2, and browse
 * buttons in column 3. It keeps the trash folder field and button enabled in step with their
 * checkbox. The component fields stay null until setup has run, so every getter and setter needs
 * setup called first. setup loads the checkbox state and save writes it back; callers read the
 * other values through the getters. Neither browse button gets a listener in this class.
 */
package velrerix.client;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import velrerix.utils.DigitOnlyStyledDocument;
import velrerix.utils.EncodingUtil;
import velrerix.utils.Properties;

/**
 * Settings panel for the server's name, description, port, shared home folder, trash folder, admin
 * nick and auto-start options. Most initial values come from Main.rlo. Only TrashDirActive is read
 * from or written to the props given to setup and save.
 */
class ServerBasicInfoSettingPanel
                                 extends AbstractOptionPanel
                                 implements ActionListener {
    
    private JButton 
        browseTrashDir, browseButton;
    private JTextField trashDirectoryInput;
    private JCheckBox trashDirActivationCheck;
    private JTextField homeDirectory, serverPort, 
                       serverDescription, serverName, 
                       adminNick;
    private JCheckBox autoStart, adminAutoConnect;
    
    /**
     * Builds no components; they are created later by setup.
     */
    public ServerBasicInfoSettingPanel () {
    	super();
    }
    
    /**
     * Initial texts and checkbox states come from Main.rlo; props only supplies the resource
     * bundle used for label texts.
     */
    private void createComponents (Properties props) {
        ResourceBundle rb = props.getResourceBundle();
        setBorder (BorderFactory.createEmptyBorder (8, 8, 8, 8));
        setLayout (new GridBagLayout ());
        GridBagConstraints gbc = new GridBagConstraints ();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;

        // 25 is the column count that sets the field's preferred width.
        serverName = new JTextField (
            Main.rlo.getStringProperty ("ServerName"), 25);
    	serverName.setFont((Font) Main.rlo.getProperty("Font.gui"));
        serverDescription = new JTextField (
            Main.rlo.getStringProperty ("ServerDescription"), 25);
    	serverDescription.setFont((Font) Main.rlo.getProperty("Font.gui"));
        serverPort = new JTextField (new DigitOnlyStyledDocument(), 
            Main.rlo.getStringProperty ("ServerPort"), 5);
        serverPort.setFont((Font) Main.rlo.getProperty("Font.gui"));
        serverPort.setHorizontalAlignment (JTextField.RIGHT);
        String dirPath = null;
        // The path is expected as a File; if it is missing or the cast fails, the exception is
        // swallowed and the field starts with null text.
        Object dirObj = Main.rlo.getProperty ("Path.ServerHome");
        try {
        	if(dirObj != null) 
        		dirPath = ((File)dirObj).getPath ();
        } catch (Exception e) {/* do nothing*/}
        homeDirectory = new JTextField (dirPath, 25);
        homeDirectory.setFont((Font) Main.rlo.getProperty("Font.gui"));
        browseButton = new JButton (EncodingUtil.convert (rb, "menuBrowse") + " ...");
        
        trashDirActivationCheck = new JCheckBox ();
        // Checkbox clicks reach actionPerformed, which enables or disables the trash field and
        // button.
        trashDirActivationCheck.addActionListener(this);
        // Reset so that a missing trash path does not reuse the home path read above.
        dirPath = null;
        dirObj = Main.rlo.getProperty ("Path.TrashDir");
        try {
        	if(dirObj != null) 
        		dirPath = ((File)dirObj).getPath ();
        } catch (Exception e) {/* do nothing*/}
        trashDirectoryInput = new JTextField(dirPath, 25);
        trashDirectoryInput.setFont((Font) Main.rlo.getProperty("Font.gui"));
    	browseTrashDir = new JButton (EncodingUtil.convert (rb, "menuBrowse") + " ...");
        
        adminNick = new JTextField (Main.rlo.getStringProperty ("AdminNick"), 25);
        adminNick.setFont((Font) Main.rlo.getProperty("Font.gui"));
        
        autoStart = new JCheckBox ();
        autoStart.setSelected (Main.rlo.getBooleanProperty ("ServerAutoStart"));
        
        adminAutoConnect = new JCheckBox ();
        adminAutoConnect.setSelected (
            Main.rlo.getBooleanProperty ("AdminAutoConnect"));

        // Glue at row 0 with weighty 10 takes spare height; together with the matching glue after
        // the last row, the form stays vertically centred.
        gbc.weighty = 10;
        add(Box.createVerticalGlue(), gbc);
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        // gridheight is 1, so the first form row goes to row 1, below the glue.
        gbc.gridy += gbc.gridheight;
        add (new JLabel (EncodingUtil.convert (rb, "serverName") + ": "), gbc);
        // The field spans columns 1 and 2, leaving column 3 for the browse buttons.
        gbc.gridwidth = 2;
        gbc.gridx ++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add (serverName, gbc);

        gbc.gridy ++;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add (new JLabel (EncodingUtil.convert (rb, "serverDescription") + ": "), gbc);
        gbc.gridwidth = 2;
        gbc.gridx ++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add (serverDescription, gbc);

        gbc.gridy ++;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        // fill is still NONE from the row above, so the port field keeps its five-column width
        // instead of stretching like the other text fields.
        add (new JLabel (EncodingUtil.convert (rb, "ServerPort") + ": "), gbc);
        gbc.gridx ++;
        gbc.gridwidth = 2;
        add (serverPort, gbc);

        gbc.gridy ++;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        add (new JLabel (EncodingUtil.convert (rb, "shareFilesFrom") + ": "), gbc);
        gbc.gridx ++;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add (homeDirectory, gbc);
        // gridx becomes 1 + 2 = 3, which puts the browse button in the last column.
        gbc.gridx += gbc.gridwidth;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        add (browseButton, gbc);
        
        gbc.gridx = 0;
        gbc.gridy ++;
        // gridwidth is still 1 from the browse button, so each trash widget takes one column:
        // checkbox in 1, field in 2, button in 3. This makes the trash field narrower than the
        // home field above it.
        add(new JLabel (EncodingUtil.convert (rb, "TrashDir") + ": "), gbc);
        
        gbc.gridx ++;
        // The checkbox is centred in its cell, then the anchor goes back to WEST for the rest of
        // the row.
        gbc.anchor = GridBagConstraints.CENTER;
        add(trashDirActivationCheck, gbc);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx ++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(trashDirectoryInput, gbc);
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx ++;
        add (browseTrashDir, gbc);

        gbc.gridy ++;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add (new JLabel(EncodingUtil.convert (rb, "adminNick") + ": "), gbc);
        gbc.gridwidth = 2;
        gbc.gridx ++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add (adminNick, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy ++;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add (new JLabel(EncodingUtil.convert (rb, "autoStart")), gbc);
        gbc.gridwidth = 2;
        gbc.gridx ++;
        add (autoStart, gbc);

        gbc.gridy ++;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        add (new JLabel(EncodingUtil.convert (rb, "autoConnectAsAdmin")), gbc);
        gbc.gridwidth = 2;
        gbc.gridx ++;
        add (adminAutoConnect, gbc);

        // The closing glue row fills both directions and balances the top glue.
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy += gbc.gridheight;
        gbc.gridx = 0;
        gbc.weighty = 10;
        add(Box.createVerticalGlue(), gbc);
    }

	/**
	 * Only the trash checkbox registers this listener, so other sources are ignored.
	 */
	public void actionPerformed(ActionEvent ae) {
        if (ae.getSource () == trashDirActivationCheck) {
        	setTrashDirComponentsActivation(trashDirActivationCheck.isSelected());
        }
	}
    /**
     * Leaves the checkbox itself enabled so the user can switch the field back on.
     */
    protected void setTrashDirComponentsActivation(boolean state) {
    	trashDirectoryInput.setEnabled(state);
        browseTrashDir.setEnabled(state);
	}

	private void loadSettings(Properties props) {
    	boolean trashDirCheck = props.getBooleanProperty("TrashDirActive");
    	trashDirActivationCheck.setSelected(trashDirCheck);
    	// setSelected does not fire an ActionEvent, so the field and button are synced here
    	// explicitly.
    	setTrashDirComponentsActivation(trashDirCheck);
    }

    /**
     * Order matters: loadSettings uses the checkbox that createComponents builds.
     */
    public void setup(Properties props) {
    	createComponents(props);
    	loadSettings(props);
    }

	/**
	 * Only the checkbox state is stored; the texts and other flags are read by callers through the
	 * getters.
	 */
	public void save(Properties props) {
		props.setBooleanProperty("TrashDirActive", trashDirActivationCheck.isSelected());
	}

	/**
	 * Returns the raw text without parsing; it may be empty.
	 */
	protected String getPortString() {
		return serverPort.getText();
	}

	protected String getServerName() {
		return serverName.getText();
	}

	protected String getServerDescription() {
		return serverDescription.getText();
	}

	protected String getHomeDirectoryPath() {
		return homeDirectory.getText();
	}

	protected void setHomeDirectoryPath(String path) {
		homeDirectory.setText(path);
	}

	protected void setTrashDirectoryPath(String path) {
		trashDirectoryInput.setText(path);
	}

	protected String getTrashDirectoryPath() {
		return trashDirectoryInput.getText();
	}

	protected boolean isTrashDirectoryEnabled() {
		return trashDirActivationCheck.isSelected();
	}

	protected boolean isAutoStart() {
		return autoStart.isSelected();
	}

	protected String getAdminNick() {
		return adminNick.getText();
	}

	protected boolean isAdminAutoConnect() {
		return adminAutoConnect.isSelected();
	}

	/**
	 * Unlike setTrashDirComponentsActivation, this also toggles the checkbox. Passing true enables
	 * the field even when the box is unchecked.
	 */
	protected void setTrashDirGUIsEnabled(boolean state){
		browseTrashDir.setEnabled(state);
		trashDirActivationCheck.setEnabled(state);
		trashDirectoryInput.setEnabled(state);
	}

	protected void setHomeDirGUIsEnabled(boolean state){
		browseButton.setEnabled(state);
		homeDirectory.setEnabled(state);
	}

	/**
	 * Callers get the live components. Calling setSelected on this checkbox does not go through
	 * actionPerformed, so the field and button are not synced.
	 */
	protected JCheckBox getTrashDirCheckBox() {
		return trashDirActivationCheck;
	}

	protected JTextField getServerNameInputField() {
		return serverName;
	}

	protected JTextField getServerDescriptionInputField() {
		return serverDescription;
	}

	protected JButton getBrowseTrashDirButton() {
		return browseTrashDir;
	}

	protected JButton getBrowseHomeDirButton() {
		return browseButton;
	}

	protected JTextField getHomeDirInputField() {
		return homeDirectory;
	}

	protected JTextField getTrashDirInputField() {
		return trashDirectoryInput;
	}

	protected JCheckBox getAutoStartCheckBox() {
		return autoStart;
	}

	protected JTextField getAdminNickInputField() {
		return adminNick;
	}

	protected JCheckBox getAdminAutoConnectCheckBox() {
		return adminAutoConnect;
	}
}
