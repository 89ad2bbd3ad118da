package eltabex.domain.evac;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.jscience.physics.units.SI;

import lombok.SneakyThrows;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.Task;

/**
 * Base of the FDS+Evac records: a named bag of record fields, keyed by the FDS field names. A
 * field that holds a model object (mesh, person type, exit, ...) or a map keyed by model objects
 * makes this record depend on them.
 */
public abstract class AEvacObject extends NamedPyroObject implements IDirectDependent {
	static final long serialVersionUID = 1;

	protected Map<String, Object> d_props = new HashMap<String, Object>();

	public AEvacObject(String name) {
		super(name);
	}

	/**
	 * @return the value of the field <code>key</code>, or null when it is unset
	 */
	public Object getProp(String key) {
		return d_props.get(key);
	}

	public void setProp(String key, Object value) {
		if (!Objects.deepEquals(d_props.get(key), value)) {
			d_props.put(key, value);
			changedEvt();
		}
	}

	/**
	 * @return those of <code>keys</code> whose values differ between <code>a</code> and
	 *         <code>b</code>
	 */
	public static Collection<String> diff(Collection<String> keys, AEvacObject a, AEvacObject b) {
		Collection<String> diffs = new TreeSet<String>();
		for (String key : keys)
			if (!Objects.deepEquals(a.getProp(key), b.getProp(key)))
				diffs.add(key);
		return diffs;
	}

	/**
	 * The copy has its own field map; the values are shared.
	 */
	@Override
	@SneakyThrows
	public Object clone() {
		AEvacObject copy = (AEvacObject) super.clone();
		copy.d_props = new HashMap<String, Object>(d_props);
		return copy;
	}

	protected static UnitDouble[] zeroXB() {
		UnitDouble[] xb = new UnitDouble[6];
		for (int i = 0; i < xb.length; i++)
			xb[i] = new UnitDouble(0, SI.METER);
		return xb;
	}

	@Override
	public boolean takeDepSnapshot(DepSnapshot deps) {
		boolean result = false;
		for (Object v : d_props.values()) {
			if (v instanceof IPyroObject)
				result |= deps.add(this, v);
			else if (v instanceof Map)
				for (Object k : ((Map<?, ?>) v).keySet())
					if (k instanceof IPyroObject)
						result |= deps.add(this, k);
		}
		return result;
	}

	/**
	 * A reference can only be replaced by an object of the same kind, or removed.
	 */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> candidates) {
		Util.removeAllNotOfType(candidates, old.getClass(), false);
	}

	@Override
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
		return new Task() {
			private Map<String, Object> d_before;

			@SuppressWarnings("unchecked")
			public void run() {
				d_before = new HashMap<String, Object>(d_props);
				for (Map.Entry<String, Object> e : d_props.entrySet()) {
					Object v = e.getValue();
					if (v == old) {
						e.setValue(replacement);
					} else if (v instanceof Map && ((Map<?, ?>) v).containsKey(old)) {
						// Map fields (e.g. door probabilities) are copied, keeping their order.
						Map<Object, Object> m = new LinkedHashMap<Object, Object>();
						for (Map.Entry<Object, Object> me : ((Map<Object, Object>) v).entrySet())
							if (me.getKey() != old)
								m.put(me.getKey(), me.getValue());
							else if (replacement != null && !m.containsKey(replacement))
								m.put(replacement, me.getValue());
						e.setValue(m);
					}
				}
				changedEvt();
			}

			public void undo() {
				d_props = d_before;
				changedEvt();
			}

			public boolean canUndo() {
				return true;
			}

			public int getEst() {
				return 0;
			}
		};
	}
}
