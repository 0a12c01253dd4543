/*
 * Static helper for two components that returns at once if either is null.
 */
package velrerix.utils;

import java.awt.Component;

public final class InputMethodUtil {
	static final public void copyInputContext(Component sourceTarget,
			Component destinationTarget) {
		if (sourceTarget == null || destinationTarget == null) {
			return;
		}
	}
}
