package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.PyroMod;

/** The manager of the model's TIME record, a view over the model's values. */
public class TimeManager extends APyroRecordManager<PyroMod.TimeRecord> {
	private final PyroMod.TimeRecord d_rec;

	public TimeManager(PyroMod mod) {
		super(PyroMod.TimeRecord.class);
		d_rec = new PyroMod.TimeRecord(mod);
	}

	public PyroMod.TimeRecord getTimeRecord() {
		return d_rec;
	}

	protected PyroMod.TimeRecord getRecord() {
		return d_rec;
	}

	protected void putRecord(PyroMod.TimeRecord rec) {
		d_rec.imprint(rec);
	}
}
