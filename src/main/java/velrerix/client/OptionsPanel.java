/*
 * Builds the general options tab: the constructor creates localized check boxes and a digit-only
 * toolbar gap field, setup(Properties) loads their states and then lays them out in four titled
 * groups, and save(Properties) writes them back. All label and tool tip text comes from a resource
 * bundle through EncodingUtil.convert. actionPerformed handles a "Save" command by writing the
 * toggles to the shared Main.rlo instead of a passed Properties. Both save paths compare the
 * keep-active box with the stored value before overwriting it and, when it differs, tell every
 * machine from Main.getMachines() to switch its periodic packet sender. The tool tip box drives
 * ToolTipManager's shared instance, so that choice reaches tool tips across the whole application.
 */
package velrerix.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;

import velrerix.utils.DigitOnlyStyledDocument;
import velrerix.utils.EncodingUtil;
import velrerix.utils.Properties;

/**
 * Controls are created in the constructor but placed only by layoutComponents_, which setup runs,
 * so setup must be called before the panel shows any of them.
 */
class OptionsPanel extends AbstractOptionPanel implements ActionListener {
	Locale[] availableLocales;
	JComboBox localeSelector;
	/**
	 * Package-visible check boxes, each mirrored to a Toggle.* key by setup, save and
	 * actionPerformed.
	 */
	JCheckBox loadnews, queue, joinleave, log, swallow, liveResize, showIcons,
			  autoConnectDefault, autoAcceptAgreementDefault, autoLoadFileListDefault,
              keepActive, muteSounds;
    /**
     * Each of these boxes is mirrored to a Toggle.* key by setup and save.
     */
    private JCheckBox autoResume, createMetaInfoFile, chatTimeStampCheck,
              toolTipCheck, useSystemTrayIconCheck;
    /**
     * Holds ToolBar.GapSize as text; its document admits only digits, and save parses it back to
     * an int.
     */
    private JTextField toolBarGapInput;
    private JCheckBox userListSeparatorCheck;
    /**
     * Bundle passed to the constructor; after construction it is read only for the toolbar gap
     * label, while layoutComponents_ takes group titles from the Properties bundle instead.
     */
    private ResourceBundle rb;
	
