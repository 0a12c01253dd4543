/*
 * Builds a non-modal about dialog with a license notice, an authors area and a program and Java
 * version text, and drives an optional StaffRoll from the dialog's window events. Construct with a
 * non-null bundle, call setStaffRoll if a roll is wanted, then createInterface, then show. The
 * staff roll must already be set when createInterface runs for its component to be placed. Closing
 * hides the dialog, stops the roll and disposes the dialog; iconifying stops the roll and
 * restoring starts it again.
 */
package velrerix.client;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

import velrerix.utils.EncodingUtil;
import velrerix.utils.GraphicUtils;

public class AboutInterface implements WindowListener
{
    /*
    	Displays the about information in a dialog.
    */
    public static final String RBKEY_ABOUT = "about";
    private static final int TEXT_AREA_COLUMNS = 60;

    // instance data
    private Frame owner;
    private ResourceBundle rb;

    private JDialog dialog;
    private JButton showGPL;
    private JButton contactInfo;
    private JButton copyVerInfo;
    private JButton closeButton;

    /**
     * Optional animated roll. When it is null at createInterface time, a scrolling text area of
     * the Authors text is placed instead, and the start and stop calls are skipped.
     */
    private StaffRoll staffRoll;

    private JTextArea version;

    public AboutInterface(Frame owner, ResourceBundle rb)
    {
        // Checked here so a missing bundle fails at construction, before any label lookup; owner
        // is not checked.
        if (rb == null)
        {
            throw new NullPointerException(this.getClass().getName() + ": " + " The ResourceBundle reference is null!");
        }
        this.owner = owner;
        this.rb = rb;
    }

    public void createInterface()
    {
        dialog = new JDialog(owner, EncodingUtil.convert(rb, RBKEY_ABOUT));
        dialog.addWindowListener(this);

        System.out.println("okici");

        // components creation
        Border loweredBoder = BorderFactory.createCompoundBorder(
        BorderFactory.createLoweredBevelBorder(),
        BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // Margin used only by the fallback authors area.
        Insets commonMargin = new Insets(8, 8, 8, 8);

        // copyright notice
        JTextArea copyright = new JTextArea(7, TEXT_AREA_COLUMNS);
        copyright.setOpaque(false);
        copyright.setLineWrap(true);
        copyright.setWrapStyleWord(true);
        copyright.setEditable(false);
        copyright.setFont( (Font) Main.rlo.getProperty("Font.text"));
        copyright.setText(EncodingUtil.convert(rb, "CopyrightNotice"));
        // Titled etched frame on the outside, with the shared lowered bevel and 8-pixel padding
        // inside it.
        copyright.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), EncodingUtil.convert(rb, "LicenseTitle")	), loweredBoder));

        // version
        version = new JTextArea(3, TEXT_AREA_COLUMNS);
        // Non-opaque so the dialog background shows through, like the other text areas.
        version.setOpaque(false);
        version.setLineWrap(true);
        version.setEditable(false);
        version.setFont( (Font) Main.rlo.getProperty("Font.text"));
        // Built from the caption Main supplies and the running JVM's java.version property, one
        // item per line, filling the three rows.
        version.setText(
        "Program version: " + Main.getVersionCaption() + "\n" +
        "Java version: " +     System.getProperty("java.version") + "\n" +
        "http://www.project-home.example");
        version.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), EncodingUtil.convert(rb, "VersionTitle")), loweredBoder));

        showGPL = new JButton("GPL ...");
        contactInfo = new JButton("Contact ...");
        copyVerInfo = new JButton("Copy version information");
        // end of components creation

        // creation of the panel that acts as the dialog's content pane.
        JPanel contentPane = new JPanel();
        dialog.setContentPane(contentPane);
        contentPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        GridBagLayout layout =  new GridBagLayout();
        contentPane.setLayout(layout);
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx = 0; gbc.gridy = 0;

        contentPane.add(copyright, gbc);
        ++gbc.gridy;
        gbc.anchor = gbc.EAST;
        gbc.anchor = gbc.CENTER;

        if (staffRoll != null)
        {
            ++gbc.gridy;
            contentPane.add(staffRoll.getStaffRollComponent(), gbc);
        }
        else
        {
            // Fallback when no roll was set: five visible rows of the Authors text, scrolled to
            // the top by the caret reset.
            JTextArea altStaffRoll = new JTextArea(5, 0);
            altStaffRoll.setMargin(commonMargin);
            altStaffRoll.setFont( (Font) Main.rlo.getProperty("Font.text"));
            altStaffRoll.setOpaque(false);
            altStaffRoll.setLineWrap(true);
            altStaffRoll.setWrapStyleWord(true);
            altStaffRoll.setEditable(false);
            altStaffRoll.setText(EncodingUtil.convert(rb, "Authors"));
            altStaffRoll.setCaretPosition(0);            ++gbc.gridy;
            // Only the authors pane stretches horizontally. Fill is restored to NONE after adding
            // it, so the version area keeps its preferred width.
            gbc.fill = gbc.HORIZONTAL;

            JScrollPane rollPane = new JScrollPane(altStaffRoll);
            Border outBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), EncodingUtil.convert(rb, "AuthorsTitle"));
            rollPane.setBorder(BorderFactory.createCompoundBorder(outBorder, rollPane.getBorder() ));
            // Pins the minimum to the preferred size so GridBagLayout does not shrink the scroll
            // pane when space is short.
            rollPane.setMinimumSize(rollPane.getPreferredSize());
            rollPane.setOpaque(false);
            // The viewport is cleared too; otherwise its own background would hide the transparent
            // text area.
            rollPane.getViewport().setOpaque(false);

            contentPane.add(rollPane, gbc);
            gbc.fill = gbc.NONE;
        }

        ++gbc.gridy;
        gbc.anchor = gbc.EAST;
        gbc.anchor = gbc.CENTER;
        // version
        ++gbc.gridy;
        contentPane.add(version, gbc);
        ++gbc.gridy;
        gbc.anchor = gbc.EAST;
        gbc.anchor = gbc.CENTER;

        // end of the dialog's content pane creation
        dialog.pack();

        // Packs before centering so the dialog has its final size when placed.
        dialog.pack();
        GraphicUtils.setLocationToCenterOfScreen(dialog);
    }

    public void show()
    {
        // The roll starts only after the dialog becomes visible. Calling show before
        // createInterface fails because dialog is still null.
        dialog.setVisible(true);
        startStaffRoll();
    }

    public void setStaffRoll(StaffRoll sr)
    {
        this.staffRoll = sr;
    }

    public void windowClosed(WindowEvent we)
    {}
    public void windowOpened(WindowEvent we)
    {}

    /**
     * The dialog is hidden, the roll stopped, and only then is the dialog disposed.
     */
    public void windowClosing(WindowEvent we)
    {
        dialog.setVisible(false);
        stopStaffRoll();
        dialog.dispose();
    }

    public void windowActivated(WindowEvent we)
    {}
    public void windowDeactivated(WindowEvent we)
    {}
    /**
     * Pauses the roll while iconified and windowDeiconified restarts it, so start and stop may
     * each be called many times for one dialog.
     */
    public void windowIconified(WindowEvent we)
    {
        stopStaffRoll();
    }
    public void windowDeiconified(WindowEvent we)
    {
        startStaffRoll();
    }

    private void stopStaffRoll()
    {
        if (staffRoll != null)
            staffRoll.stop();

    }
    private void startStaffRoll()
    {
        if (staffRoll != null)
        {
            // Requests a garbage collection before every start, including each restore from
            // iconified.
            System.gc();
            staffRoll.start();
        }
    }

}
