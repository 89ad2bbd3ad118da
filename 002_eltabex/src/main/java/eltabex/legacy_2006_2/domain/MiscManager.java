package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.PyroMod;

/** The manager of the model's MISC record, a view over the model's values. */
public class MiscManager extends APyroRecordManager<PyroMod.MiscRecord> {
	private final PyroMod.MiscRecord d_rec;

	public MiscManager(PyroMod mod) {
		super(PyroMod.MiscRecord.class);
		d_rec = new PyroMod.MiscRecord(mod);
	}

	public PyroMod.MiscRecord getMiscRecord() {
		return d_rec;
	}

	protected PyroMod.MiscRecord getRecord() {
		return d_rec;
	}

	protected void putRecord(PyroMod.MiscRecord rec) {
		d_rec.imprint(rec);
	}
}