	/**
	 * Creates every control with its localized label and, for most, a tool tip, but loads no
	 * values and places nothing; both happen in setup.
	 */
	OptionsPanel(ResourceBundle rb) {
		this.rb = rb;
		queue = new JCheckBox(EncodingUtil.convert(rb,"queueDown"));
		queue.setToolTipText(EncodingUtil.convert(rb,"tooltipOptionQueue"));
		loadnews = new JCheckBox(EncodingUtil.convert(rb,"loadNews"));
		loadnews.setToolTipText(EncodingUtil.convert(rb,"tooltipOptionLoadNews"));
		joinleave = new JCheckBox(EncodingUtil.convert(rb,"joinLeaveChat"));
		joinleave.setToolTipText(EncodingUtil.convert(rb,"tooltipOptionJoinLeave"));
		log = new JCheckBox(EncodingUtil.convert(rb,"logChatDef"));
		// The log tool tip ends with the Log folder path under Main.CONFIGURATION_DIRECTORY,
		// joined with the platform file separator.
		log.setToolTipText(EncodingUtil.convert(rb,"tooltipOptionLog") + " " +
				Main.CONFIGURATION_DIRECTORY +
				System.getProperty("file.separator") + "Log" +
				System.getProperty("file.separator"));
		liveResize = new JCheckBox(EncodingUtil.convert(rb,"resizeLive"));
		liveResize.setToolTipText(EncodingUtil.convert(rb,"tooltipOptionLiveResize"));
		showIcons = new JCheckBox(EncodingUtil.convert(rb,"showUserIcons"));
		showIcons.setToolTipText(EncodingUtil.convert(rb,"tooltipOptionShowIcons"));
		// The three auto default boxes get labels but no tool tips.
		autoConnectDefault = new JCheckBox(EncodingUtil.convert(rb,"autoConnectDefault"));
		autoAcceptAgreementDefault = new JCheckBox(EncodingUtil.convert(rb,"autoAcceptAgreementDefault"));
		autoLoadFileListDefault = new JCheckBox(EncodingUtil.convert(rb,"autoLoadFileListDefault"));
		keepActive = new JCheckBox(EncodingUtil.convert(rb,"optionKeepActive"));
		keepActive.setToolTipText(EncodingUtil.convert(rb,"tooltipKeepActive"));
		muteSounds = new JCheckBox(EncodingUtil.convert(rb,"optionMuteSounds"));
		muteSounds.setToolTipText(EncodingUtil.convert(rb,"tooltipMuteSounds"));
		autoResume = new JCheckBox(EncodingUtil.convert(rb,"optionAutoResume"));
		autoResume.setToolTipText(EncodingUtil.convert(rb,"tooltipAutoResume"));
		createMetaInfoFile = new JCheckBox(EncodingUtil.convert(rb,"optionCreateMetaInfoFile"));
		createMetaInfoFile.setToolTipText(EncodingUtil.convert(rb,"tooltipCreateMetaInfoFile"));
		chatTimeStampCheck = new JCheckBox(EncodingUtil.convert(rb,"optionChatTimeStamp"));
		chatTimeStampCheck.setToolTipText(EncodingUtil.convert(rb,"ToolTip.Setting.ChatTimeStamp"));
		toolTipCheck = new JCheckBox(EncodingUtil.convert(rb,"optionToolTipActivation"));
		toolTipCheck.setToolTipText(EncodingUtil.convert(rb,"ToolTip.Setting.ToolTip"));
		useSystemTrayIconCheck = new JCheckBox(EncodingUtil.convert(rb,"optionSystemTrayIcon"));
		useSystemTrayIconCheck.setToolTipText(EncodingUtil.convert(rb,"ToolTip.Setting.SystemTrayIcon"));
		// When VersionNumber.VersionNumber() reports a value below 6, the tray icon box starts
		// disabled and cleared.
		if (VersionNumber.VersionNumber().intValue() < 6) {
			useSystemTrayIconCheck.setEnabled(false);
			useSystemTrayIconCheck.setSelected(false);
		}
        // Three columns wide and right-aligned; the maximum size is pinned to the preferred size
        // so the X-axis BoxLayout it later joins does not stretch it across the row.
        toolBarGapInput = new JTextField(new DigitOnlyStyledDocument(),"",3);
        toolBarGapInput.setFont((Font)Main.rlo.getProperty("Font.gui"));
        toolBarGapInput.setHorizontalAlignment(JTextField.TRAILING);
        toolBarGapInput.setMaximumSize(toolBarGapInput.getPreferredSize());
        toolBarGapInput.setToolTipText(EncodingUtil.convert(rb,"ToolTip.Setting.ToolBarGap"));
        userListSeparatorCheck = new JCheckBox(EncodingUtil.convert(rb, "UserListSeparatorCheck"));
        userListSeparatorCheck.setToolTipText(EncodingUtil.convert(rb, "ToolTip.Setting.UserListSeparator"));
	}
	
