package melvotra.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List helpers.
 */
public class Lists {
	/** A modifiable list of size copies of val. */
	public static <T> List<T> filled(int size, T val) {
		return new ArrayList<T>(Collections.nCopies(size, val));
	}

	public static boolean containsNull(List<?> list) {
		for (Object o : list) {
			if (o == null)
				return true;
		}
		return false;
	}

	public static boolean containsNonNull(List<?> list) {
		for (Object o : list) {
			if (o != null)
				return true;
		}
		return false;
	}
}
