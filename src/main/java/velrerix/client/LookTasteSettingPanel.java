/*
 * Provides the look-and-feel options panel: a titled subpanel holding a label and a look-and-feel
 * selector, stacked above a ColorChooserPanel, with vertical glue below. setup builds both parts
 * and preselects the stored LookAndFeel. save installs a newly chosen look and feel and then hands
 * colour saving to the ColorChooserPanel, so setup must have run first.
 */
package velrerix.client;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import velrerix.utils.EncodingUtil;
import velrerix.utils.Properties;

public class LookTasteSettingPanel extends AbstractOptionPanel {
	private JComboBox themeSelector;
	private ColorChooserPanel ccp;
	private JLabel themeSelLabel;
	private JPanel themeSelPanel;

	public void setup(velrerix.utils.Properties props) {
		ResourceBundle rb = props.getResourceBundle();
		themeSelector = new JComboBox(Options.getLookAndFeelNameList());
		themeSelector.setToolTipText(EncodingUtil.convert(rb, "tooltipThemeSelector"));

		themeSelLabel = new JLabel(new StringBuffer().
				append(EncodingUtil.convert(rb, "optionGUITheme")).
				append(": ").toString());

		themeSelPanel = new JPanel();
		themeSelPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(),
				EncodingUtil.convert(rb, "Setting.GeneralGUI")));

		themeSelPanel.setOpaque(false);
		themeSelPanel.setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		// larger left inset for the label only
		Insets oInsets = gbc.insets;
		gbc.insets = new Insets(0, 16, 0, 0);
		themeSelPanel.add(themeSelLabel, gbc);
		gbc.insets = oInsets;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx += gbc.gridwidth;
		themeSelPanel.add(themeSelector, gbc);
		gbc.gridx += gbc.gridwidth;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 100.0;
		themeSelPanel.add(Box.createHorizontalGlue(), gbc);

		// loading settings
		String laf = props.getStringProperty("LookAndFeel");
		String lafNameList[] = Options.getLookAndFeelNameList();

		// Picks the first name equal to the stored LookAndFeel; if none matches, the combo box
		// keeps its initial selection.
		for (int t = 0; t < lafNameList.length; t++)
			if (laf.equals(lafNameList[t])) {
				themeSelector.setSelectedIndex(t);
				break;
			}

		ccp = new ColorChooserPanel();
		ccp.setup(props);

		layoutCPs(); // layouts theme selector panel and color chooser panel
	}

	/**
	 * Both panels fill horizontally in rows 0 and 1. The glue in row 2 has weighty 10, so it takes
	 * most of the extra height and keeps the panels at the top.
	 */
	private void layoutCPs() {
		setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = gbc.weighty = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(themeSelPanel, gbc);
		gbc.gridy += gbc.gridheight;
		add(ccp, gbc);
		gbc.gridy += gbc.gridheight;
		gbc.weighty = 10.0;
		add(Box.createVerticalGlue(), gbc);
	}

	public void save(velrerix.utils.Properties props) {
		// Only acts when the selected name differs from the active look and feel. In that case it
		// stores the name, installs that look and feel, records its MenuBar colours, and refreshes
		// every shell's frame and connections panel.
		if (!UIManager.getLookAndFeel().getName().
				equals(themeSelector.getSelectedItem().toString())) {
			// theme selection changed.
			final String lafName = Options.getLookAndFeelNameList()
					[themeSelector.getSelectedIndex()];

			props.setProperty("LookAndFeel", lafName);
			// Installed on the event thread, and before ccp.save puts the colours into its defaults.
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						Options.setLookAndFeelFromName(lafName);
						Options.defaultFG = (Color)UIManager.get("MenuBar.foreground");
						Options.defaultBG = (Color)UIManager.get("MenuBar.background");

						Iterator iterator = Main.getShells();
						while (iterator.hasNext()) {
							Shell shell = (Shell) iterator.next();
							SwingUtilities.updateComponentTreeUI(shell.f);
							SwingUtilities.updateComponentTreeUI(shell.connectionsPanel);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		ccp.save(props);
	}
}