	/**
	 * Stacks four titled group panels in column 0, one per row, each filled horizontally; the
	 * final glue with weighty 100 takes the spare height so the groups stay packed at the top.
	 */
	private void layoutComponents_(Properties properties) {
		ResourceBundle rb = properties.getResourceBundle();
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(new GridBagLayout());
		initGridBagContraints(gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Chat 関連のコンポーネント群の設置
		JPanel chatItemCheckPanel = createChatItemCheckPanel();
		chatItemCheckPanel.setBorder(getTitledBorder(EncodingUtil.convert(rb,"OptionGroupTitle.Chat")));
		add(chatItemCheckPanel, gbc);
		// gridheight stays 1, so each group goes one row lower: rows 0 to 3 hold the groups and
		// row 4 the glue.
		gbc.gridy += gbc.gridheight;
		
		// News
		JPanel newsCheckItemPanel = createNewsCheckItemPanel();
		newsCheckItemPanel.setBorder(getTitledBorder(EncodingUtil.convert(rb,"OptionGroupTitle.News")));
		add(newsCheckItemPanel, gbc);
		gbc.gridy += gbc.gridheight;
		
		// 扱い関連のチェック群
		JPanel generalGUICheckItemPanel = createGeneralGUICheckItemPanel();
		generalGUICheckItemPanel.setBorder(getTitledBorder(EncodingUtil.convert(rb,"OptionGroupTitle.GeneralGUIAid")));
		add(generalGUICheckItemPanel, gbc);
		gbc.gridy += gbc.gridheight;
		
		// その他
		JPanel miscCheckItemPanel = createMiscCheckItemPanel();
		miscCheckItemPanel.setBorder(getTitledBorder(EncodingUtil.convert(rb,"OptionGroupTitle.Misc")));
		add(miscCheckItemPanel, gbc);
		gbc.gridy += gbc.gridheight;
		
		gbc.weighty = 100;
		add(Box.createGlue(), gbc);
	}
	
	/**
	 * Lays out six boxes in three rows of two between glue columns of weight 100; against the
	 * boxes' weight 1 the two glues split the spare width and centre the pair of columns. Trace:
	 * left glue at x 0, rows at x 1 and 2 for y 0 to 2, then the right glue at x 3, y 3.
	 */
	private JPanel createChatItemCheckPanel() {
		JPanel cPanel = new JPanel();
		GridBagConstraints gbc = new GridBagConstraints();
		cPanel.setLayout(new GridBagLayout());
		initGridBagContraints(gbc);
		gbc.weightx = 100;
		cPanel.add(Box.createHorizontalGlue(), gbc);
		gbc.weightx = 1;
		gbc.gridx += gbc.gridwidth;
		// Remember the first box column, because addRow leaves gridx on the right column and each
		// row must start here again.
		int bGridX = gbc.gridx;
		addRow(cPanel, joinleave, keepActive, gbc);
		gbc.gridx = bGridX;
		addRow(cPanel, chatTimeStampCheck, showIcons, gbc);
		gbc.gridx = bGridX;
		addRow(cPanel, log, muteSounds, gbc);
		gbc.weightx = 100;
		gbc.gridx += gbc.gridwidth;
		cPanel.add(Box.createHorizontalGlue(), gbc);
		return cPanel;
	}
	
	private JPanel  createNewsCheckItemPanel() {
		JPanel cPanel = new JPanel();
		GridBagConstraints gbc = new GridBagConstraints();
		cPanel.setLayout(new GridBagLayout());
		initGridBagContraints(gbc);
		// A 16-pixel strut indents the single news box, and the weight 100 glue after it pushes
		// the box to the left.
		cPanel.add(Box.createHorizontalStrut(16), gbc);
		gbc.gridx += gbc.gridwidth;
		cPanel.add(loadnews, gbc);
		gbc.gridx += gbc.gridwidth;
		gbc.weightx = 100;
		cPanel.add(Box.createHorizontalGlue(), gbc);
		return cPanel;
	}
	
	/**
	 * Row 0 holds two single-cell boxes at x 1 and 2. Row 1 uses gridwidth 2: the separator box
	 * spans x 1 to 2 and, since addRow advances gridx by the width, the tray box spans x 3 to 4.
	 * Row 2 puts the gap label and field in one panel spanning x 1 to 3, and the closing glue goes
	 * at x 4.
	 */
	private JPanel createGeneralGUICheckItemPanel() {
		JPanel cPanel = new JPanel();
		cPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		initGridBagContraints(gbc);
		gbc.weightx = 100;
		cPanel.add(Box.createHorizontalGlue(), gbc);
		gbc.weightx = 1;
		gbc.gridx += gbc.gridwidth;
		int oGridX = gbc.gridx;
		addRow(cPanel, liveResize, toolTipCheck, gbc);
		gbc.gridx = oGridX;
		gbc.gridwidth = 2;
                addRow(cPanel, userListSeparatorCheck, useSystemTrayIconCheck, gbc);
                // Back to the first box column with width 3 for the label-plus-field row.
                gbc.gridx = oGridX;
                gbc.gridwidth = 3;
                JPanel toolbarGapPanel = new JPanel();
                toolbarGapPanel.setLayout(new BoxLayout(toolbarGapPanel,BoxLayout.X_AXIS));
                toolbarGapPanel.add(new JLabel(EncodingUtil.convert(rb,"optionToolBarGap")));
                toolbarGapPanel.add(toolBarGapInput);
                toolbarGapPanel.add(Box.createHorizontalGlue());
                cPanel.add(toolbarGapPanel,gbc);
		gbc.weightx = 100;
		gbc.gridx += gbc.gridwidth;
		gbc.gridwidth = 1;
		cPanel.add(Box.createHorizontalGlue(), gbc);
		return cPanel;
	}
	
	
	/**
	 * One box per row; addRow with a null right side places nothing there but still advances
	 * gridx, so after the last row gridx is 2 and the closing glue lands at x 3, leaving column 2
	 * empty.
	 */
	private JPanel createMiscCheckItemPanel() {
		JPanel cPanel = new JPanel();
		GridBagConstraints gbc = new GridBagConstraints();
		cPanel.setLayout(new GridBagLayout());
		initGridBagContraints(gbc);
		gbc.weightx = 100;
		cPanel.add(Box.createHorizontalGlue(), gbc);
		gbc.weightx = 1;
		gbc.gridx += gbc.gridwidth;
		int bGridX = gbc.gridx;
		addRow(cPanel, autoAcceptAgreementDefault, null, gbc);
		gbc.gridx = bGridX;
		addRow(cPanel, autoConnectDefault, null, gbc);
		gbc.gridx = bGridX;
		addRow(cPanel, autoLoadFileListDefault, null, gbc);
		gbc.weightx = 100;
		gbc.gridx += gbc.gridwidth;
		cPanel.add(Box.createHorizontalGlue(), gbc);
		return cPanel;
	}
	
	private JPanel createDefaultGridBagLayoutJPanel() {
		JPanel cPanel = new JPanel();
		GridBagConstraints gbc = new GridBagConstraints();
		cPanel.setLayout(new GridBagLayout());
		initGridBagContraints(gbc);
		return cPanel;
	}
	
	/**
	 * Etched outline carrying the group title.
	 */
	private Border getTitledBorder(String title) {
		return BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title);
	}
	
