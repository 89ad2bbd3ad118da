package inferno.util;

import java.util.Comparator;
import java.util.List;

public class Util {
	
	/** Searches the specified list for the specified object using the
	 *  binary search algorithm.  The list must be sorted into ascending 
	 *  order according to the specified comparator.
	 */
	public static <T> int binarySearch(List<T> list, T key,
									   Comparator<? super T> comparator) {
		// An empty list gives max = -1, so the loop is skipped and the result is -1.
		return binarySearch(list, 0, list.size() - 1, key, comparator);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> int binarySearch(List<T> list,
									   int min,
									   int max,
									   T key,
									   Comparator<? super T> comparator) {
		assert min >= 0 && max < list.size();
		
		int low = min;
		int high = max;
		while(low <= high) {
			int mid = (low + high) >> 1;
			T midKey = list.get(mid);
			int result = comparator.compare(midKey, key);
			if(result < 0)
				low = mid + 1;
			else if(result > 0)
				high = mid - 1;
			else
				return mid;
		}
		// Not found: returns -(insertion point + 1), always negative. For example, a key that
		// belongs at index 3 gives -4.
		return -(low + 1);
	}
}
