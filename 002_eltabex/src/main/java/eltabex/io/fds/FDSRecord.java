package eltabex.io.fds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import melvotra.util.theUtil;

/**
 * Base class for various FDS record specification details such as namelists or standard lines 
 * such as "SURF ID". 
 * <p><b>Note:</b> Each IPyroObject should declare only one type of FDSRecord, to simplify management.
 */
public abstract class FDSRecord implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/**
	 * utility class for retaining unknown properties.
	 */
	public static class UnknownProp implements Serializable {
		static final long serialVersionUID = 1L;
		/** field key */
		public final String key;
		/** field values */
		public final List<String> values;
		
		public UnknownProp(String key, List<String> values) {
			this.key = key;
			this.values = values;
		}
		
		/** render the record into a string */
		public String render() {
			// Values are joined by commas, for example key "A" with values ["1","2"] gives
			// "A=1,2", and an empty list gives "A=".
			String str = key + "=";
			for (int i=0; i < values.size(); i++) {
				if (i > 0) { str += ","; }
				str += values.get(i);
			}
			return str;
		}
	}
	
	private String d_comment;
	private final FDSRecordSpec d_spec;		// spec that defines this object and how object content is written out
	private Map<String, Object> d_properties;
	private List<UnknownProp> d_unknownProps;
	
	/** ctor; sets "default" values for fields in the object if the 'initFields' flag is true. */
	public FDSRecord(FDSRecordSpec spec, boolean initFields) {
		d_spec = spec;
		// LinkedHashMap keeps properties in the order they were first set. Setting an existing key
		// again keeps its position.
		d_properties = new LinkedHashMap<String, Object>();
		if (initFields) {
			init();
		}
	}
	
	/** re-intialize fields to values corresponding to the used spec. */
	public void init() {
		// initialize default values
		for (FDSRecordSpec.Field field : d_spec.fields.values()) {
			// Uses forced override, so a field whose initial value is null is removed rather than
			// stored.
			setValue(field.name, field.initialValue);
		}
	}
	
	/** @return spec with meta-information related to this object */
	public FDSRecordSpec getSpec() { return d_spec; }

	/** @return type of the record. Corresponds to the string name following &amp; in the record. */
	public String getType() { return d_spec.rectype; }
	
	/** @return properties of this object, represented by a map of key-values */
	public Map<String,Object> getProperties() { return Collections.unmodifiableMap(d_properties); }
	
	/** @return true if there are no properties set in this record. */
	public boolean empty() { return d_properties.isEmpty(); }

	/** @return true if the specified property is present in the record */
	public boolean contains(String key) { return d_properties.containsKey(key); }
	
	/** @return value associated with a field or null if not available */
	public <T> T get(String key) { return get(key, false); }
	
	/** @return string value a field or null if not available */
	public String getString(String key) { return (String)d_properties.get(key); }
	
	/** @return value associated with a field */
	@SuppressWarnings("unchecked") // caller responsibility for type checks
	public <T> T get(String key, boolean getDefaultIfNull) {
		T val = (T)d_properties.get(key);
		if (val == null && getDefaultIfNull) {
			// Throws NullPointerException when the key is not a field of the spec.
			val = (T)getSpec().fields.get(key).initialValue;
		}
		return val;
	}
	
	/** set the value to the specified key.  */
	public void setValue(String key, Object value) { setValue(key, value, true); }

	/** set the value to the specified key.  */
	public void setValue(String key, Object value, boolean forceOverride) {
		if (value == null) {
			// Null removes the key instead of storing null, so contains() returns false
			// afterwards.
			d_properties.remove(key);
		} else {
			// The assertions run only when assertions are enabled. Otherwise unknown keys and
			// mismatched types are stored unchecked.
			assert(getSpec().fields.get(key) != null) ;
			assert(getSpec().fields.get(key).clazz.isAssignableFrom(value.getClass()));
			if (!forceOverride) {
				Object defValue = getSpec().fields.get(key).initialValue;
				// A value equal to the default is not stored, and any value already stored for the
				// key stays unchanged.
				if (!value.equals(defValue)) {
					d_properties.put(key, value);
				}
			} else {
				d_properties.put(key, value);
			}
		}
	}
	
	/** @return the comment string associated with this record */
	public String getComment() { return d_comment; }
	
	/** set the comment string for this record */
	public void setComment(String comment) { d_comment = comment; }
	
	/** add an unknown property */
	public void addUnknownProp(String key, List<String> vals) {
		if (d_unknownProps == null) {
			// Created lazily, so getUnknownProps returns null until the first unknown property is
			// added.
			d_unknownProps = new ArrayList<UnknownProp>(1);
		}
		d_unknownProps.add(new UnknownProp(key, vals));
	}
	
	@Override
	public Object clone() {
		try {
			FDSRecord rec = (FDSRecord)super.clone();
			// The map is copied but not its values, so the clone and the original share value
			// objects. The comment string is copied by super.clone.
			rec.d_properties = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> entry : d_properties.entrySet()) {
				rec.d_properties.put(entry.getKey(), entry.getValue());
			}
			if (d_unknownProps != null) {
				// Copies the list, while the UnknownProp entries and their value lists stay shared
				// with the original.
				rec.d_unknownProps = new ArrayList<UnknownProp>(d_unknownProps);
			}
			return rec;
		} catch (CloneNotSupportedException ex) {
			// we always support clone
			return null;
		}
	}
	
	/** @return list of unknown properties anotated to this object */
	public List<UnknownProp> getUnknownProps() { return d_unknownProps; }

	/** @return difference result between this record and the specified one */
	public DiffResult diff(FDSRecord other) {
		// compare values
		Set<String> missing = Collections.emptySet();
		// The shared empty sets are replaced by a HashSet only on the first entry. The identity
		// checks below depend on Collections.emptySet returning that one instance.
		Set<String> additional = Collections.emptySet();
		Set<String> different = Collections.emptySet();
		for (Map.Entry<String, Object> entry : d_properties.entrySet()) {
			String key = entry.getKey();
			Object val = entry.getValue();
			// "missing" collects keys present here but absent in other. "different" collects keys
			// present in both whose values differ.
			if (other.d_properties.containsKey(key)) {
				Object val2 = other.d_properties.get(key);
				if (!theUtil.equal(val, val2)) {
					if (different == Collections.EMPTY_SET) {
						different = new HashSet<String>();
					}
					different.add(key);
				}
			} else {
				if (missing == Collections.EMPTY_SET) {
					missing = new HashSet<String>();
				}
				missing.add(key);
			}
		}
		
		// check properties that are in other map, but not this one
		for (String key : other.d_properties.keySet()) {
			// Keys only in the other record count as "additional".
			if (!d_properties.containsKey(key)) {
				if (additional == Collections.EMPTY_SET) {
					additional = new HashSet<String>();
				}
				additional.add(key);
			}
		}
		// Sets with no entries are the immutable empty set, so callers cannot add to them.
		return new DiffResult(missing, additional, different);
	}

	/**
	 * Utility class to convey the result of comparing two records.
	 */
	public static class DiffResult {
		/** missing properties */
		public final Set<String> missing; 
		/** additional properties */
		final public Set<String> additional;
		/** property values that are defined in both sets, but not the same */
		public final Set<String> different;
		
		public DiffResult(Set<String> missing, Set<String> additional, Set<String> different) {
			this.missing = missing;
			this.additional = additional;
			this.different = different;
		}
	}

}
