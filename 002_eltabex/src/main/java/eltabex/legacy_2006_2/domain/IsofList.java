package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import eltabex.legacy_2006_2.melvotra.util.Task;

/** The isosurface outputs of the model, one per quantity. */
public class IsofList extends APyroList<IsofRecord> implements Serializable {
	static final long serialVersionUID = 1L;

	public IsofList() {
		super(IsofRecord.class);
	}

	protected String getKey(IsofRecord r) {
		return r.getGasPhaseQuantity();
	}

	protected Task taskSetKey(IsofRecord r, String key) {
		return null;
	}
}
