package melvotra.util;

import java.io.Serializable;

/**
 * Two values. Pairs are equal when both members are equal.
 */
public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;

	public A v1;
	public B v2;

	public Pair(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) obj;
		return theUtil.equal(v1, p.v1) && theUtil.equal(v2, p.v2);
	}

	@Override
	public int hashCode() {
		return 31 * theUtil.hashCode(v1) + theUtil.hashCode(v2);
	}

	@Override
	public String toString() {
		return "(" + v1 + ", " + v2 + ")";
	}
}
