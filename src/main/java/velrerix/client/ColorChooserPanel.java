/*
 * Builds an options panel of small colored swatches that edit two color groups: the text-region
 * colors (foreground, background, selection) and eight active and deactive colors for user roles.
 * Clicking a swatch opens a color chooser on a worker thread. A changed color is stored as the
 * swatch's background, and a client-property tag on the swatch decides which group's reflect and
 * undo buttons get enabled. Reflect pushes the swatch colors live without saving: the text group
 * goes into Swing's UIDefaults, and the role group goes to every connection pane's user list. Undo
 * restores the swatches from the stored configuration or from the setup snapshot, and saving
 * writes each swatch's RGB under a Color.* key before re-applying the text colors. All swatches,
 * buttons and flags are static, so setup must run before any static method reads them.
 */
package velrerix.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

import velrerix.utils.ColorSamples;
import velrerix.utils.EncodingUtil;
import velrerix.utils.Properties;

/**
 * Acts as the mouse listener for every swatch and as the action listener for the reflect and undo
 * buttons, telling the buttons apart by action command.
 */
public class ColorChooserPanel extends AbstractOptionPanel implements MouseListener, ActionListener {

	/**
	 * isChoosing stays true from a press until that chooser dialog closes; isUIUpdating is true
	 * only while innerReflectUISettings writes UIDefaults, and it makes a nested call return at
	 * once.
	 */
	static boolean isChoosing, isUIUpdating;
	
	/**
	 * Static fields initialise in order, so panelHeight is already 16 when panelWidth reads it,
	 * giving 32 × 16 swatches.
	 */
	static int panelHeight = 16, panelWidth = 2 * panelHeight;
	
	/**
	 * Each swatch keeps its color only as its background, and that background is the value that
	 * gets saved, reflected, compared and restored.
	 */
	static JPanel
		fg, bg, selection, headAdminAC, headAdminDC,
		invisibleAC, invisibleDC, coAdminAC, coAdminDC,
		guestAC, guestDC
	;
	
	/**
	 * Both reset buttons share one ResetButtonListener, which tells them apart by event source.
	 */
	private static JButton resetDefaultCC, resetDefaultPC;

	/**
	 * Each group has a reflect and an undo button; all four start disabled and are enabled when a
	 * swatch in their group changes.
	 */
	protected static JButton uiColorReflectButton, uiColorUndoButton, userColorReflectButton, userColorUndoButton;
	/**
	 * Holds the eight role colors read at setup in the order headAdmin, invisible, coAdmin, guest,
	 * each as active and then deactive; undo2 restores the swatches from it, not from the stored
	 * configuration.
	 */
	private static Color[] tempUserColors;
	/**
	 * For each group, LabelChanged means a swatch was edited since the last full undo, and
	 * TemporaryApplied means the current edits were reflected live; together they decide whether
	 * undo leaves the reflect button on.
	 */
	private static boolean isUserColorTemporaryApplied, isUIColorTemporaryApplied, isUIColorLabelChanged, isUserColorLabelChanged;

	/**
	 * The group tags are compared with equals against the client property, so the key only has to
	 * differ from other client-property keys on these panels.
	 */
	private static final String
		GROUP_UI_COLOR_LABELS = "GROUP_UI_COLOR_LABELS",
		GROUP_USER_COLOR_LABELS = "GROUP_USER_COLOR_LABELS",
		LABEL_GROUP_IDENTITY_KEY
			= "LABEL_GROUP_IDENTITY_KEY_108927629"
	;
	
	/**
	 * Replaces the shared snapshot with an empty array each time an instance is made; setup must
	 * run before undo2, or the swatches would be given null entries.
	 */
	public ColorChooserPanel() {
		tempUserColors = new Color[8];
	}
	
