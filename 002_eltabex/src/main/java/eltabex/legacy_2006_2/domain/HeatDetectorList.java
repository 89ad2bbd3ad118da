package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import eltabex.legacy_2006_2.melvotra.util.Task;

/** The heat detectors of the model, by label. */
public class HeatDetectorList extends APyroList<HeatDetector> implements Serializable {
	static final long serialVersionUID = 1L;

	public HeatDetectorList() {
		super(HeatDetector.class);
	}

	protected String getKey(HeatDetector obj) {
		return obj.getUniqueID();
	}

	protected Task taskSetKey(HeatDetector obj, String key) {
		return null;
	}
}
