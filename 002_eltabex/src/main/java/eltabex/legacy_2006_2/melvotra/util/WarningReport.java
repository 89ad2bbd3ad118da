package eltabex.legacy_2006_2.melvotra.util;

public class WarningReport<T extends Warning> extends melvotra.util.WarningReport<T> {
	static final long serialVersionUID = 1L;

	public WarningReport(Class<T> type, int[] infoTypes, String[] infoDescriptions, int sortInfoType) {
		super(type, infoTypes, infoDescriptions, sortInfoType);
	}
}
