package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.PyroMod;

/** The manager of the model's PIPE record. */
public class PipeManager extends APyroRecordManager<PipeRecord> {
	private final PyroMod d_mod;
	private PipeRecord d_rec;

	public PipeManager(PyroMod mod) {
		super(PipeRecord.class);
		d_mod = mod;
	}

	public PipeRecord getPipeRecord() {
		return d_rec;
	}

	public void setPipeRecord(PipeRecord rec) {
		d_rec = rec;
	}

	protected PipeRecord getRecord() {
		return d_rec;
	}

	protected void putRecord(PipeRecord rec) {
		d_mod.setPipeRecord(rec);
	}
}
