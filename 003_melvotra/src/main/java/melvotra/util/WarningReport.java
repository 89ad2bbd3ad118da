package melvotra.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Collects warnings for a report: a table with one column per info type, rows sorted by the sort
 * info type (stable, so equal rows keep the order they were added in).
 */
public class WarningReport<T extends Warning> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Class<T> d_type;
	private final int[] d_infoTypes;
	private final String[] d_infoDescriptions;
	private final int d_sortInfoType;
	private final List<T> d_warnings = new ArrayList<T>();

	public WarningReport(Class<T> type, int[] infoTypes, String[] infoDescriptions, int sortInfoType) {
		assert infoTypes.length == infoDescriptions.length;
		d_type = type;
		d_infoTypes = infoTypes;
		d_infoDescriptions = infoDescriptions;
		d_sortInfoType = sortInfoType;
	}

	public void addWarning(T warning) {
		d_warnings.add(warning);
	}

	public boolean isEmpty() {
		return d_warnings.isEmpty();
	}

	public int size() {
		return d_warnings.size();
	}

	public Class<T> getWarningType() {
		return d_type;
	}

	/** The info types shown, one per column. */
	public int[] getWarningInfoTypes() {
		return d_infoTypes;
	}

	/** The column titles. */
	public String[] getWarningInfoDescriptions() {
		return d_infoDescriptions;
	}

	/** The warnings in report order. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<T> getWarnings() {
		List<T> sorted = new ArrayList<T>(d_warnings);
		Collections.sort(sorted, new Comparator<T>() {
			public int compare(T w1, T w2) {
				Comparable c1 = w1.getWarningInfo(d_sortInfoType), c2 = w2.getWarningInfo(d_sortInfoType);
				if (c1 == null || c2 == null)
					return c1 == null ? (c2 == null ? 0 : -1) : 1;
				return c1.compareTo(c2);
			}
		});
		return sorted;
	}

	/** The report as text: a tab-separated header line, then one line per warning. */
	public String prepareReport() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.join("\t", d_infoDescriptions)).append('\n');
		for (T warning : getWarnings()) {
			for (int ix = 0; ix < d_infoTypes.length; ix++) {
				if (ix > 0)
					sb.append('\t');
				sb.append(warning.getWarningInfo(d_infoTypes[ix]));
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
