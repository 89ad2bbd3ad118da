package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import eltabex.legacy_2006_2.io.FDSInputRecord;

/** An object written to an FDS 4 input file as records of its FDS type. */
public interface IFDSRenderable {
	public String getFDSType();
	public void getInputRecords(Collection<FDSInputRecord> records);
}
