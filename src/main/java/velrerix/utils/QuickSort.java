package velrerix.utils;

/**
 * In-place recursive quicksort over the inclusive range first..last. The element at first is the
 * pivot.
 */
public class QuickSort{

	/**
	 * Calls a QuickSort, as long as last > first
	 * @param A The Sortable array to be sorted
	 * @param first The start index
	 * @param last The end index
	 */
	public static void sort(Sortable[] A, int first, int last){
		int pivindx;

		// Ranges of zero or one element, including last < first, are left as they are.
		if(last>first)
			{
				pivindx=partition(A, first, last);
				sort(A,first, pivindx-1);
				sort(A,pivindx+1, last);
			}
	}

	/**
	 * Partitioning the arrays. Cares about the sub-arrays.
	 */
	public static int partition(Sortable[] A, int first, int last){
		int i, topindx, pivindx;
		Sortable pivot; 
		
		i=first;
		pivot=A[i];
		A[i]=A[first];
		A[first]=pivot;
		topindx=last;
		pivindx=first;


		// switch positions w. pivot in order
		// that A[first]..A[pivindx] < pivot 
		// and A[pivindx+1]..A[topindx] > pivot

		while(topindx>pivindx)
			if(pivot.smallerThan(A[topindx]))
			{
					topindx=topindx-1;
			}
			else
			{
				// A[topindx] is not greater than the pivot. It takes the pivot's slot, the element
				// after the pivot moves to topindx, and the pivot shifts one place right.
				A[pivindx]=A[topindx];
				A[topindx]=A[pivindx+1];
				A[pivindx+1]=pivot; //Exchange
				pivindx=pivindx+1;
			}
		// The pivot is now final. Elements left of it are not greater, elements right of it are
		// greater, and equal ones go left.
		return(pivindx);
	}
	
	
	/**
	 * Calls a QuickSort, as long as last > first
	 * @param A The short array to be sorted
	 * @param first The start index
	 * @param last The end index
	 */
	public static void sort(short[] A, int first, int last){
		int pivindx;

		if(last>first)
			{
				pivindx=partition(A, first, last);
				sort(A,first, pivindx-1);
				sort(A,pivindx+1, last);
			}
	}

	/**
	 * Partitioning the shorts. Cares about the sub-arrays.
	 */
	public static int partition(short[] A, int first, int last){
		int i, topindx, pivindx;
		short pivot; 
		
		i=first;
		pivot=A[i];
		A[i]=A[first];
		A[first]=pivot;
		topindx=last;
		pivindx=first;


		// switch positions w. pivot in order
		// that A[first]..A[pivindx] < pivot 
		// and A[pivindx+1]..A[topindx] > pivot

		while(topindx>pivindx)
			if(pivot<A[topindx])
			{
					topindx=topindx-1;
			}
			else
			{
				// Same step as the Sortable version, comparing with <.
				A[pivindx]=A[topindx];
				A[topindx]=A[pivindx+1];
				A[pivindx+1]=pivot; //Exchange
				pivindx=pivindx+1;
			}
		return(pivindx);
	}
}
