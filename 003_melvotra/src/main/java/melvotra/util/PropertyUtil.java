package melvotra.util;

import java.util.Collection;

/**
 * Reads and writes one property over a selection of objects, for editors of many objects at once.
 */
public class PropertyUtil {
	/** getProperty's result when the objects hold different values. */
	public static final Object NON_UNIFORM = new Object() {
		public String toString() {
			return "NON_UNIFORM";
		}
	};

	/** getProperty's result when an object does not have the property. */
	public static final Object NOT_SUPPORTED = new Object() {
		public String toString() {
			return "NOT_SUPPORTED";
		}
	};

	/** A property P of objects of type O. */
	public interface IProp<O, P> {
		Class<O> getType();

		Object get(O obj);

		void set(O obj, P prop);

		/** Whether two values count as the same. */
		boolean equal(P prop1, P prop2);
	}

	public static abstract class AProp<O, P> implements IProp<O, P> {
		private final Class<O> d_type;

		public AProp(Class<O> type) {
			d_type = type;
		}

		public Class<O> getType() {
			return d_type;
		}

		public void set(O obj, P prop) {
			throw new UnsupportedOperationException(getClass().getName() + " is read-only");
		}

		public boolean equal(P prop1, P prop2) {
			return theUtil.equal(prop1, prop2);
		}
	}

	/**
	 * The value all the objects share; NON_UNIFORM when they differ, NOT_SUPPORTED when one of them
	 * is not of the property's type, null for no objects. Every object is read.
	 */
	@SuppressWarnings("unchecked")
	public static <O, P> Object getProperty(IProp<O, P> prop, Collection<?> objs) {
		Object result = null;
		boolean first = true;
		for (Object obj : objs) {
			if (!prop.getType().isInstance(obj)) {
				result = NOT_SUPPORTED;
				first = false;
				continue;
			}
			Object val = prop.get(prop.getType().cast(obj));
			if (first) {
				result = val;
				first = false;
			} else if (result != NOT_SUPPORTED && result != NON_UNIFORM && !prop.equal((P) result, (P) val)) {
				result = NON_UNIFORM;
			}
		}
		return result;
	}

	/** Sets the value on every object of the property's type. */
	public static <O, P> void setProperty(IProp<O, P> prop, P value, Collection<?> objs) {
		for (Object obj : objs) {
			if (prop.getType().isInstance(obj))
				prop.set(prop.getType().cast(obj), value);
		}
	}
}
