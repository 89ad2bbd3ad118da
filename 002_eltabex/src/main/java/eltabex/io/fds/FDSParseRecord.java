package eltabex.io.fds;

import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Lists;

/**
 * A record read by the parser, with optional debug info on top of FDSRecord. The typed getters
 * cast the stored value, so asking for a field as the wrong type throws ClassCastException.
 */
public class FDSParseRecord extends FDSRecord {

	/** for serialization */
	static final long serialVersionUID = 1L;

	/**
	 * Stays null until setDebugInfo is called; warnings built from a record without it get line 0
	 * and empty record text.
	 */
	private FDSRecordDebugInfo d_debugInfo = null;

	/**
	 * Creates a parse record of the given specified type.
	 * @param spec the spec for this record
	 * @param init true iff the fields of this record should be initialized with the
	 * default values for these fields.
	 */
	public FDSParseRecord(FDSRecordSpec spec, boolean init) {
		super(spec, init);
	}

	public FDSRecordDebugInfo getDebugInfo() {
		return d_debugInfo;
	}

	public void setDebugInfo(FDSRecordDebugInfo di) {
		d_debugInfo = di;
	}

	/**
	 * Gets the value for the given array field in this record.  A full-sized
	 * array is always returned; elements that are not set in this record hold
	 * the default fill value (or null if defaults are not requested).  Note
	 * that range checking is not performed on the values in the array.
	 * @param key the key of the field to retrieve
	 * @param getDef true if we should get the default values from the spec
	 * @param <T> the type of this field
	 * @return the field values for the specified fields
	 */
	public <T> FDSArray<T> getArray(String key, boolean getDef) {
		// If key is not in the spec, field is null and field.dimensions throws
		// NullPointerException; a non-array field throws ClassCastException.
		FDSRecordSpec.ArrayFld<T> field = (FDSRecordSpec.ArrayFld<T>)getSpec().fields.get(key);
		T fillElement = (getDef ? field.elementChecker.initialValue : null);
		FDSArray<T> setvals = (FDSArray<T>)get(key, getDef);
		// Starts from a full-size array of fill values so elements never set in the record keep
		// the fill value; set elements are copied over it below.
		FDSArray<T> vals = new FDSArray<T>(fillElement, field.dimensions);
		if (setvals != null) {
			// ixes is one shared scratch index per dimension, overwritten in place as the
			// recursion descends, so no index arrays are allocated per element.
			setArray(vals, setvals, 0, new int[field.dimensions.length]);
		}
		return vals;
	}

	/**
	 * This is an algorithm to recursively set values in an FDSArray.
	 * Instead of creating a bunch of arrays on the heap for no reason, this
	 * algorithm takes the dimension to look at and a list of index values for
     * the dimensions at which we are currently working.  This allows us to
     * recursively traverse n-dimensional arrays.
	 * @param sinkArr the array we are filling
	 * @param srcArr the array from which we are copying values (non-null values
	 * in the source array will overwrite values in the sink array)
	 * @param dimIx the index of the dimension that we are currently considering
	 * in this recursive step.  if this is the last dimension of the array, then
	 * we actually copy over values (otherwise we pass the value on in recursive
	 * steps)
	 * @param ixes the list of indices for the dimensions that we are currently
	 * working on.  When this method calls itself recursively, it sets the index
	 * for the given dimension dimIx.
	 */
	private <T> void setArray(FDSArray<T> sinkArr, FDSArray<T> srcArr,
			                  int dimIx, int[] ixes) {
		// The source is indexed with the sink's dimensions, so it must be at least that large in
		// every dimension.
		int numElements = sinkArr.getDimensions()[dimIx];

		// Inject the right index into the ixes array that is passed onto subsequent
		// recursive steps
		// In the lowest ever level, we actually set the values on the array.
	    if (dimIx == ixes.length - 1) {
			for (int m = 0; m < numElements; m++) {
				ixes[dimIx] = m;
				T element = srcArr.get(ixes);
				// A null source element means "not set", so the fill value already in the sink is
				// kept.
				if (element != null) {
					sinkArr.set(element, ixes);
				}
			}
			return;
		}

		// Otherwise, we pass onto recursive steps.
		else {
			for (int m = 0; m < numElements; m++) {
				ixes[dimIx] = m;
				setArray(sinkArr, srcArr, dimIx + 1, ixes);
			}
		}
	}

	/**
	 * Gets the value for the given list field in this record.  If this field is
	 * null in this record, then null is returned.
	 * @param key the key of the field to retrieve
	 * @param getDef true if we should get the default values from the spec
	 * @param <T> the type of this field
	 * @return the field values for the specified fields
	 */
	public <T> List<T> getList(String key, boolean getDef) {
		return getList(key, 0, getDef);
	}

