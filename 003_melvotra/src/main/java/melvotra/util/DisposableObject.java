package melvotra.util;

/**
 * A reference-counted object: its creator holds the first reference, and dispose runs when the
 * last one is released.
 */
public abstract class DisposableObject implements Disposable {
	private int d_refCount = 1;

	public void acquire() {
		d_refCount++;
	}

	public void release() {
		assert d_refCount > 0;
		if (--d_refCount == 0)
			dispose();
	}

	/** Frees what this object holds. */
	public abstract void dispose();
}
