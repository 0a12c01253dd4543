/*
 * Edits a list of banned host addresses in a one-column table, with an input field, add and remove
 * buttons and a help text that can be shown or hidden. The constructor hands both given lists to a
 * BanManager and builds the table model's column over addressStringList. actionPerformed sends
 * each change to the manager, then adjusts the model's row count and fires the row events itself
 * once the manager accepts the change. getModel exposes the manager to callers.
 */
package velrerix.client;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import velrerix.graphics.ArrayListTableModel;
import velrerix.server.BanManager;
import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;

public class BanManagerPanel extends JPanel implements ActionListener
{

    /**
     * Receives every add and remove request made through this panel.
     */
    BanManager manager;
    private ArrayListTableModel tableModel;
    private JButton upButton;
    private JButton downButton;
    private JButton addButton;
    private JButton deleteSelectionButton;

    private JTextField addressInput;
    private JTable table;

    /**
     * Supplies the resource bundle for every label, button and help text lookup.
     */
    Options opt;

    private static final String UP_ICON_FILE_PATH = "velrerix/client/img/Up16.gif";
    private static final String DOWN_ICON_FILE_PATH = "velrerix/client/img/Down16.gif";
    private HelpTextArea helpTextArea;

    private static final int COLUMN_INDEX_ADDRESS = 0;

    public BanManagerPanel(Options opt, java.util.ArrayList addressList, java.util.ArrayList addressStringList)
    {
    this.opt = opt;
    this.manager = new BanManager(addressList, addressStringList);
    // prepareTableModel must run before setupGUIs, which wraps tableModel in the JTable.
    prepareTableModel(addressStringList);
    setupGUIs();
    }

    protected void setupGUIs()
    {
        // creating components for the gui.
    table = new JTable(tableModel);
    table.setFont((Font) Main.rlo.getProperty("Font.gui"));

        ListSelectionModel selectionModel = new DefaultListSelectionModel();
    // Single selection means getSelectedRow names the one row the delete button removes.
    selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setSelectionModel(selectionModel);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(scrollPane.getMinimumSize());

        addButton = new JButton(EncodingUtil.convert(opt.getResourceBundle(), "add"));

    deleteSelectionButton = new JButton(EncodingUtil.convert(opt.getResourceBundle(), "removeSelection"));

    addButton.setActionCommand("add");
    addButton.addActionListener(this);

    deleteSelectionButton.setActionCommand("deleteSelection");
    deleteSelectionButton.addActionListener(this);


    JButton toggleHelpButton = new JButton(EncodingUtil.convert(opt.getResourceBundle(), "toggleHelpButton"));
        toggleHelpButton.setActionCommand("toggleHelp");
        toggleHelpButton.addActionListener(this);

        // creating the input field for adding hosts.
        addressInput = new JTextField(20);
	addressInput.setFont((Font) Main.rlo.getProperty("Font.gui"));

    // help text area

        helpTextArea = new HelpTextArea(
                       EncodingUtil.convert(opt.getResourceBundle(),"BanManagerHelpText"));
        // Hidden until the help button toggles it.
        helpTextArea.setVisible(false);

        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // adding components
    gbc.gridx = 0;
        gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weighty = 1;
    gbc.weightx = 10;
        // Row 0 places glue with weightx 10 beside the help button with weightx 1, which pushes
        // the button toward the right.
        add(Box.createHorizontalGlue(), gbc);
    gbc.gridx += gbc.gridwidth;
    gbc.weightx = 1;
        add(toggleHelpButton, gbc);

        gbc.gridy += gbc.gridheight;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        // The previous insets are saved and restored, so only the help area gets the 8-pixel
        // border.
        Insets oldInsets = gbc.insets;
        gbc.insets = new Insets(8, 8, 8,8);
        add(helpTextArea, gbc);
        gbc.insets = oldInsets;

        gbc.gridx = 0;
        gbc.gridy += gbc.gridheight;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
    gbc.weightx = 1;
    // Row 2: the table spans both columns, and its weighty of 100 against 1 elsewhere gives it
    // most of the extra height.
    gbc.weighty = 100;
        gbc.fill = GridBagConstraints.BOTH;
        add(scrollPane, gbc);

    gbc.gridx = 0;
    gbc.gridy += gbc.gridheight;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    // Row 3 puts the input field and add button at the left of column 0 and the delete button at
    // the right of column 1.
    gbc.insets = new Insets(4,0,8,0);

        JPanel inputPanel = new JPanel();
        inputPanel.setLayout( new BoxLayout(inputPanel, BoxLayout.X_AXIS));
        inputPanel.add(addressInput);
        inputPanel.add(Box.createHorizontalStrut(4));
        inputPanel.add(addButton);

    add(inputPanel, gbc);

    gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.EAST;
    add(deleteSelectionButton, gbc);



    }


    public BanManager getModel()
    {
        return manager;
    }

    // Handling events.


    public void actionPerformed(ActionEvent ae)
    {
        String command = ae.getActionCommand();

        if (command.equals("add"))
        {
            String tempAddress = addressInput.getText();

            // An empty field does nothing; the text is passed on untrimmed.
            if (!tempAddress.equals(""))
            {
                try
                {

                    // The manager may refuse an address with IllegalArgumentException. In that
                    // case the row count is not changed and the text stays in the field.
                    manager.addBannedHostAddress(tempAddress);

            // control the number of rows.
            tableModel.setRowCount(tableModel.getRowCount() + 1);
                    // The row count is raised by one and an insertion is reported at the new last
                    // index; with 3 rows, the count becomes 4 and row 3 is announced.
                    tableModel.fireTableRowsInserted(tableModel.getRowCount() - 1,
                                                     tableModel.getRowCount() - 1);

                    addressInput.setText("");
                }
                catch (IllegalArgumentException iae)
                {
                    // rejected addresses are ignored.
                }
            }
        }
        else if (command.equals("deleteSelection"))
        {
            int selectedRow = table.getSelectedRow();
            // -1 means no row is selected. Otherwise the selected view index is passed straight to
            // the manager as the list position.
            if (selectedRow != -1)
            {
                manager.removeBannedIPAddress(selectedRow);
                // The count drops by one before the deletion at the selected index is announced.
                tableModel.setRowCount(tableModel.getRowCount() - 1);
                tableModel.fireTableRowsDeleted(selectedRow, selectedRow);

            }
        }
        else if (command.equals("toggleHelp"))
        {
            helpTextArea.setVisible(! helpTextArea.isVisible());
        }
    }

    // ---- Private methods. ----

    private void prepareTableModel(ArrayList addresses)
    {
    tableModel = new ArrayListTableModel();
    tableModel.addColumn(EncodingUtil.convert(opt.getResourceBundle(), "BanTargetAddress"),
                         addresses);

    }

    private void createImageIconButtons()
    {
        // Icons are loaded from the class path through the system class loader, then both buttons
        // have their margins removed.
        upButton = new JButton(new ImageIcon(
                           ClassLoader.getSystemResource(UP_ICON_FILE_PATH)));

        downButton = new JButton(new ImageIcon(
                            ClassLoader.getSystemResource(DOWN_ICON_FILE_PATH)));

         GraphicUtils.removeButtonMargin(upButton);
         GraphicUtils.removeButtonMargin(downButton);
    }


    private int calculateDefaultPreferredTableHeight(JTable table)
    {
        // Eight rows' worth of height; a 16-pixel row with a 1-pixel margin gives 136.
        int heightUnit = table.getRowHeight() + table.getRowMargin();
        return heightUnit * 8;
    }

}