	/**
	 * Resets gbc to a 1x1 cell at (0,0), weight 1 both ways, no fill, anchored west; each panel
	 * builder starts from this and changes only what it needs.
	 */
	private void initGridBagContraints(GridBagConstraints gbc) {
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
	}
	
	/**
	 * Only the "Save" action command is handled; any other command is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Save")) {
			Main.rlo.setBooleanProperty("Toggle.LoadNews",loadnews.isSelected());
			Main.rlo.setBooleanProperty("Toggle.QueueDownloads",queue.isSelected());
			Main.rlo.setBooleanProperty("Toggle.JoinLeave",joinleave.isSelected());
			Main.rlo.setBooleanProperty("Toggle.Log",log.isSelected());
			Main.rlo.setBooleanProperty("Toggle.LiveResizing",liveResize.isSelected());
			Main.rlo.setBooleanProperty("Toggle.ShowIcons",showIcons.isSelected());
			// Compare with the stored value before it is overwritten below; after the write the
			// change could no longer be seen, and the machines are notified only when the value
			// actually flips.
			if (keepActive.isSelected()!=Main.rlo.getBooleanProperty("Toggle.KeepActive")) {
				notifyKeepActiveCheckToMachines(keepActive.isSelected());
			}
			Main.rlo.setBooleanProperty("Toggle.KeepActive",keepActive.isSelected());
			Main.rlo.setBooleanProperty("Toggle.MuteSounds",muteSounds.isSelected());
			Main.rlo.setBooleanProperty("Toggle.AutoResume",autoResume.isSelected());
			Main.rlo.setBooleanProperty("Toggle.CreateMetaInfoFile",createMetaInfoFile.isSelected());
			Main.rlo.setBooleanProperty("Toggle.ChatTimeStamp",chatTimeStampCheck.isSelected());
			Main.rlo.setBooleanProperty("Toggle.AutoConnectDefault",autoConnectDefault.isSelected());
			Main.rlo.setBooleanProperty("Toggle.AutoAcceptAgreementDefault",autoAcceptAgreementDefault.isSelected());
			Main.rlo.setBooleanProperty("Toggle.AutoLoadFileListDefault",autoLoadFileListDefault.isSelected());
			Main.rlo.setBooleanProperty("Toggle.ToolTip",toolTipCheck.isSelected());
			ToolTipManager ttm = ToolTipManager.sharedInstance();
			// Applies the choice at once to the shared ToolTipManager, so tool tips throughout the
			// application turn on or off.
			ttm.setEnabled(toolTipCheck.isSelected());
		}
	}
	
	/**
	 * Adds the row to this panel itself.
	 */
	void addRow(Component left, Component right, GridBagConstraints gbc) {
		addRow(this, left,  right,  gbc);
	}
	
