package melvotra.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a line into fields. Any character of delims ends a field; a run of whitespace delimiters
 * counts as one and whitespace at either end of the line is ignored, while each other delimiter
 * ends exactly one field (so ",," gives an empty field). A field may be quoted with any
 * character of quotes to hold delimiters; the quotes are dropped.
 */
public class CSVLineParser {
	public static List<String> parse(String line, String delims, String quotes) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean hasField = false; // field holds text or a quoted (possibly empty) part
		boolean afterHardDelim = false; // the last delimiter was not whitespace
		char quote = 0;
		for (int ix = 0; ix < line.length(); ix++) {
			char c = line.charAt(ix);
			if (quote != 0) {
				if (c == quote)
					quote = 0;
				else
					field.append(c);
			} else if (quotes.indexOf(c) >= 0) {
				quote = c;
				hasField = true;
			} else if (delims.indexOf(c) >= 0) {
				boolean hard = !Character.isWhitespace(c);
				if (hasField || (hard && (afterHardDelim || fields.isEmpty()))) {
					fields.add(field.toString());
					field.setLength(0);
					hasField = false;
					afterHardDelim = hard;
				} else if (hard) {
					afterHardDelim = true;
				}
			} else {
				field.append(c);
				hasField = true;
				afterHardDelim = false;
			}
		}
		if (hasField || afterHardDelim)
			fields.add(field.toString());
		return fields;
	}
}
