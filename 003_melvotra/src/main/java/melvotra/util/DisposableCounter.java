package melvotra.util;

import java.lang.reflect.InvocationTargetException;

/**
 * The reference count of a Disposable that cannot extend DisposableObject: its creator holds the
 * first reference, and the owner's public dispose() is called when the last one is released.
 */
public class DisposableCounter {
	private int d_refCount = 1;

	public void acquire(Disposable owner) {
		d_refCount++;
	}

	public void release(Disposable owner) {
		assert d_refCount > 0;
		if (--d_refCount != 0)
			return;
		try {
			owner.getClass().getMethod("dispose").invoke(owner);
		} catch (NoSuchMethodException e) {
			// an owner without dispose() has nothing to free
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
	}
}
