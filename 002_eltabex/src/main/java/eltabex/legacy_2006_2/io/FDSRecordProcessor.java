package eltabex.legacy_2006_2.io;

/** Turns the records of one FDS 4 type into model objects. */
public interface FDSRecordProcessor {
	/** The record type handled, e.g. "OBST". */
	public String getFDSTypeParsed();

	/** Handles rec; false when the record is not of the type handled. */
	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException;

	/** Called once every record has been offered. */
	public void done() throws FDSRecordFormatException;
}
