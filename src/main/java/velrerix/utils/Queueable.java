/*
 * Declares the callback that QueueThread calls when the object reaches the head of its queue.
 */
package velrerix.utils;

public interface Queueable {
	
	public void granted();
	
}
