package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.PyroMod;

/** The manager of the model's PL3D record. */
public class PL3DManager extends APyroRecordManager<PL3DRecord> {
	private final PyroMod d_mod;
	private PL3DRecord d_rec;

	public PL3DManager(PyroMod mod) {
		super(PL3DRecord.class);
		d_mod = mod;
	}

	public PL3DRecord getPL3DRecord() {
		return d_rec;
	}

	public void setPL3DRecord(PL3DRecord rec) {
		d_rec = rec;
	}

	protected PL3DRecord getRecord() {
		return d_rec;
	}

	protected void putRecord(PL3DRecord rec) {
		d_mod.setPL3DRecord(rec);
	}
}
