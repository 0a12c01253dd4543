/*
 * Builds an option panel where the user picks the interface language, the default text encoding,
 * six font families with sizes, and two user-list checkboxes. setup creates the widgets, lays them
 * out on a GridBagLayout and fills them from the given Properties. When the mrj.version system
 * property is set, it then disables the font widgets and inserts a note. The layout leaves its
 * constraints object and the glue row in gbcCache and gridY so that note can be placed, and setup
 * clears gbcCache afterwards. save writes the widget state back under the keys loadSetting reads,
 * and also stores each font as separate family and size keys.
 */
package velrerix.client;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import velrerix.locales.AvailableLocales;
import velrerix.utils.DigitOnlyStyledDocument;
import velrerix.utils.EncodingUtil;
import velrerix.utils.Properties;

public class LanguageAndFontSettingPanel
extends AbstractOptionPanel {
	JComboBox localeSelector;
	JComboBox fontChoice, listFontChoice, defaultEncodingChoice;
	JTextField fontSize, listFontSize;
	JCheckBox userListBoldCheck, fontAntiAliasCheck;
	private JComboBox guiFontChoice;
	private JTextField guiFontSize;
	private JComboBox menuFontChoice;
	private JTextField menuFontSize;
	private JComboBox tooltipFontChoice;
	private JTextField tooltipFontSize;
	private JComboBox logFontChoice;
	private JTextField logFontSize;

	/**
	 * The order matters: widgets must exist before layoutComponents adds them, and the layout must
	 * be finished before processOSDependentCode reads gbcCache and gridY. gbcCache is cleared only
	 * after that.
	 */
	public void setup(velrerix.utils.Properties props) {
		setupLocaleSelector(props);
		setupDefaultEncodingSelector(props);
		setupFontSetter(props);
		layoutComponents(props);
		loadSetting(props);
		processOSDependentCode(props);
		gbcCache = null;
	}

	/**
	 * Each entry is an available locale's language name rendered in the stored locale, or in the
	 * default locale when the stored value is missing or not a Locale. Entries keep the order of
	 * AvailableLocales.availableLocales, so save can map the selected index straight back to a
	 * Locale.
	 */
	private void setupLocaleSelector(velrerix.utils.Properties props) {
		Locale
			loadedLocale = null,
			availableLocales[] = AvailableLocales.availableLocales;
		Object storedLocale = props.getProperty("locale");

		if (storedLocale != null) {
			if (storedLocale instanceof Locale)
				loadedLocale = (Locale)storedLocale;
			else
				loadedLocale = Locale.getDefault();
		} else
			loadedLocale = Locale.getDefault();

		String localeNames[] = new String[availableLocales.length];

		for (int n = 0; n < localeNames.length; n++)
			localeNames[n] = availableLocales[n].getDisplayLanguage(loadedLocale);

		localeSelector = new JComboBox(localeNames);
	}

	private void setupDefaultEncodingSelector(velrerix.utils.Properties props) {
		defaultEncodingChoice = new JComboBox(EncodingUtil.getAvailableEncodingList());
		defaultEncodingChoice.setToolTipText(EncodingUtil.convert(props.getResourceBundle(),
				"tooltipDefaultEncoding"));
	}

	/**
	 * All six family selectors share one array of the local graphics environment's family names,
	 * and every size field comes from createFontSizeField.
	 */
	protected void setupFontSetter(velrerix.utils.Properties props) {
		String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().
				getAvailableFontFamilyNames();
		ResourceBundle rb = props.getResourceBundle();

		fontChoice = createFontSelector(EncodingUtil.convert(rb, "tooltipTextFont"),
				fontNames);
		fontSize = createFontSizeField();
		listFontChoice = createFontSelector(EncodingUtil.convert(rb, "tooltipListFont"),
				fontNames);
		listFontSize = createFontSizeField();
		guiFontChoice = createFontSelector(EncodingUtil.convert(rb, "ToolTip.Font.gui"),
				fontNames);
		guiFontSize = createFontSizeField();
		menuFontChoice = createFontSelector(EncodingUtil.convert(rb, "ToolTip.Font.menu"),
				fontNames);
		menuFontSize = createFontSizeField();
		tooltipFontChoice = createFontSelector(EncodingUtil.convert(rb, "ToolTip.Font.tooltip"),
				fontNames);
		tooltipFontSize = createFontSizeField();
		logFontChoice = createFontSelector(EncodingUtil.convert(rb, "ToolTip.Font.log"),
				fontNames);
		logFontSize = createFontSizeField();
		userListBoldCheck = new JCheckBox(EncodingUtil.convert(rb, "FontStyle.UserList"));
		fontAntiAliasCheck = new JCheckBox(EncodingUtil.convert(rb, "FontRenderer.AntiAlias"));
	}

	/**
	 * Runs only when the mrj.version system property is present; then every family selector and
	 * size field is disabled and an explanatory text area is added.
	 */
	private void processOSDependentCode(velrerix.utils.Properties props) {
		if (System.getProperty("mrj.version") != null) {
			setFontSettingGUIEnabled(false);
			setFontIssueAnnotation(props);
		}
	}

	private void setFontSettingGUIEnabled(boolean enable) {
		fontChoice.setEnabled(enable);
		fontSize.setEnabled(enable);
		guiFontChoice.setEnabled(enable);
		guiFontSize.setEnabled(enable);
		listFontChoice.setEnabled(enable);
		listFontSize.setEnabled(enable);
		logFontChoice.setEnabled(enable);
		logFontSize.setEnabled(enable);
		menuFontChoice.setEnabled(enable);
		menuFontSize.setEnabled(enable);
		tooltipFontChoice.setEnabled(enable);
		tooltipFontSize.setEnabled(enable);
	}

	/**
	 * Relies on gbcCache still holding the constraints left by layoutComponents, so this must run
	 * before setup sets gbcCache to null.
	 */
	private void setFontIssueAnnotation(velrerix.utils.Properties props) {
		JTextArea annotation = new JTextArea(EncodingUtil.convert(props.getResourceBundle(),
				"Annotation.OSXFontSettingIssue"));

		annotation.setOpaque(false);
		annotation.setLineWrap(true);
		annotation.setEditable(false);

		Component[] list = getComponents();
		int index = list.length - 1; // the glue has index of (list.length - 1)
		gbcCache.gridx = 0;
		gbcCache.gridy = gridY;
		gbcCache.gridwidth = GridBagConstraints.REMAINDER;
		gbcCache.gridheight = GridBagConstraints.RELATIVE;
		gbcCache.weightx = 0;
		gbcCache.weighty = 0;
		// Inserting at the glue's index puts the note ahead of the glue in component order. It
		// takes the glue's starting row gridY with zero weights, while fill BOTH and the CENTER
		// anchor carry over from the glue's constraints.
		add(annotation, gbcCache, index);
	}

	private JComboBox createFontSelector(String tooltip, String[] fontNames) {
		JComboBox selector = new JComboBox(fontNames);

		selector.setToolTipText(tooltip);
		return selector;
	}

	/**
	 * Three columns wide, right aligned and initially empty; its font comes from the Font.gui
	 * property of Main.rlo rather than from the props passed to setup.
	 */
	private JTextField createFontSizeField() {
		JTextField field = new JTextField(new DigitOnlyStyledDocument(),
				"", 3);

		field.setFont((Font)Main.rlo.getProperty("Font.gui"));
		field.setHorizontalAlignment(JTextField.RIGHT);
		return field;
	}

	/**
	 * Constraints left by layoutComponents after the glue was added, and the glue's row; both
	 * exist only so setFontIssueAnnotation can place its note.
	 */
	private GridBagConstraints gbcCache;
	private int gridY;

	private void layoutComponents(velrerix.utils.Properties props) {
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(24, 8, 24, 8)));

		// One constraints object is shared by every addRow call. Each call advances gridy by one
		// row and restores gridx and weightx, so the rows stack from row 0 in call order.
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(new GridBagLayout());

		ResourceBundle rb = props.getResourceBundle();

		// language
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		// Two-column row: right-aligned label in column 0, left-aligned combo box in column 1.
		addRow(new JLabel(new StringBuffer().append(EncodingUtil.convert(
				rb, "optionLanguage")).append(": ").toString()),
				localeSelector,  gbc);

		addRow(new JLabel(new StringBuffer().append(
				EncodingUtil.convert(rb, "optionDefaultEncoding")).
				append(": ").toString()),
				defaultEncodingChoice, gbc);

	
		// GUI font
		addRow(new JLabel(new StringBuffer().append(
				EncodingUtil.convert(rb, "guiFont")).append(": ").toString()),
				guiFontChoice,
				new JLabel(new StringBuffer().append(
				EncodingUtil.convert(rb, "size")).append(": ").toString()),
				guiFontSize, gbc);

		// text font
		addRow(new JLabel(new StringBuffer().append(
				EncodingUtil.convert(rb, "textFont")).append(": ").toString()),
				fontChoice,
				new JLabel(new StringBuffer().append(
				EncodingUtil.convert(rb, "size")).append(": ").toString()),
				fontSize, gbc);

		// list font
		addRow(new JLabel(new StringBuffer().append(
				EncodingUtil.convert(rb, "listFont")).append(": ").toString()),
				listFontChoice,
				new JLabel(new StringBuffer().append(
				EncodingUtil.convert(rb, "size")).append(": ").toString()),
				listFontSize, gbc);

		// menu font
		addRow(new JLabel(new StringBuffer().append(
				EncodingUtil.convert(rb, "menuFont")).append(": ").toString()),
				menuFontChoice,
				new JLabel(new StringBuffer().append(
				EncodingUtil.convert(rb, "size")).append(": ").toString()),
				menuFontSize, gbc);

		// tooltip font
		addRow(new JLabel(new StringBuffer().append(
				EncodingUtil.convert(rb, "tooltipFont")).append(": ").toString()),
				tooltipFontChoice,
				new JLabel(new StringBuffer().append(
				EncodingUtil.convert(rb, "size")).append(": ").toString()),
				tooltipFontSize, gbc);

		// log font
		addRow(new JLabel(new StringBuffer().append(
				EncodingUtil.convert(rb, "logFont")).append(": ").toString()),
				logFontChoice,
				new JLabel(new StringBuffer().append(
				EncodingUtil.convert(rb, "size")).append(": ").toString()),
				logFontSize, gbc);

		// After the eight rows gridy is 8. The checkboxes go in column 1 at rows 8 and 9, spanning
		// five columns and anchored west, so they line up under the selectors.
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx += gbc.gridwidth;
		int oGridX = gbc.gridx;
		gbc.gridwidth = 5;
		add(userListBoldCheck, gbc);
		gbc.gridy += gbc.gridheight;
		gbc.gridx = oGridX;
		add(fontAntiAliasCheck, gbc);
		gbc.gridy += gbc.gridheight;

		// for GlueFiller use
		gbc.gridx = 0;
		// gridY becomes 10 here. The glue takes all remaining rows and columns, and with weighty
		// 100 it absorbs spare height so the rows stay packed at the top.
		gridY = gbc.gridy;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.weighty = 100;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		add(Box.createGlue(), gbc);

		// kept for placing the font issue annotation
		gbcCache = gbc;
	}

	/**
	 * Saves gridx and weightx and adds the pair with weightx 1. It then restores both and moves
	 * gridy down by gridheight, so the next call starts a fresh row.
	 */
	private void addRow(Component first, Component second, GridBagConstraints gbc) {
		int oGridX = gbc.gridx;
		double owx = gbc.weightx;

		gbc.weightx = 1;

		gbc.anchor = GridBagConstraints.EAST;
		addRowElement(first, gbc);

		gbc.gridx += gbc.gridwidth;
		gbc.anchor = GridBagConstraints.WEST;
		addRowElement(second, gbc);

		gbc.gridx = oGridX;
		gbc.gridy += gbc.gridheight;
		gbc.weightx = owx;
	}

	/**
	 * A null component is replaced by glue so the grid cell is still occupied.
	 */
	private void addRowElement(Component comp, GridBagConstraints gbc) {
		if (comp != null)
			add(comp, gbc);
		else
			add(Box.createGlue(), gbc);
	}

	/**
	 * Same as the two-component form, with a third, left-anchored cell after the second.
	 */
	private void addRow(Component first, Component second, Component third,
			GridBagConstraints gbc) {
		int oGridX = gbc.gridx;
		double owx = gbc.weightx;

		gbc.weightx = 1;

		gbc.anchor = GridBagConstraints.EAST;
		addRowElement(first, gbc);
		gbc.gridx += gbc.gridwidth;
		gbc.anchor = GridBagConstraints.WEST;
		addRowElement(second, gbc);
		gbc.gridx += gbc.gridwidth;
		addRowElement(third, gbc);

		gbc.gridx = oGridX;
		gbc.gridy += gbc.gridheight;
		gbc.weightx = owx;
	}

	/**
	 * Lays out a font row across five columns: label, family selector, size label with an 8-pixel
	 * left inset, size field, and a glue cell. The glue's weightx of 100 takes most of the extra
	 * width. The original insets are restored before the size field is added, and the original
	 * weightx at the end.
	 */
	private void addRow(Component first, Component second, Component third,
			Component fourth, GridBagConstraints gbc) {
		int oGridX = gbc.gridx;
		double owx = gbc.weightx;
		Insets oInsets = gbc.insets;

		gbc.weightx = 1;

		gbc.anchor = GridBagConstraints.EAST;
		addRowElement(first, gbc);
		gbc.gridx += gbc.gridwidth;
		gbc.anchor = GridBagConstraints.WEST;
		addRowElement(second, gbc);
		gbc.gridx += gbc.gridwidth;
		gbc.insets = new Insets(0, 8, 0, 0);
		gbc.anchor = GridBagConstraints.EAST;
		addRowElement(third, gbc);
		gbc.insets = oInsets;
		gbc.gridx += gbc.gridwidth;
		gbc.anchor = GridBagConstraints.WEST;
		addRowElement(fourth, gbc);
		gbc.gridx += gbc.gridwidth;
		gbc.weightx = 100;
		addRowElement(null, gbc);
	
		gbc.gridx = oGridX;
		gbc.gridy += gbc.gridheight;
		gbc.weightx = owx;
	}

	/**
	 * On these non-editable combo boxes, setSelectedItem leaves the selection unchanged when the
	 * value is not in the list, for example a stored font family that is not installed locally.
	 */
	protected void loadSetting(velrerix.utils.Properties props) {
		Object localeObj = props.getProperty("locale");
		String localeSelectedItem = null;

		// Named in the same locale as the selector's entries (see setupLocaleSelector).
		if (localeObj instanceof Locale) {
			localeSelectedItem = ((Locale)localeObj).getDisplayLanguage((Locale)localeObj);
		} else
			localeSelectedItem = Locale.getDefault().getDisplayLanguage(Locale.getDefault());

		localeSelector.setSelectedItem(localeSelectedItem);
		defaultEncodingChoice.setSelectedItem(props.getStringProperty("defaultEncoding"));
		loadFontSetting(props, fontChoice, fontSize, "Font.text");
		loadFontSetting(props, listFontChoice, listFontSize, "Font.list");
		loadFontSetting(props, guiFontChoice, guiFontSize, "Font.gui");
		loadFontSetting(props, tooltipFontChoice, tooltipFontSize, "Font.tooltip");
		loadFontSetting(props, menuFontChoice, menuFontSize, "Font.menu");
		loadFontSetting(props, logFontChoice, logFontSize, "Font.log");
		userListBoldCheck.setSelected(props.getBooleanProperty("Check.UserListFontBoldStyle"));
		fontAntiAliasCheck.setSelected(props.getBooleanProperty("Check.UserListFontAntiAlias"));
	}

	/**
	 * The stored Font supplies both the family, matched against the selector's names, and the size
	 * text; for example, size 12 gives "12".
	 */
	private void loadFontSetting(velrerix.utils.Properties props,
			JComboBox selector, JTextField field, String propName) {
		Font font = (Font)props.getProperty(propName);

		selector.setSelectedItem(font.getFamily());
		field.setText(new Integer(font.getSize()).toString());
	}

	/**
	 * Writes three keys: FontFamily.x, FontSize.x, and a plain-style Font.x built from them. For
	 * example, "Serif" and "12" give new Font("Serif", PLAIN, 12). The size is read as decimal
	 * ("012" gives 12); an empty field keeps the stored size.
	 */
	private void saveFontSetting(velrerix.utils.Properties props,
			JComboBox selector, JTextField field, String propKeySuffix) {

		props.setProperty("FontFamily." + propKeySuffix,
				selector.getSelectedItem().toString());
		if (field.getText().length() > 0)
			props.setProperty("FontSize." + propKeySuffix,
					Integer.valueOf(field.getText()));
		props.setProperty("Font." + propKeySuffix,
				new Font((String)props.getProperty("FontFamily." + propKeySuffix),
				Font.PLAIN,
				((Integer)props.getProperty("FontSize." + propKeySuffix)).intValue()));
	}

	/**
	 * The locale is taken by index, which relies on the selector listing
	 * AvailableLocales.availableLocales in the same order. Fonts are written under the suffixes
	 * text, list, gui, menu, tooltip and log, which rebuilds the Font.* keys that loadSetting
	 * reads.
	 */
	public void save(velrerix.utils.Properties props) {
		props.setProperty("locale", AvailableLocales.availableLocales[localeSelector.getSelectedIndex()]);

		props.setStringProperty("defaultEncoding", (String) defaultEncodingChoice.getSelectedItem());

		saveFontSetting(props, fontChoice, fontSize, "text");
		saveFontSetting(props, listFontChoice, listFontSize, "list");
		saveFontSetting(props, guiFontChoice, guiFontSize, "gui");
		saveFontSetting(props, menuFontChoice, menuFontSize, "menu");
		saveFontSetting(props, tooltipFontChoice, tooltipFontSize, "tooltip");
		saveFontSetting(props, logFontChoice, logFontSize, "log");

		props.setBooleanProperty("Check.UserListFontBoldStyle", userListBoldCheck.isSelected());
		props.setBooleanProperty("Check.UserListFontAntiAlias", fontAntiAliasCheck.isSelected());
	}
}
