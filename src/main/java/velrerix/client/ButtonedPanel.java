package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A panel with its main component in the centre and a ButtonPanel below it.
 */
public class ButtonedPanel extends JPanel {

	public ButtonedPanel(Component main, ButtonPanel buttons) {
		super(new BorderLayout());
		setBorder(new EmptyBorder((Insets)Main.rlo.getProperty("BorderInsets")));
		add(main, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}
}
