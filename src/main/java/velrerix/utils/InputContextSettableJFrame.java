/*
 * JFrame whose input context can be replaced with setInputContext; until one is set,
 * getInputContext creates a context on first call and keeps it.
 */
package velrerix.utils;

import java.awt.im.InputContext;

import javax.swing.JFrame;

public class InputContextSettableJFrame extends JFrame {
	InputContext ic;

	public InputContextSettableJFrame() {
		super();
	}

	public InputContextSettableJFrame(String title) {
		super(title);
	}

	public InputContext getInputContext() {
		if (ic == null) {
			ic = InputContext.getInstance();
		}
		return ic;
	}

	public void setInputContext(InputContext newContext) {
		ic = newContext;
	}
}
