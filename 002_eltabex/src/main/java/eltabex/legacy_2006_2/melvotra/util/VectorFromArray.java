package eltabex.legacy_2006_2.melvotra.util;

import java.util.Arrays;
import java.util.Vector;

/** A vector holding the given objects, in order. */
public class VectorFromArray<T> extends Vector<T> {
	static final long serialVersionUID = 1L;

	@SafeVarargs
	public VectorFromArray(T... objs) {
		super(Arrays.asList(objs));
	}
}
