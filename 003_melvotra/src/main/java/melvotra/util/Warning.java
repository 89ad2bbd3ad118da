package melvotra.util;

import java.io.Serializable;

import melvotra.Intl;

/**
 * A problem met while reading data and what was done about it. The items of a warning are read by
 * info type: 0 is the warning text and 1 the action taken; subclasses add more types.
 */
public class Warning implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int WARNINGINFO_WARNING = 0;
	public static final int WARNINGINFO_ACTION_TAKEN = 1;

	private final String d_warning;
	private final String d_actionTaken;

	public Warning(String warning, String actionTaken) {
		d_warning = warning;
		d_actionTaken = actionTaken;
	}

	public static int[] getWarningInfoTypes() {
		return new int[] { WARNINGINFO_WARNING, WARNINGINFO_ACTION_TAKEN };
	}

	public static String[] getWarningInfoDescriptions() {
		return new String[] { Intl.__("Warning"), Intl.__("Action Taken") };
	}

	@SuppressWarnings("rawtypes")
	public Comparable getWarningInfo(int type) {
		switch (type) {
		case WARNINGINFO_WARNING:
			return d_warning;
		case WARNINGINFO_ACTION_TAKEN:
			return d_actionTaken;
		default:
			throw new IllegalArgumentException("unknown warning info type " + type);
		}
	}

	@Override
	public String toString() {
		return d_warning + " (" + d_actionTaken + ")";
	}
}
