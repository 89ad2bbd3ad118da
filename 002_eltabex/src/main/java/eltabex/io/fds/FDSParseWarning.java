package eltabex.io.fds;

import eltabex.Intl;

import melvotra.util.Warning;

/**
 * Represents a warning issued when parsing an FDS file.
 */
public class FDSParseWarning extends Warning {

	/** the key for the line number of the warning */
	public static final int WARNINGINFO_LINE_NUMBER = 2;

	/** the key for the text of the record that generated the warning */
	public static final int WARNINGINFO_RECORD_TEXT = 3;

	/**
	 * The line number at which the problematic record began.  Note that this
	 * can differ from the last line of the record if it spans lines using
	 * the fortran sentence continuation (ampersand) symbol. If this warning
	 * was generated from an FDSRecord without location info, then this is 0.
	 */
	private final int d_lineNumber;

	/**
	 * The original text for the FDS record that generated this warning.
	 */
	private final String d_originalRecord;

	/**
	 * Creates a warning for the record.
	 * @param lineNumber the starting line number where the record for the
	 * warning started.  optional param (not applicable for included or
	 * unified files) - pass 0 to leave this blank
	 * @param warning the warning that was generated
	 * @param actionTaken the action that was taken in response to the FDS record
	 */
	public FDSParseWarning(int lineNumber, String warning, String actionTaken) {
		this(lineNumber, warning, actionTaken, "");
	}

	/**
	 * Creates a warning for the record.
	 * @param lineNumber the starting line number where the record for the
	 * warning started.  optional param (not applicable for included or unified
	 * files) - pass 0 to leave this blank
	 * @param warning the warning that was generated
	 * @param actionTaken the action that was taken in response to the FDS record
	 * @param originalRecord the original text of the record that generated
	 * the warning.  optional param (not applicable for included or unified
	 * files)
	 */
	public FDSParseWarning(int lineNumber, String warning, String actionTaken, String originalRecord) {
		// originalRecord must not be null because its whitespace is collapsed below; pass "" when
		// there is no text. Collapsing also joins a record continued over several lines into one
		// line.
		super(warning, actionTaken);
        // 0 means the warning has no line location.
        d_lineNumber = lineNumber;

		// Shrink multiple spaces down to one space and trim off trailing and
		// leading spaces.
		d_originalRecord = originalRecord.replaceAll("[\\s]+", " ").trim();
	}

	public FDSParseWarning(FDSParseRecord record, String warning, String actionTaken) {
		// Without debug info the warning falls back to line 0 and empty record text, matching the
		// "no location" values accepted by the other constructors.
		this((record.getDebugInfo() != null ? record.getDebugInfo().getBeginLineNum() : 0), warning,
			 actionTaken, (record.getDebugInfo() != null ? record.getDebugInfo().getOriginalText() : ""));
	}

	/**
	 * Gets an array containing valid indices for this class.
	 */
	public static int[] getWarningInfoTypes () {
		int[] is = new int[4];
		is[0] = WARNINGINFO_LINE_NUMBER;
		is[2] = WARNINGINFO_ACTION_TAKEN;
		is[3] = WARNINGINFO_RECORD_TEXT;
		return is;
	}

	/**
	 * Gets the warning info descriptions for this class.
	 */
	public static String[] getWarningInfoDescriptions() {
		return new String[] {
			Intl.__("Line"),
			Intl.__("Warning"),
			Intl.__("Action Taken"),
			Intl.__("Original Record")
		};
	}

	/**
	 * @param type must be in the types list
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Comparable getWarningInfo(int type) {
		// Only the line number and record text are held here; every other type is answered by
		// Warning.
		switch (type) {
		case WARNINGINFO_LINE_NUMBER:
			// Autoboxed to Integer so it can be returned as a Comparable.
			return d_lineNumber;
		case WARNINGINFO_RECORD_TEXT:
			return d_originalRecord;
		default:
			return super.getWarningInfo(type);
		}
	}
}
