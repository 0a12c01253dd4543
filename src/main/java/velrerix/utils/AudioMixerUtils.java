/*
 * Finds audio lines that can be opened as a Clip across all installed mixers, and opens the one
 * with the largest maximum buffer. The constructor takes a snapshot of the mixers, and
 * standbyClipInfos scans them and caches the matching line infos. getMaxBufferClip runs that scan
 * when nothing is cached and remembers its pick. It then opens a new Clip from that pick on every
 * call.
 */
package velrerix.utils;

import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

public final class AudioMixerUtils {

	private Mixer[]				mixers;
	private Line.Info[]			clipSupportedLineInfo;
	private Line.Info			maxBufferClipInfo;


	public AudioMixerUtils() {

		Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
		mixers = new Mixer[mixerInfos.length];
		for (int m = 0; m < mixerInfos.length; m++) {
			mixers[m] = AudioSystem.getMixer(mixerInfos[m]);
		}

	}


	/**
	 * Returns the cached count when it is non-empty; an empty scan is not cached, so each call
	 * scans the mixers again.
	 */
	public int standbyClipInfos() {

		if (clipSupportedLineInfo != null) {
			if (clipSupportedLineInfo.length > 0) {
				return clipSupportedLineInfo.length;
			}
		}

		Vector clipInfos = new Vector();
		Line.Info[] sourceLineInfos = null;
		for (int m = 0; m < mixers.length; m++) {
			sourceLineInfos = mixers[m].getSourceLineInfo();
			for (int i = 0; i < sourceLineInfos.length; i++) {
				// Exact class match: only line infos whose class is Clip itself are counted.
				if (sourceLineInfos[i].getLineClass() == Clip.class) {
					clipInfos.add(sourceLineInfos[i]);
				}
			}
		}

		if (clipInfos.size() == 0) {
			return clipInfos.size();
		}
		clipSupportedLineInfo = new Line.Info[clipInfos.size()];
		clipInfos.toArray(clipSupportedLineInfo);

		return clipInfos.size();

	}


	public Clip getMaxBufferClip() {

		if (maxBufferClipInfo == null) {
			if (clipSupportedLineInfo == null || clipSupportedLineInfo.length == 0) {
				if (standbyClipInfos() == 0) {
					return null;
				}
			}

			// pick the clip line with the largest maximum buffer size
			int tempMax = 0;
			// getMaxBufferSize can return AudioSystem.NOT_SPECIFIED (-1), which never beats 0; for
			// example sizes -1, 44100 and 88200 select the third.
			int nextBuffer = 0;
			for (int i = 0; i < clipSupportedLineInfo.length; i++) {
				if (clipSupportedLineInfo[i] instanceof DataLine.Info) {
					nextBuffer = ((DataLine.Info)clipSupportedLineInfo[i]).getMaxBufferSize();
					if (tempMax < nextBuffer) {
						tempMax = nextBuffer;
						maxBufferClipInfo = clipSupportedLineInfo[i];
					}
				}
			}
			// No positive buffer size was reported, so the first clip info is used.
			if (tempMax == 0) {
				maxBufferClipInfo = clipSupportedLineInfo[0]; // select first
			}
		}

		try {
			// Returns null when the chosen line cannot be obtained.
			return (Clip)AudioSystem.getLine(maxBufferClipInfo);
		} catch (LineUnavailableException lue) {
			return null;
		}

	}


}
