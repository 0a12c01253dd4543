/*
 * Abstract base for a clip identified by a URL, with subclass-supplied playback.
 */
package velrerix.utils;

import java.net.URL;

public abstract class LegacyAudioClip {
	protected URL clip;

	public abstract void play();

	public abstract void loop();

	public abstract void stop();

	public abstract String toString();
}