	/**
	 * Shows an instance in a 400 × 400 frame; setup is not called here, so no colors are read from
	 * Main.rlo.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.getContentPane().add(new ColorChooserPanel());
		frame.setSize(400,400);
		frame.setVisible(true);
	}
	
	/**
	 * Every swatch is made here, so all of them share the same preferred size and lowered bevel.
	 */
	public JPanel getLoweredPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		Dimension dim = new Dimension(panelWidth,panelHeight);
		panel.setPreferredSize(dim);
		return panel;
	}
	
	@Override
	public void mousePressed(MouseEvent me) {
		// isChoosing is checked and set here on the event thread and cleared by the worker, so
		// presses are ignored while a chooser dialog is open.
		if (isChoosing) return;
		isChoosing = true;
		// The cast holds because addEventListeners_ registers this listener only on the swatch
		// panels.
		final JComponent c = (JComponent)me.getSource();
		// JColorChooser.showDialog is modal and blocks until closed, so it runs on a new thread
		// and the listener returns at once.
		Thread t = new Thread() { 
			@Override
			public void run() {
				// The dialog starts from the swatch's current color; a null result means it was
				// cancelled.
				Color color = JColorChooser.showDialog(c,null,c.getBackground());
				// Picking the same color counts as no change, so the group's flags and buttons
				// stay as they are.
				if (color != null && !(color.equals(c.getBackground()))) {
					c.setBackground(color);
					c.repaint();
					
					// Conditional statement for button enablement
					Object identityValue = c.getClientProperty(LABEL_GROUP_IDENTITY_KEY);
					// A swatch without a group tag only changes color. TemporaryApplied goes false
					// because the new color is not yet live.
					if (identityValue != null) {
						if (identityValue.equals(GROUP_UI_COLOR_LABELS)) {
							isUIColorLabelChanged = true;
							uiColorReflectButton.setEnabled(true);
							isUIColorTemporaryApplied = false;
							uiColorUndoButton.setEnabled(true);
							
						} else if (identityValue.equals(GROUP_USER_COLOR_LABELS)) {
							isUserColorLabelChanged = true;
							userColorReflectButton.setEnabled(true);
							isUserColorTemporaryApplied = false;
							userColorUndoButton.setEnabled(true);
						}
					}
				}
				// Cleared on every path, cancel included, so the next press can open a new dialog.
				isChoosing = false;
			}
		};
		t.start();
	}
	
	@Override
	public void mouseReleased(MouseEvent me) {}
	
	@Override
	public void mouseClicked(MouseEvent me) {}
	
	@Override
	public void mouseEntered(MouseEvent me) {}
	
	@Override
	public void mouseExited(MouseEvent me) {}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Save stores the colors and applies them, TempRefl and TempRefl2 reflect the text or role
		// group live, and undo and undo2 restore the swatches.
		String command = ae.getActionCommand();

		// Writes the same keys as save but into Main.rlo, then reads the three text colors back
		// from there to apply them; the role colors are stored but not pushed to connection panes
		// here.
		if (command.equals("Save")) {
			Main.rlo.setIntegerProperty("Color.Foreground",fg.getBackground().getRGB());
			Main.rlo.setIntegerProperty("Color.Background",bg.getBackground().getRGB());
			Main.rlo.setIntegerProperty("Color.Selection",selection.getBackground().getRGB());

			Main.rlo.setIntegerProperty("Color.HeadAdminAC",headAdminAC.getBackground().getRGB());
			Main.rlo.setIntegerProperty("Color.HeadAdminDC",headAdminDC.getBackground().getRGB());
			Main.rlo.setIntegerProperty("Color.InvisibleAC",invisibleAC.getBackground().getRGB());
			Main.rlo.setIntegerProperty("Color.InvisibleDC",invisibleDC.getBackground().getRGB());
			Main.rlo.setIntegerProperty("Color.CoAdminAC",coAdminAC.getBackground().getRGB());
			Main.rlo.setIntegerProperty("Color.CoAdminDC",coAdminDC.getBackground().getRGB());
			Main.rlo.setIntegerProperty("Color.GuestAC",guestAC.getBackground().getRGB());
			Main.rlo.setIntegerProperty("Color.GuestDC",guestDC.getBackground().getRGB());

			reflectUISettings();
		} else if (command.equals("TempRefl")) {//Temporary reflection
			temporaryReflectUISettings();
		} else if (command.equals("TempRefl2")) {//Temporary reflection
			temporaryReflectUserColors();
		} else if (command.equals("undo")) {
			reloadUISettings();
		} else if (command.equals("undo2")) {
			reloadActivationColors();
		}
	}
	
	/**
	 * Reverts live role colors that were never saved. The reload restores the setup snapshot and
	 * keeps isUserColorLabelChanged set only if the edits had been reflected, so the reflect that
	 * follows either pushes the snapshot back to every pane or returns at once.
	 */
	public void quit() {
		reloadActivationColors();
		temporaryReflectUserColors();
	}
	
	/**
	 * Applies the current swatch colors, not the saved ones, and does nothing until a text swatch
	 * has changed.
	 */
	static void temporaryReflectUISettings() {
		if (!isUIColorLabelChanged) return;
		Color[] colors = new Color[3];
		colors[0] = fg.getBackground();
		colors[1] = bg.getBackground();
		colors[2] = selection.getBackground();

		innerReflectUISettings(colors);
		
		// Stays disabled until the next edit or until undo turns it back on to push the restored
		// colors.
		uiColorReflectButton.setEnabled(false);
		if (!isUIColorTemporaryApplied) {
			isUIColorTemporaryApplied = true;
		}
	}
	
	/**
	 * Returns at once unless a role swatch has changed since the last full undo.
	 */
	static void temporaryReflectUserColors() {
		if (!isUserColorLabelChanged) return;
		// The index order matches tempUserColors in setup and in reloadActivationColors; keep all
		// three in step.
		Color[] newColors = new Color[8];
		newColors[0] = headAdminAC.getBackground();
		newColors[1] = headAdminDC.getBackground();
		newColors[2] = invisibleAC.getBackground();
		newColors[3] = invisibleDC.getBackground();
		newColors[4] = coAdminAC.getBackground();
		newColors[5] = coAdminDC.getBackground();
		newColors[6] = guestAC.getBackground();
		newColors[7] = guestDC.getBackground();

		Iterator
			shells = Main.getShells(),
			panes = null;
		Shell shell;
		ConnectionInterface ci;
		UsersInterface uif = null;
		// Every connection pane of every shell gets the same array object. With no shells nothing
		// is updated, but the button and flag still change.
		while (shells.hasNext()) {
			shell = (Shell)shells.next();
			panes = shell.getConnectionPanes();
			while (panes.hasNext()) {
				ci = (ConnectionInterface)panes.next();
				uif = ci.tripUsers;
				uif.setUserColors(newColors);
			}
		}
		
		userColorReflectButton.setEnabled(false);
		if (!isUserColorTemporaryApplied) {
			isUserColorTemporaryApplied = true;
		}
	}
	
	/**
	 * Returns without change if a call is already running or if fewer than three colors are given;
	 * index 0 is foreground, 1 is background and 2 is selection.
	 */
	private static void innerReflectUISettings(Color[] colors) {
		if (isUIUpdating || colors.length < 3) return;
		
		Color fgc = colors[0], bgc = colors[1], slc = colors[2];
		
		// Adjust these static fields of class Options.
		Options.commonFG = fgc;
		Options.commonBG = bgc;

		// UIDefaults values are read when a component's UI delegate installs its defaults, so
		// these colors reach components whose UI is installed after this call.
		UIDefaults uidef = UIManager.getDefaults();
		isUIUpdating = true;
		
		// In each text component the caret color follows the text foreground.
		uidef.put("TextArea.foreground", fgc);
		uidef.put("TextArea.background", bgc);
		uidef.put("TextArea.caretForeground", fgc);
		uidef.put("TextArea.selectionBackground", slc);
		
		uidef.put("TextField.foreground", fgc);
		uidef.put("TextField.background", bgc);
		uidef.put("TextField.caretForeground", fgc);
		uidef.put("TextField.selectionBackground", slc);
		
		uidef.put("PasswordField.foreground", fgc);
		uidef.put("PasswordField.background", bgc);
		uidef.put("PasswordField.caretForeground", fgc);
		uidef.put("PasswordField.selectionBackground", slc);
		
		uidef.put("List.background", bgc);
		uidef.put("List.selectionBackground", slc);
		
		uidef.put("CheckBox.interiorBackground", bgc);
		
		uidef.put("Menu.selectionBackground", slc);
		uidef.put("MenuItem.selectionBackground", slc);
		
		uidef.put("ComboBox.foreground", fgc);
		uidef.put("ComboBox.background", bgc);
		uidef.put("ComboBox.selectionBackground", slc);
		
		uidef.put("Table.foreground", fgc);
		uidef.put("Table.background", bgc);
		uidef.put("Table.selectionBackground", slc);
		
		uidef.put("Viewport.foreground", fgc);
		uidef.put("Viewport.background", bgc);
		
		uidef.put("Tree.selectionBackground", slc);
		uidef.put("Tree.foreground", fgc);
		uidef.put("Tree.background", bgc);
		uidef.put("Tree.textForeground", fgc);
		uidef.put("Tree.textBackground", bgc);
		
		isUIUpdating = false;
	}
	
	/**
	 * new Color(int) keeps only the low 24 bits and makes the color opaque, so a stored -65536
	 * (0xFFFF0000) becomes opaque red.
	 */
	public static void reflectUISettings() {
		Color[] colors = new Color[3];
		colors[0] = new Color(Main.rlo.getIntegerProperty("Color.Foreground"));
		colors[1] = new Color(Main.rlo.getIntegerProperty("Color.Background"));
		colors[2] = new Color(Main.rlo.getIntegerProperty("Color.Selection"));
		
		innerReflectUISettings(colors);
	}
	
	/**
	 * Must run before addEventListeners_ and layoutComponents_, because both dereference these
	 * static fields.
	 */
	private void createComponents_() {
		// Color samplers

		fg = getLoweredPanel();
		// mousePressed reads this tag to choose which group's reflect and undo buttons to enable.
		fg.putClientProperty(LABEL_GROUP_IDENTITY_KEY, GROUP_UI_COLOR_LABELS);
		bg = getLoweredPanel();
		bg.putClientProperty(LABEL_GROUP_IDENTITY_KEY, GROUP_UI_COLOR_LABELS);
		selection = getLoweredPanel();
		selection.putClientProperty(LABEL_GROUP_IDENTITY_KEY, GROUP_UI_COLOR_LABELS);

		headAdminAC = getLoweredPanel();
		headAdminAC.putClientProperty(LABEL_GROUP_IDENTITY_KEY, GROUP_USER_COLOR_LABELS);
		headAdminDC = getLoweredPanel();
		headAdminDC.putClientProperty(LABEL_GROUP_IDENTITY_KEY, GROUP_USER_COLOR_LABELS);

		invisibleAC = getLoweredPanel();
		invisibleAC.putClientProperty(LABEL_GROUP_IDENTITY_KEY, GROUP_USER_COLOR_LABELS);
		invisibleDC = getLoweredPanel();
		invisibleDC.putClientProperty(LABEL_GROUP_IDENTITY_KEY, GROUP_USER_COLOR_LABELS);

		coAdminAC = getLoweredPanel();
		coAdminAC.putClientProperty(LABEL_GROUP_IDENTITY_KEY, GROUP_USER_COLOR_LABELS);
		coAdminDC = getLoweredPanel();
		coAdminDC.putClientProperty(LABEL_GROUP_IDENTITY_KEY, GROUP_USER_COLOR_LABELS);

		guestAC = getLoweredPanel();
		guestAC.putClientProperty(LABEL_GROUP_IDENTITY_KEY, GROUP_USER_COLOR_LABELS);
		guestDC = getLoweredPanel();
		guestDC.putClientProperty(LABEL_GROUP_IDENTITY_KEY, GROUP_USER_COLOR_LABELS);

		// Buttons
		
		resetDefaultCC = new JButton(EncodingUtil.convert(Main.rsrcb,"Colors_RestoreDefaults"));
		// Both reset buttons show the same text; they differ only in which group panel holds them.
		resetDefaultPC = new JButton(EncodingUtil.convert(Main.rsrcb,"Colors_RestoreDefaults"));
		
		uiColorReflectButton = new JButton(EncodingUtil.convert(Main.rsrcb,"TemporaryReflect"));
		// Enabled by mousePressed or by a reset once a text swatch changes.
		uiColorReflectButton.setEnabled(false);
		// These command strings are the ones actionPerformed matches on.
		uiColorReflectButton.setActionCommand("TempRefl");
		uiColorReflectButton.addActionListener(this);

		uiColorUndoButton = new JButton(EncodingUtil.convert(Main.rsrcb,"RestoreSavedColor"));
		uiColorUndoButton.setEnabled(false);
		uiColorUndoButton.setActionCommand("undo");
		uiColorUndoButton.addActionListener(this);

		userColorReflectButton = new JButton(EncodingUtil.convert(Main.rsrcb,"TemporaryReflect"));
		userColorReflectButton.setEnabled(false);
		userColorReflectButton.setActionCommand("TempRefl2");
		userColorReflectButton.addActionListener(this);

		userColorUndoButton = new JButton(EncodingUtil.convert(Main.rsrcb,"RestoreSavedColor"));
		userColorUndoButton.setEnabled(false);
		userColorUndoButton.setActionCommand("undo2");
		userColorUndoButton.addActionListener(this);
	}
	
	/**
	 * Reset buttons go to ResetButtonListener, so actionPerformed never receives them.
	 */
	private void addEventListeners_() {
		fg.addMouseListener(this);
		bg.addMouseListener(this);
		selection.addMouseListener(this);

		headAdminAC.addMouseListener(this);
		headAdminDC.addMouseListener(this);
		invisibleAC.addMouseListener(this);
		invisibleDC.addMouseListener(this);
		coAdminAC.addMouseListener(this);
		coAdminDC.addMouseListener(this);
		guestAC.addMouseListener(this);
		guestDC.addMouseListener(this);

		ResetButtonListener rbl = new ResetButtonListener();
		resetDefaultCC.addActionListener(rbl);
		resetDefaultPC.addActionListener(rbl);
	}

	/**
	 * Stacks the text-color group above the role-color group.
	 */
	private void layoutComponents_(Properties o) {
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		
		add(getTextRegionColorPanel(o));
		add(getUserPrivColorPanel(o));
	}

	private JPanel getTextRegionColorPanel(Properties o) {
		ResourceBundle rb = o.getResourceBundle();
		
		JPanel textRegionColorPanel = new JPanel();
		textRegionColorPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),EncodingUtil.convert(rb,"Setting.TextFieldColors")));
		textRegionColorPanel.setOpaque(false);

		textRegionColorPanel.setLayout(new BoxLayout(textRegionColorPanel,BoxLayout.Y_AXIS));

		GridBagConstraints gbc = new GridBagConstraints();
		
		JPanel topPanel = new JPanel();//An intermediate object
		topPanel.setLayout(new GridBagLayout());
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
			
		// The glue in columns 0 and 3 has weight 100 against 1 for the rows, so nearly all extra
		// width goes to the two sides and the rows stay centred.
		gbc.weightx = 100;
		topPanel.add(Box.createHorizontalGlue(),gbc);
		
		gbc.weightx = 1;
		gbc.gridx += gbc.gridwidth;
		// RELATIVE is -1 and addRow_ first adds gridheight 1, so the three rows land at gridy 0, 1
		// and 2 in columns 1 and 2.
		gbc.gridy = GridBagConstraints.RELATIVE;
		addRow_(topPanel,new JLabel(EncodingUtil.convert(rb,"Colors_Foreground")),fg,gbc);
		addRow_(topPanel,new JLabel(EncodingUtil.convert(rb,"Colors_Background")),bg,gbc);
		addRow_(topPanel,new JLabel(EncodingUtil.convert(rb,"Colors_Selection")),selection,gbc);
			
		// gridy is still 2 from the last row, so this glue sits on the selection row.
		gbc.gridx = 3;
		gbc.weightx = 100;
		topPanel.add(Box.createHorizontalGlue(),gbc);
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new BoxLayout(buttonsPanel,BoxLayout.X_AXIS));
		buttonsPanel.add(resetDefaultCC);
		buttonsPanel.add(Box.createHorizontalGlue());
		buttonsPanel.add(uiColorUndoButton);
		buttonsPanel.add(Box.createHorizontalStrut(8));
		buttonsPanel.add(uiColorReflectButton);

		textRegionColorPanel.add(topPanel);
		
		textRegionColorPanel.add(buttonsPanel);

		return textRegionColorPanel;
	}

	/** Add a row that has at most two columns and add components into their columns.
	 * 
	 * It is assumed that the Y position of any component in {@code p} is
	 * smaller than or equal to that of the insertion column in {@code gbc}.
	 * Y position of this row is set to the lowest value not less than that.
	 * X position of the specified column is unchanged.
	 * 
	 * @param c1 	the component to be set in an allocated cell at left of this row,
	 * 				or {@code null} if no component is to be set
	 * @param c2 	the component to be set in an allocated cell at right of this row.
	 */
	private void addRow_(
		JPanel p, Component c1, Component c2, GridBagConstraints gbc) {
		
		// Only gridx is restored at the end. Anchor WEST and insets (0,0,8,0) stay in gbc for
		// whatever the caller adds next.
		Insets oInsets = gbc.insets;
		int originalX = gbc.gridx;//preserve the insertion column
		
		// Set next insertion position
		gbc.gridy += gbc.gridheight;//Start a new line

		gbc.anchor = GridBagConstraints.EAST;
		// The right inset of 8 separates the label from its swatch, and the bottom inset of 8
		// spaces the rows.
		gbc.insets = new Insets(0,0,8,8);
		addRowColumn_(p, c1, gbc);
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0,0,8,0);
		addRowColumn_(p, c2, gbc);

		gbc.gridx = originalX;
	}

	/** Add a row that has at most three columns and add components into their columns.
	 * 
	 * It is assumed that the Y position of any component in {@code p} is
	 * smaller than or equal to that of the insertion column in {@code gbc}.
	 * Y position of this row is set to the lowest value not less than that.
	 * X position of the specified column is unchanged.
	 * 
	 * @param c1 component to be set in an allocated cell at left of this row,
	 * 			or {@code null} if no component is to be set
	 * @param c2 component to be set in the second-left cell of this row
	 * @param c3 component to be set in an allocated cell at right of this row.
	 */
	private void addRow_(
			JPanel p, Component c1, Component c2, Component c3, GridBagConstraints gbc) {
		Insets oInsets;
			
		// With gridy at RELATIVE (-1), the header row lands at 0 and the four role rows at 1 to 4.
		gbc.gridy += gbc.gridheight;//Start a new line
		
		int originalX = gbc.gridx;
		oInsets = gbc.insets;
		gbc.insets = new Insets(0,16,8,0);
		
		// Overrides any weightx from the caller, so every cell in these rows gets weight 1.
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.EAST;
		addRowColumn_(p, c1, gbc);
		
		gbc.insets = new Insets(0,8,8,0);
		
		gbc.anchor = GridBagConstraints.CENTER;

		addRowColumn_(p, c2, gbc);
		addRowColumn_(p, c3, gbc);

		// Restores the caller's insets, so the (0,10,5,5) set before the role rows applies only to
		// what the caller adds afterwards, which is the closing glue.
		gbc.insets = oInsets;
		gbc.gridx = originalX;
	}
	
	/** Add a component into the column with the insertion position specified in {@code gbc} of {@code p},
	 * then change the position into the next column.
	 */
	private void addRowColumn_(JPanel p, Component c, GridBagConstraints gbc) {
		// gridx advances even when c is null, so a skipped cell still keeps the later columns
		// aligned.
		if (c != null) p.add(c,gbc);
		gbc.gridx += gbc.gridwidth;
	}
	
	private JPanel getUserPrivColorPanel(Properties o) {
		
		ResourceBundle rb = o.getResourceBundle();

		JPanel userPrivColorPanel = new JPanel();
		userPrivColorPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),EncodingUtil.convert(rb,"Setting.UserPrivColors")));
		userPrivColorPanel.setOpaque(false);
		
		userPrivColorPanel.setLayout(new BoxLayout(userPrivColorPanel,BoxLayout.Y_AXIS));

		GridBagConstraints gbc = new GridBagConstraints();
		
		JPanel topPanel = new JPanel();//An intermediate object
		topPanel.setLayout(new GridBagLayout());
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;

		gbc.weightx = 100;
		topPanel.add(Box.createHorizontalGlue(),gbc);
		
		gbc.weightx = 1;
		gbc.gridx += gbc.gridwidth;
		gbc.gridy = GridBagConstraints.RELATIVE;
		// c1 is null, so column 1 stays empty and the Active and Deactive headings sit in columns
		// 2 and 3 over the swatches: gridx 1 is skipped, 2 and 3 are filled, then gridx returns to
		// 1.
		addRow_(topPanel,null,new JLabel(EncodingUtil.convert(rb,"Colors_Active")),new JLabel(EncodingUtil.convert(rb,"Colors_Deactive")),gbc);
		
		gbc.insets = new Insets(0,10,5,5);
		addRow_(topPanel,new JLabel(EncodingUtil.convert(rb,"Colors_HeadAdmin")),headAdminAC,headAdminDC,gbc);
		addRow_(topPanel,new JLabel(EncodingUtil.convert(rb,"Colors_Invisible")),invisibleAC,invisibleDC,gbc);
		addRow_(topPanel,new JLabel(EncodingUtil.convert(rb,"Colors_CoAdmin")),coAdminAC,coAdminDC,gbc);
		addRow_(topPanel,new JLabel(EncodingUtil.convert(rb,"Colors_Guest")),guestAC,guestDC,gbc);
		
		// Column 4 lies right of the deactive swatches; at gridy 0 this glue shares the heading
		// row and balances the glue in column 0.
		gbc.gridx = 4;
		gbc.gridy = 0;
		gbc.weightx = 100;
		topPanel.add(Box.createHorizontalGlue(),gbc);
		
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new BoxLayout(buttonsPanel,BoxLayout.X_AXIS));
		buttonsPanel.add(resetDefaultPC);
		buttonsPanel.add(Box.createHorizontalGlue());
		buttonsPanel.add(userColorUndoButton);
		buttonsPanel.add(Box.createHorizontalStrut(8));
		buttonsPanel.add(userColorReflectButton);

		userPrivColorPanel.add(topPanel);
		userPrivColorPanel.add(buttonsPanel);

		return userPrivColorPanel;
	}

	/**
	 * Caps each child's maximum size at its minimum size, so a BoxLayout parent will not stretch
	 * it; only JComponent children accept a maximum size.
	 */
	private void fixMaximumSize() {
		Component[] cmps = getComponents();
		for (int c = 0; c < cmps.length; c++) {
			if (cmps[c] instanceof JComponent) {
				((JComponent)cmps[c]).setMaximumSize(cmps[c].getMinimumSize());
			}
		}
	}
	
	@Override
	public void setup(Properties op) {
		// Components come first, then the listeners and layout that use them, then the colors from
		// Main.rlo; op supplies only the resource bundle for the group labels.
		createComponents_();
		
		addEventListeners_();
		layoutComponents_(op);
		
		//Set backgrounds of the color samplers from the loaded configuration
		fg.setBackground(new Color(Main.rlo.getIntegerProperty("Color.Foreground")));
		bg.setBackground(new Color(Main.rlo.getIntegerProperty("Color.Background")));
		selection.setBackground(new Color(Main.rlo.getIntegerProperty("Color.Selection")));

		// Stored role colors go into the snapshot first and the swatches copy from it, so undo2
		// later restores exactly these values.
		tempUserColors[0] = new Color(Main.rlo.getIntegerProperty("Color.HeadAdminAC"));
		tempUserColors[1] = new Color(Main.rlo.getIntegerProperty("Color.HeadAdminDC"));
		tempUserColors[2] = new Color(Main.rlo.getIntegerProperty("Color.InvisibleAC"));
		tempUserColors[3] = new Color(Main.rlo.getIntegerProperty("Color.InvisibleDC"));
		tempUserColors[4] = new Color(Main.rlo.getIntegerProperty("Color.CoAdminAC"));
		tempUserColors[5] = new Color(Main.rlo.getIntegerProperty("Color.CoAdminDC"));
		tempUserColors[6] = new Color(Main.rlo.getIntegerProperty("Color.GuestAC"));
		tempUserColors[7] = new Color(Main.rlo.getIntegerProperty("Color.GuestDC"));
		headAdminAC.setBackground(tempUserColors[0]);
		headAdminDC.setBackground(tempUserColors[1]);
		invisibleAC.setBackground(tempUserColors[2]);
		invisibleDC.setBackground(tempUserColors[3]);
		coAdminAC.setBackground(tempUserColors[4]);
		coAdminDC.setBackground(tempUserColors[5]);
		guestAC.setBackground(tempUserColors[6]);
		guestDC.setBackground(tempUserColors[7]);
		
		repaint();
	}
	
	/**
	 * Writes into o, but reflectUISettings then reads Main.rlo, so the applied text colors match o
	 * only when o is Main.rlo.
	 */
	@Override
	public void save(Properties o) {
		o.setIntegerProperty("Color.Foreground",fg.getBackground().getRGB());
		o.setIntegerProperty("Color.Background",bg.getBackground().getRGB());
		o.setIntegerProperty("Color.Selection",selection.getBackground().getRGB());
		o.setIntegerProperty("Color.HeadAdminAC",headAdminAC.getBackground().getRGB());
		o.setIntegerProperty("Color.HeadAdminDC",headAdminDC.getBackground().getRGB());
		o.setIntegerProperty("Color.InvisibleAC",invisibleAC.getBackground().getRGB());
		o.setIntegerProperty("Color.InvisibleDC",invisibleDC.getBackground().getRGB());
		o.setIntegerProperty("Color.CoAdminAC",coAdminAC.getBackground().getRGB());
		o.setIntegerProperty("Color.CoAdminDC",coAdminDC.getBackground().getRGB());
		o.setIntegerProperty("Color.GuestAC",guestAC.getBackground().getRGB());
		o.setIntegerProperty("Color.GuestDC",guestDC.getBackground().getRGB());

		reflectUISettings();
	}

	/**
	 * Every early return leaves both reset buttons as they are. The text reset is disabled only
	 * when all three text colors equal the Options defaults, and the role reset only when all
	 * eight role colors also equal the values ResetButtonListener sets. No button is ever enabled
	 * here.
	 */
	void checkColorDifferencesFromDefault() {
		if (!Options.defaultFG.equals(fg.getBackground())) return;
		if (!Options.defaultBG.equals(bg.getBackground())) return;
		if (!Options.defaultSL.equals(selection.getBackground())) return;
		resetDefaultCC.setEnabled(false);
		
		if (!headAdminAC.getBackground().equals(Color.blue)) return;
		if (!headAdminDC.getBackground().equals(ColorSamples.FAINT_BLUE)) return;
		if (!invisibleAC.getBackground().equals(Color.blue)) return;
		if (!invisibleDC.getBackground().equals(ColorSamples.FAINT_BLUE)) return;
		if (!coAdminAC.getBackground().equals(Color.red)) return;
		if (!coAdminDC.getBackground().equals(ColorSamples.FAINT_RED)) return;
		if (!guestAC.getBackground().equals(Color.black)) return;
		if (!guestDC.getBackground().equals(Color.gray)) return;
		resetDefaultPC.setEnabled(false);
	}
	
	/**
	 * Restores the text swatches from Main.rlo without touching UIDefaults. If the edits had been
	 * reflected, reflect stays on so the restored colors can be pushed live; otherwise the change
	 * flag is cleared.
	 */
	void reloadUISettings() {
		if (isUIColorLabelChanged) {
			fg.setBackground(new Color(Main.rlo.getIntegerProperty("Color.Foreground")));
			bg.setBackground(new Color(Main.rlo.getIntegerProperty("Color.Background")));
			selection.setBackground(new Color(Main.rlo.getIntegerProperty("Color.Selection")));

			repaint();
			
			uiColorUndoButton.setEnabled(false);
			if (!isUIColorTemporaryApplied) {
				uiColorReflectButton.setEnabled(false);
				isUIColorLabelChanged = false;
			} else {
				uiColorReflectButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Restores from the setup snapshot, not from Main.rlo, so saves made after setup are not what
	 * this returns to.
	 */
	void reloadActivationColors() {
		if (isUserColorLabelChanged) {
			headAdminAC.setBackground(tempUserColors[0]);
			headAdminDC.setBackground(tempUserColors[1]);
			invisibleAC.setBackground(tempUserColors[2]);
			invisibleDC.setBackground(tempUserColors[3]);
			coAdminAC.setBackground(tempUserColors[4]);
			coAdminDC.setBackground(tempUserColors[5]);
			guestAC.setBackground(tempUserColors[6]);
			guestDC.setBackground(tempUserColors[7]);

			repaint();

			userColorUndoButton.setEnabled(false);
			if (!isUserColorTemporaryApplied) {
				userColorReflectButton.setEnabled(false);
				isUserColorLabelChanged = false;
			} else {
				userColorReflectButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Resets a group on the swatches only, and nothing is applied live or saved until reflect or
	 * save runs; the group is therefore marked changed and not applied.
	 */
	private final class ResetButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ae) {
			if (ae.getSource() == resetDefaultCC) {
				fg.setBackground(Options.defaultFG);
				bg.setBackground(Options.defaultBG);
				selection.setBackground(Options.defaultSL);
				fg.repaint();
				bg.repaint();
				selection.repaint();
				
				isUIColorLabelChanged = true;
				uiColorReflectButton.setEnabled(true);
				isUIColorTemporaryApplied = false;
				uiColorUndoButton.setEnabled(true);
				
			} else if (ae.getSource() == resetDefaultPC) {
				// These role defaults must stay equal to the ones checkColorDifferencesFromDefault
				// compares against.
				headAdminAC.setBackground(Color.blue);
				headAdminDC.setBackground(ColorSamples.FAINT_BLUE);
				invisibleAC.setBackground(Color.blue);
				invisibleDC.setBackground(ColorSamples.FAINT_BLUE);
				coAdminAC.setBackground(Color.red);
				coAdminDC.setBackground(ColorSamples.FAINT_RED);
				guestAC.setBackground(Color.black);
				guestDC.setBackground(Color.gray);
				headAdminAC.repaint();
				headAdminDC.repaint();
				invisibleAC.repaint();
				invisibleDC.repaint();
				coAdminAC.repaint();
				coAdminDC.repaint();
				guestAC.repaint();
				guestDC.repaint();
				
				isUserColorLabelChanged = true;
				userColorReflectButton.setEnabled(true);
				isUserColorTemporaryApplied = false;
				userColorUndoButton.setEnabled(true);
			}
		}
	}
}
