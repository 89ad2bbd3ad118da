/*
 * Builds parse exceptions for malformed records: constructors take the file name, start line and
 * message from the record's debug info and pass them to FDSParseException, keeping the caller's
 * error text for getError.
 */
package eltabex.io.fds;

import eltabex.Intl;

public class FDSRecordFormatException extends FDSParseException {
	private final String d_error;
	
	/** construct for error when no record is available. */
	public FDSRecordFormatException(String error) {
		// With no record, the message is only the generic text, and the passed error is available
		// through getError alone.
		super(null, 0, constructErrorMessage(null, error));
		d_error = error;
	}

	/** construct for errored record */
	public FDSRecordFormatException(FDSParseRecord erroredRecord) {
		super(getFilename(erroredRecord), getLineNum(erroredRecord), constructErrorMessage(erroredRecord, null));
		d_error = "";
	}

	/** construct for errored record with extra error */
	public FDSRecordFormatException(FDSParseRecord erroredRecord, String error) {
		super(getFilename(erroredRecord), getLineNum(erroredRecord), constructErrorMessage(erroredRecord, error));
		d_error = error;
	}
	
	/** @return error message */
	public String getError() { return d_error; }

	private static String getFilename(FDSParseRecord errRec) { 
		final FDSRecordDebugInfo info = errRec.getDebugInfo();
		return info != null ? info.getFilename() : null;
	}

	private static int getLineNum(FDSParseRecord errRec) { 
		final FDSRecordDebugInfo info = errRec.getDebugInfo();
		return info != null ? info.getBeginLineNum() : 0;
	}

	private static String constructErrorMessage(FDSParseRecord errRec, String error) {
		String str = "";
		if (errRec != null) {
			final FDSRecordDebugInfo debugInfo = errRec.getDebugInfo();
			if (debugInfo != null) {
				str = String.format(Intl.__("Invalid %s record specified."), errRec.getType());
				if (debugInfo.getOriginalText() != null) {
					str += "\n\n" + debugInfo.getOriginalText() + "\n";
				}
			}
			if (error != null) {
				// A separator is added only after a header, so without debug info the message is
				// just the error text.
				if (str.length() > 0) {
					str += "\n";
				}
				str += error;
			}
		} else {
			str = Intl.__("Invalid record specified.");
		}
		
		return str;
	}
}
