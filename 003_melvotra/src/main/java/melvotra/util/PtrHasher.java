package melvotra.util;

/**
 * The identity hasher under the name the old hashed sets were written with.
 */
public class PtrHasher extends IdentityHasher {
	private static final long serialVersionUID = 1L;
}
