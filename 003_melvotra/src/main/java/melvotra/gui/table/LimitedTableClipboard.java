package melvotra.gui.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The values a column takes from pasted text: a pasted text becomes the option that prints as it
 * (compared ignoring case); any other text is refused.
 */
public class LimitedTableClipboard {

	private final List<Object> d_options;

	public LimitedTableClipboard(Collection<?> options) {
		d_options = new ArrayList<Object>(options);
	}

	/** The option the text stands for, or null if there is none. */
	public Object fromText(String text) {
		for (Object o : d_options) {
			if (o.toString().equalsIgnoreCase(text.trim()))
				return o;
		}
		return null;
	}
}