	/** 指定したコンテナにRow単位でコンポーネントを追加する．
	 */
	void addRow(Container parent, Component left, Component right,
			GridBagConstraints gbc) {
		// A null side leaves its cell empty, yet gridx still moves by gridwidth. gridx is not
		// reset afterwards, so callers restore the row's first column before the next call; with
		// 1x1 cells, a call at (1,0) fills x 1 and 2 and leaves gbc at (2,1).
		if (left != null) parent.add(left, gbc);
		gbc.gridx += gbc.gridwidth;
		if (right != null) parent.add(right, gbc);
		gbc.gridy += gbc.gridheight;
	}
	
    /**
     * Copies each stored toggle into its control, then builds the layout, so it must run before
     * the panel is shown.
     */
    public void setup(Properties properties) {
        queue.setSelected(properties.getBooleanProperty("Toggle.QueueDownloads"));
        loadnews.setSelected(properties.getBooleanProperty("Toggle.LoadNews"));
        joinleave.setSelected(properties.getBooleanProperty("Toggle.JoinLeave"));
        log.setSelected(properties.getBooleanProperty("Toggle.Log"));
        liveResize.setSelected(properties.getBooleanProperty("Toggle.LiveResizing"));
        showIcons.setSelected(properties.getBooleanProperty("Toggle.ShowIcons"));
        keepActive.setSelected(properties.getBooleanProperty("Toggle.KeepActive"));
        muteSounds.setSelected(properties.getBooleanProperty("Toggle.MuteSounds"));
        autoResume.setSelected(properties.getBooleanProperty("Toggle.AutoResume"));
        createMetaInfoFile.setSelected(properties.getBooleanProperty("Toggle.CreateMetaInfoFile"));
        chatTimeStampCheck.setSelected(properties.getBooleanProperty("Toggle.ChatTimeStamp"));
        autoConnectDefault.setSelected(properties.getBooleanProperty("Toggle.AutoConnectDefault"));
        autoAcceptAgreementDefault.setSelected(properties.getBooleanProperty("Toggle.AutoAcceptAgreementDefault"));
        autoLoadFileListDefault.setSelected(properties.getBooleanProperty("Toggle.AutoLoadFileListDefault"));
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        // A missing Toggle.ToolTip key means tool tips on; that default is written back into
        // properties so the key exists from then on, while a present value is applied as stored.
        if (properties.getProperty("Toggle.ToolTip") != null) {
            toolTipCheck.setSelected(properties.getBooleanProperty("Toggle.ToolTip"));
            ttm.setEnabled(toolTipCheck.isSelected());
        } else {
            toolTipCheck.setSelected(true);
            ttm.setEnabled(true);
            properties.setBooleanProperty("Toggle.ToolTip",true);
        }
        // The stored integer gap is shown as decimal text, so 4 becomes "4".
        toolBarGapInput.setText(String.valueOf(properties.getIntegerProperty("ToolBar.GapSize")));
        userListSeparatorCheck.setSelected(properties.getBooleanProperty("Toggle.UserListSeparator"));
        useSystemTrayIconCheck.setSelected(properties.getBooleanProperty("Toggle.UseSystemTrayIcon"));
        layoutComponents_(properties);
    }

