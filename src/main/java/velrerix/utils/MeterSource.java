/*
 * Task that reports to a settable Meter and can be interrupted or joined.
 */
package velrerix.utils;

public abstract interface MeterSource {
	public abstract void setMeter(Meter m);

	public abstract Meter getMeter();
	
	public abstract void interrupt();
	
	public abstract void join();
}
