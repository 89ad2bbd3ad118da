package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import eltabex.legacy_2006_2.melvotra.util.Task;

/** The slice outputs of the model. */
public class SlcfList extends APyroList<SlcfRecord> implements Serializable {
	static final long serialVersionUID = 1L;

	public SlcfList() {
		super(SlcfRecord.class);
	}

	protected String getKey(SlcfRecord r) {
		return r.getKey();
	}

	protected Task taskSetKey(SlcfRecord r, String key) {
		return null;
	}
}