	/**
	 * Gets the value for the given list field in this record.  If this field is
	 * null in this record, then a list of the given minimum size filled with the
	 * fill element is returned, or null if the minimum size is 0.  Otherwise
	 * the values that were set in this parse record override the fill element.
	 * @param key the key of the field to retrieve
	 * @param minSize the minimum size to make the returned list.  if the list
	 * would have been smaller, fill elements are positioned in the list where
	 * there were not any sources
	 * @param getDef true if we should get the default values from the spec
	 * @param <T> the type of this field
	 * @return the field values for the specified fields
	 */
	public <T> List<T> getList(String key, int minSize, boolean getDef) {
		T fillElement = (getDef ? ((FDSRecordSpec.ListFld<T>)getSpec().fields.get(key)).elementChecker.initialValue : null);
		// With getDef true this may be the spec's default list when the record has no value.
		List<T> setvals = (List<T>)get(key, getDef);
		List<T> vals;
		if (setvals != null) {
			// The result is never shorter than the set values. For example, set values [a, null,
			// c] with minSize 5 and fill f give [a, f, c, f, f].
			int size = Math.max(minSize, setvals.size());
			vals = Lists.filled(size, fillElement);
			for (int m = 0; m < setvals.size(); m++) {
				T setVal = setvals.get(m);
				if (setVal != null) {
					vals.set(m, setVal);
				}
			}
		}
		else {
			// Null, not an empty list, tells the caller the field is absent.
			if (minSize == 0) {
				vals = null;
			}
			else {
				vals = Lists.filled(minSize, fillElement);
			}
		}
		return vals;
	}

	/**
	 * Gets the string value for the given key.
	 * @param key the key with which to look up the value
	 * @param getDefaultIfNull true iff the default value for this field should
	 * be returned if the value in this record is null.
	 * @return the value for this key
	 */
	public String getString(String key, boolean getDefaultIfNull) {
		return (String)get(key, getDefaultIfNull);
	}

	/**
	 * Gets the string value for the given key.  This version does not return
	 * the default value for this field.
	 * @return the value for this key
	 */
	@Override
	public String getString(String key) {
		return (String)get(key);
	}

	/**
	 * Gets the boolean value for the given key.
	 * @param key the key with which to look up the value
	 * @param getDef true iff the default value for this field should
	 * be returned if the value in this record is null.
	 * @return the value for this key
	 */
	public Boolean getBoolean(String key, boolean getDef) {
		return (Boolean)get(key, getDef);
	}

	/**
	 * Gets the boolean value for the given key.  This version does not return
	 * the default value for this field.
	 * @return the value for this key
	 */
	public Boolean getBoolean(String key) {
		return (Boolean)get(key);
	}

	/**
	 * Gets the double value for the given key.
	 * @param key the key with which to look up the value
	 * @param getDef true iff the default value for this field should
	 * be returned if the value in this record is null.
	 * @return the value for this key
	 */
	public Double getDouble(String key, boolean getDef) {
		return (Double)get(key, getDef);
	}

	/**
	 * Gets the double value for the given key.  This version does not return
	 * the default value for this field.
	 * @return the value for this key
	 */
	public Double getDouble(String key) {
		return (Double)get(key);
	}

	/**
	 * Gets the unit double value for the given key.
	 * @param key the key with which to look up the value
	 * @param getDef true iff the default value for this field should
	 * be returned if the value in this record is null.
	 * @return the value for this key
	 */
	public UnitDouble getUnitDouble(String key, boolean getDef) {
		return (UnitDouble)get(key, getDef);
	}

	/**
	 * Gets the unit double value for the given key.  This version does not return
	 * the default value for this field.
	 * @return the value for this key
	 */
	public UnitDouble getUnitDouble(String key) {
		return (UnitDouble)get(key);
	}

	/**
	 * Gets the unit double value for the given key.
	 * @param key the key with which to look up the value
	 * @param unit the unit to attach to the double value
	 * @param getDef true iff the default value for this field should
	 * be returned if the value in this record is null.
	 * @return the value for this key
	 */
	public UnitDouble getUnitDouble(String key, Unit unit, boolean getDef) {
		// The stored value must be a plain Double and the unit is attached only when it is read.
		// The two-argument getUnitDouble instead expects a stored UnitDouble.
		Double dval = (Double)get(key, getDef);
		if (dval == null) return null;
		else              return new UnitDouble(dval, unit);
	}

	/**
	 * Gets the unit double value for the given key.  This version does not return
	 * the default value for this field.
	 * @return the value for this key
	 */
	public UnitDouble getUnitDouble(String key, Unit unit) {
		Double dval = (Double)get(key);
		if (dval == null) return null;
		else              return new UnitDouble(dval, unit);
	}

	/**
	 * This is the unit double version for getList().
	 */
	public List<UnitDouble> getUnitDoubleList(String key, Unit unit, boolean getDef) {
		return getUnitDoubleList(key, unit, getDef, 0);
	}

	/**
	 * This is the unit double version for getList().
	 */
	public List<UnitDouble> getUnitDoubleList(String key, Unit unit, boolean getDef, int minSize) {
		// Padding to minSize happens before conversion, so padded slots become UnitDouble fill
		// values, or stay null when getDef is false.
		List<Double> dvals = getList(key, minSize, getDef);
		if (dvals == null) {
			return null;
		}
		else {
			List<UnitDouble> vals = new ArrayList<UnitDouble>(dvals.size());
			for (Double dval : dvals) {
				// Null elements stay null instead of being wrapped with the unit.
				vals.add(dval == null ? null : new UnitDouble(dval.doubleValue(), unit));
			}
			return vals;
		}
	}

	/**
	 * Gets the integer value for the given key.
	 * @param key the key with which to look up the value
	 * @param getDef true iff the default value for this field should
	 * be returned if the value in this record is null.
	 * @return the value for this key
	 */
	public Integer getInteger(String key, boolean getDef) {
		return (Integer)get(key, getDef);
	}

	/**
	 * Gets the integer value for the given key.  This version does not return
	 * the default value for this field.
	 * @return the value for this key
	 */
	public Integer getInteger(String key) {
		return (Integer)get(key);
	}
}
