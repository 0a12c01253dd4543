package velrerix.utils;

import java.net.URL;

/**
 * Audio clip used when no sound support is available; all operations do nothing.
 */
public class AppAudioClip extends LegacyAudioClip {

	/**
	 * The URL is ignored.
	 */
	public AppAudioClip(URL clip) {
	}

	@Override
	public synchronized void play() { }

	@Override
	public synchronized void loop() { }

	@Override
	public synchronized void stop() { }

	/**
	 * Always false, so callers can tell that play, loop and stop do nothing.
	 */
	public static boolean isAudioSupported() { return false; }
	
	@Override
	public String toString() {
		return "no sound support";
	}

}
