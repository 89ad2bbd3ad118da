package melvotra.gui;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties that store their entries sorted by key, so a saved preferences file keeps a stable
 * order. Only the given set's own entries are copied, not its defaults.
 */
public class OrderedProperties extends Properties {

	public OrderedProperties(Properties props) {
		for (Map.Entry<Object, Object> e : props.entrySet())
			put(e.getKey(), e.getValue());
	}

	@Override
	public synchronized Set<Map.Entry<Object, Object>> entrySet() {
		TreeMap<String, Map.Entry<Object, Object>> sorted = new TreeMap<String, Map.Entry<Object, Object>>();
		for (Map.Entry<Object, Object> e : super.entrySet())
			sorted.put(e.getKey().toString(), e);
		return Collections.synchronizedSet(new LinkedHashSet<Map.Entry<Object, Object>>(sorted.values()));
	}
}
