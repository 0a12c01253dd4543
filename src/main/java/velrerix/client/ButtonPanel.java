package velrerix.client;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A row of buttons: the left group flush left, the right group flush right, each in the given
 * order. Either group may be null.
 */
public class ButtonPanel extends JPanel {

	public ButtonPanel(JButton[] left, JButton[] right) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(new EmptyBorder(8, 0, 0, 0));
		addButtons(left);
		add(Box.createHorizontalGlue());
		addButtons(right);
	}

	private void addButtons(JButton[] buttons) {
		if (buttons == null) {
			return;
		}
		for (int i = 0; i < buttons.length; i++) {
			if (i > 0) {
				add(Box.createHorizontalStrut(5));
			}
			add(buttons[i]);
		}
	}
}
