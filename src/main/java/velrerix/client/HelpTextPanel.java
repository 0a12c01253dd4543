package velrerix.client;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * Wraps a component with an optional titled border (title) and an optional help text above it;
 * either may be null.
 */
public class HelpTextPanel extends BorderedPanel {

	public HelpTextPanel(String title, String helpText, Component content) {
		super(title);
		setLayout(new BorderLayout());
		if (helpText != null) {
			add(new HelpTextArea(helpText), BorderLayout.NORTH);
		}
		add(content, BorderLayout.CENTER);
	}
}
