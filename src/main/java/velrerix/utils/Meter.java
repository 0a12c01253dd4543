/*
 * Receives progress for tasks keyed by id: start with a maximum, add increments, then stop
 * normally or with an error.
 */
package velrerix.utils;

public abstract interface Meter {
	public abstract void startMeter(MeterSource ms, int id, String title,
			long maximum);

	public abstract void progressMeter(int id, long increment);

	public abstract void stopMeter(int id);

	public abstract void stopMeterWithError(int id, Throwable t);

	public abstract MeterSource getMeterSource();
}
