/*
 * Ordering test that QuickSort calls to compare each element against the pivot.
 */
package velrerix.utils;

public interface Sortable{
	public abstract boolean smallerThan(Sortable comparedTo);
}
