package melvotra.util;

/**
 * Compares with the objects' own equals and hashCode.
 */
public class JavaHasher implements IHasher<Object> {
	private static final long serialVersionUID = 1L;
	public static final JavaHasher INSTANCE = new JavaHasher();

	public boolean equal(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	public int hash(Object o) {
		return o == null ? 0 : o.hashCode();
	}
}
