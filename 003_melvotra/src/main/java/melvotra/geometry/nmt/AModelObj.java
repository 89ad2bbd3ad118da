package melvotra.geometry.nmt;

import java.io.Serializable;

/**
 * Base of the model's vertices, edges and faces: the groups (integer tags) an object belongs to.
 * Callers replace the array rather than change it, so one array may be shared.
 */
public abstract class AModelObj implements Serializable {
	private static final long serialVersionUID = 1L;

	public int[] groups = new int[0];

	public boolean partOfGroup(int group) {
		for (int g : groups)
			if (g == group)
				return true;
		return false;
	}

	public void addGroup(int group) {
		if (!partOfGroup(group))
			groups = union(groups, new int[] { group });
	}

	static int[] union(int[] a, int[] b) {
		int[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		int n = a.length;
		outer: for (int g : b) {
			for (int i = 0; i < n; i++)
				if (r[i] == g)
					continue outer;
			r[n++] = g;
		}
		return n == r.length ? r : java.util.Arrays.copyOf(r, n);
	}
}
