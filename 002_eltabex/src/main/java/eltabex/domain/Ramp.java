/*
 * Holds an ordered list of (t, f) unit pairs together with two unit type codes. Equality and the
 * hash cover the list in order plus both codes. clone gives the copy its own list of new Entry
 * objects, which still share the UnitDouble values.
 */
package eltabex.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import melvotra.units.UnitDouble;

public class Ramp implements Serializable, Cloneable {
	static final long serialVersionUID = 1;
	private List<Entry> d_rampRecords;
	private int d_tUnitType;
	private int d_fUnitType;

	public Ramp(Collection<Entry> entries, int tUnitType, int fUnitType) {
		// The entries are copied into a new list, so later changes to the caller's collection do
		// not reach this ramp.
		this.d_rampRecords = new ArrayList<Entry>(entries);
		this.d_tUnitType = tUnitType;
		this.d_fUnitType = fUnitType;
	}

	public int getTUnitType() {
		return d_tUnitType;
	}

	public int getFUnitType() {
		return d_fUnitType;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Ramp r = (Ramp) super.clone();
		r.d_rampRecords = new ArrayList<Entry>(d_rampRecords.size());
		for (Entry e : d_rampRecords) {
			r.d_rampRecords.add((Entry) e.clone());
		}
		return r;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Ramp)) {
			return false;
		}
		Ramp r = (Ramp) o;
		if (!d_rampRecords.equals(r.d_rampRecords)
				|| d_tUnitType != r.d_tUnitType || d_fUnitType != r.d_fUnitType) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return d_rampRecords.hashCode() + d_tUnitType + d_fUnitType;
	}

	/**
	 * Returns the live list, so changes made through it alter this ramp and its equality.
	 */
	public List<Entry> getRecords() {
		return d_rampRecords;
	}

	public static class Entry implements Serializable, Cloneable {
		static final long serialVersionUID = 1;
		final public UnitDouble t;
		final public UnitDouble f;

		public Entry(UnitDouble t, UnitDouble f) {
			this.t = t;
			this.f = f;
		}

		@Override
		public Object clone() {
			// Both fields are final, so a new Entry over the same values serves as the copy.
			return new Entry(t, f);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Entry)) {
				return false;
			}
			Entry e = (Entry) obj;
			if (!t.equals(e.t) || !f.equals(e.f)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			return t.hashCode() + f.hashCode();
		}
	}
}
