package velrerix.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import velrerix.graphics.Spinner;
import velrerix.utils.EncodingUtil;

/**
 * Content of a user info window: the user's toolbar, an auto refresh check box and a spinner
 * above the info text. UserInfoInterface does the fetching.
 */
class UserInfoPanel extends JPanel {
	Spinner spinner;
	UserToolBar toolBar;
	JCheckBox autoRefresh;
	JTextArea textArea;

	UserInfoPanel(Machine rlm, User user) {
		super(new BorderLayout());

		toolBar = new UserToolBar(rlm, user);
		autoRefresh = new JCheckBox(EncodingUtil.convert(Main.rsrcb, "autoRefresh"), false);
		autoRefresh.setFont((Font)Main.rlo.getProperty("Font.gui"));
		// UserInfoInterface tells the check box apart by this command.
		autoRefresh.setActionCommand("ActivateAutoRefresh");
		spinner = new Spinner(Main.rlo.getImageSet("Spinner"), 100, 16, 16);

		JPanel top = new JPanel(new BorderLayout());
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		right.add(autoRefresh);
		right.add(spinner);
		top.add(toolBar, BorderLayout.WEST);
		top.add(new UserCellRenderer(user, true), BorderLayout.CENTER);
		top.add(right, BorderLayout.EAST);

		textArea = new JTextArea(12, 40);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setMargin(new Insets(4, 4, 4, 4));
		textArea.setFont((Font)Main.rlo.getProperty("Font.text"));

		add(top, BorderLayout.NORTH);
		add(new JScrollPane(textArea), BorderLayout.CENTER);
	}
}