    /**
     * Delegates to saveCheckLists, which also stores the toolbar gap.
     */
    public void save(Properties properties) {
        saveCheckLists(properties);
    }

    private void saveCheckLists(Properties properties) {
        properties.setBooleanProperty("Toggle.LoadNews",loadnews.isSelected());
        properties.setBooleanProperty("Toggle.QueueDownloads",queue.isSelected());
        properties.setBooleanProperty("Toggle.JoinLeave",joinleave.isSelected());
        properties.setBooleanProperty("Toggle.Log",log.isSelected());
        properties.setBooleanProperty("Toggle.LiveResizing",liveResize.isSelected());
        properties.setBooleanProperty("Toggle.ShowIcons",showIcons.isSelected());
        properties.setBooleanProperty("Toggle.AutoConnectDefault",autoConnectDefault.isSelected());
        properties.setBooleanProperty("Toggle.AutoAcceptAgreementDefault",autoAcceptAgreementDefault.isSelected());
        properties.setBooleanProperty("Toggle.AutoLoadFileListDefault",autoLoadFileListDefault.isSelected());
        // Read the old value before overwriting it, so only a real change reaches the machines.
        if (keepActive.isSelected()!=properties.getBooleanProperty("Toggle.KeepActive")) {
            notifyKeepActiveCheckToMachines(keepActive.isSelected());
        }
        properties.setBooleanProperty("Toggle.KeepActive",keepActive.isSelected());
        properties.setBooleanProperty("Toggle.MuteSounds",muteSounds.isSelected());
        properties.setBooleanProperty("Toggle.AutoResume",autoResume.isSelected());
        properties.setBooleanProperty("Toggle.CreateMetaInfoFile",createMetaInfoFile.isSelected());
        properties.setBooleanProperty("Toggle.ChatTimeStamp",chatTimeStampCheck.isSelected());
        properties.setBooleanProperty("Toggle.ToolTip",toolTipCheck.isSelected());
        properties.setBooleanProperty("Toggle.UseSystemTrayIcon",useSystemTrayIconCheck.isSelected());
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        ttm.setEnabled(toolTipCheck.isSelected());
        try {
            // Only digits can reach here, but empty text or a number past int range such as
            // "99999999999" throws NumberFormatException; it is swallowed and ToolBar.GapSize
            // keeps its previous value.
            int gapsize = Integer.parseInt(toolBarGapInput.getText());
            properties.setIntegerProperty("ToolBar.GapSize",gapsize);
        } catch (Exception ignored) {

        }
        properties.setBooleanProperty("Toggle.UserListSeparator",userListSeparatorCheck.isSelected());
    }
	
	
	/**
	 * Walks the raw iterator from Main.getMachines(), casts each element to Machine, and switches
	 * its hlc periodic packet sender to state.
	 */
	void notifyKeepActiveCheckToMachines(final boolean state) {
		Iterator machines = Main.getMachines();
		while (machines.hasNext()) {
			((Machine)machines.next()).hlc.switchPeriodicalPacketSender(state);
		}
	}
	
}
