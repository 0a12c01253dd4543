package velrerix.client;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import velrerix.utils.EncodingUtil;

public class ServerTrackerPanel extends JPanel {
	//fields
	static ResourceBundle rbundle;
	/**
	 * Four tracker slots. The constructor's loop bound of 4 must match these sizes.
	 */
	JTextField[] addresses = new JTextField[4];
	JPasswordField[] passwords = new JPasswordField[4];
	
	/**
	 * The slot index 0 to 3 is appended, so the third address fires "ActivateTrackerAddress2".
	 */
	static final String COMMAND_ACTIVATE_TRACKER_ADDRESS = "ActivateTrackerAddress";
	static final String COMMAND_ACTIVATE_TRACKER_PASSWORD = "ActivateTrackerPassword";
	
	//constructor for the panel. reads from resource bundle and configs accordingly
	ServerTrackerPanel(ActionListener actionListener) {
		rbundle = Main.rsrcb;
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		
		// The grid starts at column 1 and row 1, and addRow returns to column 1 for each row.
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		
		for(int i = 0; i < 4; i++) {
			addresses[i] = new JTextField((String)Main.rlo.getProperty("ServerTrackerAddress"+i), 15);
			addresses[i].setActionCommand(COMMAND_ACTIVATE_TRACKER_ADDRESS + i);
			addresses[i].addActionListener(actionListener);		
	
			passwords[i] = new JPasswordField((String)Main.rlo.getProperty("ServerTrackerPassword"+i), 15);
			passwords[i].setActionCommand(COMMAND_ACTIVATE_TRACKER_PASSWORD + i);
			passwords[i].addActionListener(actionListener);
			
			addRow(i, gbc);
		}
		// Only the last glue row has weight, so it takes the spare space and keeps the field rows
		// packed at the top.
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		addRow(Box.createGlue(), Box.createGlue(), Box.createGlue(), Box.createGlue(), gbc);	//add a huge space
	}
	
	//view can be split into two columns, address of server and password of server
	//adds a row onto panel of address of server and password 
	void addRow(int i, GridBagConstraints gbc) {
		addRow(new JLabel(EncodingUtil.convert(rbundle, "address") + ": "), addresses[i], 
				new JLabel(EncodingUtil.convert(rbundle, "password") + ": "), passwords[i], gbc);
	}
	
	//basic rows to add panel, called by above
	void addRow(Component label, Component value, Component label2, Component value2, GridBagConstraints gbc) {
		// Fills four cells left to right, then points gbc at column 1 of the next row.
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		add(label, gbc);
		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.EAST;
		add(value, gbc);
		gbc.gridx++;
		gbc.fill = GridBagConstraints.NONE;
		add(label2, gbc);
		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(value2, gbc);
		gbc.gridx = 1;
		gbc.gridy++;
	}
	
}
