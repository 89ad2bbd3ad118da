package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import eltabex.legacy_2006_2.melvotra.util.Task;

/** The smoke detectors of the model by label. */
public class SmodList extends APyroList<SmodRecord> implements Serializable {
	static final long serialVersionUID = 1L;

	public SmodList() {
		super(SmodRecord.class);
	}

	protected String getKey(SmodRecord r) {
		return r.getUniqueID();
	}

	protected Task taskSetKey(SmodRecord r, String key) {
		return null;
	}
}
