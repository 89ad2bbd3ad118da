/*
 * Pairs a value of any type with a TimeFunction; both must be equal for two instances to be equal,
 * and clone is shallow, so the copy shares val and func.
 */
package eltabex.domain;

import java.io.Serializable;

public class TimeBasedValue<ValType> implements Serializable, Cloneable {
	static final long serialVersionUID = 1;

	final public ValType val;
	final public TimeFunction func;

	public TimeBasedValue(ValType val, TimeFunction timeFunc) {
		this.val = val;
		this.func = timeFunc;
	}

	@Override
	public TimeBasedValue<ValType> clone() {
		try {
			return (TimeBasedValue<ValType>) super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so super.clone does not throw here.
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TimeBasedValue<?>)) {
			return false;
		}
		TimeBasedValue<?> tbv = (TimeBasedValue<?>) obj;
		if (!val.equals(tbv.val) || !func.equals(tbv.func)) {
			return false;
		}
		return true;
	}
}
