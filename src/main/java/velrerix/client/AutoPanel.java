/*
 * Builds a small form for three numeric automation settings: transfer retries, maximum folder
 * errors and the stalled-transfer timeout. The constructor lays out label and field rows with
 * addRow and fills the fields from Main.rlo through setup. actionPerformed writes the fields back
 * to Main.rlo only when it receives the "Save" command.
 */
package velrerix.client;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import velrerix.utils.DigitOnlyStyledDocument;
import velrerix.utils.EncodingUtil;

class AutoPanel extends JPanel implements ActionListener {
    /**
     * Captured from Main.rsrcb once, when the class is initialized.
     */
    private static final ResourceBundle rsrcb = Main.rsrcb;


    JTextField folderErrors,retries,stallTimeout;

    AutoPanel() {
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(new GridBagLayout());
        // Four-column, right-aligned fields backed by DigitOnlyStyledDocument models.
        retries = new JTextField(new DigitOnlyStyledDocument(),"",4);
        retries.setHorizontalAlignment(JTextField.RIGHT);
        folderErrors = new JTextField(new DigitOnlyStyledDocument(),"",4);
        folderErrors.setHorizontalAlignment(JTextField.RIGHT);
        stallTimeout = new JTextField(new DigitOnlyStyledDocument(),"",4);
        stallTimeout.setHorizontalAlignment(JTextField.RIGHT);
        retries.setToolTipText(EncodingUtil.convert(rsrcb, "tooltipRetry"));
        folderErrors.setToolTipText(EncodingUtil.convert(rsrcb, "tooltipFolderError"));
        stallTimeout.setToolTipText(EncodingUtil.convert(rsrcb, "tooltipStallTimeout"));

        gbc.gridx = 0; gbc.gridy = 0;
        gbc.weightx = 1; gbc.weighty = 1;

        addRow(new JLabel(
                    EncodingUtil.convert(rsrcb, "transRetries") + ": "
               ), retries, gbc);
        addRow(new JLabel(
                    EncodingUtil.convert(rsrcb, "folderErrMax") + ": "
               ), folderErrors, gbc);
        addRow(new JLabel(
                    EncodingUtil.convert(rsrcb, "stalledTransTimeout") + ": "
               ), stallTimeout, gbc);

        // addRow leaves gridx at 1 and gridy at 3, so this puts the glue at column 2, row 3. Its
        // weight of 20 against the rows' 1 takes most of the spare space, keeping the form rows
        // near the top left.
        gbc.gridx++;

        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 20; gbc.weighty = 20;
        add(Box.createGlue(), gbc);
        setup(Main.rlo);

    }

    public void actionPerformed(ActionEvent e) {
        if(e.getActionCommand().equals("Save")) {
            // Fields are parsed in order, and a failure skips the rest while earlier values stay
            // stored. For example, an empty retries field saves the folder error limit only.
            try {
                Main.rlo.setIntegerProperty("Auto.MaxFolderErrors", new Integer(folderErrors.getText()));
                Main.rlo.setIntegerProperty("Auto.DownloadRetries", new Integer(retries.getText()));
                Main.rlo.setIntegerProperty("Auto.StallTimeout", new Integer(stallTimeout.getText()));
            } catch(NumberFormatException ex) {
                System.out.println(ex.toString() + " is not a number");
            }
        }
    }

    /**
     * Puts the label at column 0 and the value at column 1 of the current row, then advances
     * gridy, leaving gridx at 1.
     */
    void addRow(Component l, Component v, GridBagConstraints gbc) {
        gbc.gridx = 0; gbc.anchor = GridBagConstraints.WEST; gbc.fill = GridBagConstraints.NONE;
        add(l, gbc); gbc.gridx++; add(v, gbc); gbc.gridy++;
    }

    /**
     * Reads from Main.rlo, not from the options argument. Retries is taken as a string, and the
     * other two as integers converted to text.
     */
    void setup(Options options) {
        retries.setText(Main.rlo.getStringProperty("Auto.DownloadRetries"));
        folderErrors.setText(new Integer(Main.rlo.getIntegerProperty("Auto.MaxFolderErrors")).toString());
        stallTimeout.setText(new Integer(Main.rlo.getIntegerProperty("Auto.StallTimeout")).toString());
    }
}
