/*
 * A heat-based value is either a single unit quantity (Constant) or a ramp of points (Custom).
 * Each type is equal only to the same type holding an equal value, and each prints as its value.
 */
package eltabex.domain;

import java.io.Serializable;

import melvotra.units.UnitDouble;

public interface IHeatBasedValue extends Serializable {
	static public class Constant implements IHeatBasedValue {
		static final long serialVersionUID = 1;
		public final UnitDouble value;

		public Constant(UnitDouble val) {
			this.value = val;
		}

		@Override
		public boolean equals(Object obj) {
			// A Constant is never equal to a Custom, even when they describe the same quantity.
			if (obj instanceof Constant
					&& value.equals(((Constant) obj).value)) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			return value.toString();
		}
	}

	static public class Custom implements IHeatBasedValue {
		static final long serialVersionUID = 1;
		public final Ramp value;

		public Custom(Ramp ramp) {
			this.value = ramp;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Custom && value.equals(((Custom) obj).value)) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			return value.toString();
		}
	}
}
