package velrerix.utils;

import java.io.File;
import java.util.EventObject;

/**
 * Sent to a DroppedLocationListener when a file location is dropped from the operating system.
 */
public class DroppedLocationEvent extends EventObject {

	File location;

	/**
	 * @param source the component the location was dropped on
	 * @param location the dropped file or folder
	 */
	public DroppedLocationEvent(Object source, File location) {
		super(source);
		this.location = location;
	}

	/**
	 * The dropped file or folder.
	 */
	public File getDroppedLocation() {
		return location;
	}
}
