package melvotra.util;

/**
 * Compares by identity.
 */
public class IdentityHasher implements IHasher<Object> {
	private static final long serialVersionUID = 1L;
	public static final IdentityHasher INSTANCE = new IdentityHasher();

	public boolean equal(Object o1, Object o2) {
		return o1 == o2;
	}

	public int hash(Object o) {
		return System.identityHashCode(o);
	}
}
