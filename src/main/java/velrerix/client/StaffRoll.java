package velrerix.client;

import java.awt.Component;

/**
 * Callers get the display component here and drive it with start and stop.
 */
public interface StaffRoll {
	public Component getStaffRollComponent(); //"component for displaying staff roll"
	public void start();
	public void stop();
}
