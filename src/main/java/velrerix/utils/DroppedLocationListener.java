package velrerix.utils;

/**
 * Implemented by components that accept files dropped from the operating system.
 */
public interface DroppedLocationListener {

	/**
	 * Sent when a dropped file location is available
	 * (from the drag-n-drop operating system service).
	 *
	 * @param droppedLocationEvent an object that encapsulates the relevant information
	 */
	public void dropped(DroppedLocationEvent droppedLocationEvent);


}
