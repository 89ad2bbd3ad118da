package eltabex.legacy_2006_2.melvotra.util;

import java.util.ArrayList;
import java.util.Collection;

/** A list whose members are all of a known type. */
public class TypedList<T> extends ArrayList<T> {
	static final long serialVersionUID = 1L;
	private final Class<T> d_type;

	public TypedList(Class<T> type) {
		d_type = type;
	}

	public TypedList(Collection<? extends T> objs, Class<T> type) {
		super(objs);
		d_type = type;
	}

	public Class<T> getType() {
		return d_type;
	}
}
