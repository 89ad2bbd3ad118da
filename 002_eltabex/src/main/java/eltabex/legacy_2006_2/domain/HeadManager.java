package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.PyroMod;

/** The manager of the model's HEAD record. */
public class HeadManager extends APyroRecordManager<HeadRecord> {
	private final PyroMod d_mod;
	private HeadRecord d_head;

	public HeadManager(PyroMod mod) {
		super(HeadRecord.class);
		d_mod = mod;
	}

	public HeadRecord getHeadRecord() {
		return d_head;
	}

	public void setHeadRecord(HeadRecord head) {
		d_head = head;
	}

	protected HeadRecord getRecord() {
		return d_head;
	}

	protected void putRecord(HeadRecord rec) {
		d_mod.setHeadRecord(rec);
	}
}
