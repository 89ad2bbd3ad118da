/*
 * Carries a parse warning's line number and original record text on top of the message and action
 * that Warning holds, and hands each out as a table column chosen by an integer type code.
 */
package eltabex.legacy_2006_2.io;

import eltabex.legacy_2006_2.melvotra.util.Warning;

public class FDSParseWarning extends Warning
{
	//
	// Member constants
	//
	public static final int WARNINGINFO_LINE_NUMBER = 2;
	public static final int WARNINGINFO_RECORD_TEXT = 3;

	//
	// Member data
	//
	private final int d_lineNumber;
	private final String d_originalRecord;

	//
	// Methods
	//
	public FDSParseWarning(int lineNumber, String warning, String actionTaken, String originalRecord)
	{
		super(warning, actionTaken);
		d_lineNumber = lineNumber;
		d_originalRecord = originalRecord;
	}

	// Column order matches getWarningInfoDescriptions(): line, warning (0), action taken (1), record
	public static int[] getWarningInfoTypes()
	{
		// Slot 1 is never assigned and keeps the int default of 0.
		int[] result = new int[4];
		result[0] = WARNINGINFO_LINE_NUMBER;
		result[2] = WARNINGINFO_ACTION_TAKEN;
		result[3] = WARNINGINFO_RECORD_TEXT;
		return result;
	}

	public static String[] getWarningInfoDescriptions()
	{
		return new String[]{"Line", "Warning", "Action Taken", "Original Record"};
	}

	@Override
	public Comparable getWarningInfo(int type)
	{
		switch (type)
		{
			case WARNINGINFO_LINE_NUMBER:
				// Autoboxed to Integer so it fits the Comparable return type.
				return d_lineNumber;
				
			case WARNINGINFO_RECORD_TEXT:
				return d_originalRecord;
				
			default:
				return super.getWarningInfo(type);
		}
	}
}
