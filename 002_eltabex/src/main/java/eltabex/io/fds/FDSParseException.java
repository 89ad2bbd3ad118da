package eltabex.io.fds;

import eltabex.Intl;

/**
 * Represents an error occurred while parsing an FDS file that we cannot recover from.
 */
public class FDSParseException extends Exception {

	/**
	 * Creates an FDSParseException with the given error information and
	 * stacktrace.
	 * @param file the name of the file where the error occurred.  This param is
	 * optional and should be null if only one file is being parsed
	 * @param lineNum the line number where the error occurred
	 * @param message the error message
	 * @param st the program stack trace to use
	 */
	public FDSParseException(String file, int lineNum, String message, StackTraceElement[] st) {
		// Builds the formatted message first, then replaces the stack trace with st so the
		// exception points at the given frames rather than at this constructor.
		this(file, lineNum, message);
		setStackTrace(st);
	}

	/**
	 * Creates an FDSParseException with the given error information.
	 * @param file the name of the file where the error occurred.  This param is
	 * optional and should be null if only one file is being parsed
	 * @param lineNum the line number where the error occurred
	 * @param message the error message
	 */
	public FDSParseException(String file, int lineNum, String message) {
		super(constructErrorMessage(file, lineNum, message));
	}

	/**
	 * Utility method that constructs an error message that encapsulates other
	 * info like the line number, file name, extra information.
	 * @param file the file where the error occurred.  This is an optional
	 * parameter and should be null if the user opened just a single file (not
	 * for an include file)
	 * @param lineNum the line number where the error occurred
	 * @param message a message with additional information.  You can leave this
	 * null to denote that there was no additional information.
	 * @return the error message as it should be shown to the user
	 */
	private static String constructErrorMessage(String file, int lineNum, String message) {
		// Each part is optional, and a separator is added only when something comes before it. A
		// null file, line 12 and message "x" give "Line Number: 12", a blank line, then "x".
		String msg = "";
		if (file != null) {
			msg += String.format(Intl.__("Error in file, %s."), file);
		}
		// A line number of 0 or less counts as unknown and is left out.
		if (lineNum > 0) {
			if (msg.length() > 0) msg += "\n";
			msg += String.format(Intl.__("Line Number: %d"), lineNum);
		}
		if (message != null) {
			if (msg.length() > 0) msg += "\n\n";
			msg += message;
		}

		return msg;
	}
}
