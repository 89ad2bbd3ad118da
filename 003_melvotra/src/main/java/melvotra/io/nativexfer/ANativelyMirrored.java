package melvotra.io.nativexfer;

import melvotra.util.KeyableObject;

/**
 * Base of the objects mirrored to a native peer, named by the object's key. Keys come from
 * KeyableObject.KEY_GENERATOR, so a key the renderer returns leads back to its object.
 * <p>
 * Each constructor ends with nativeConstructed(its own class). Only the call for the class the
 * object resolves to creates the peer and queues the data, so a subclass's data is written after
 * its own constructor has set it. An object referenced before then, or one that never makes that
 * call, gets its peer at its first reference. markNativeDirty queues the data for the next write,
 * which comes before the next method call or flush; between pauseUpdates and the matching
 * resumeUpdates a mark is held back. dispose drops the peer; a later reference creates it again
 * under the same key.
 */
public abstract class ANativelyMirrored implements INativelyMirrored
{
	private Integer d_key = KeyableObject.KEY_GENERATOR.newKey(this);
	boolean d_constructed = false;
	private int d_pauseCount = 0;
	private boolean d_dirtyWhilePaused = false;

	public Integer getKey()
	{
		return d_key;
	}

	protected void nativeConstructed(Class cls)
	{
		if (cls == resolveNativeClass())
		{
			Native.manager.construct(this);
			markNativeDirty();
		}
	}

	public void markNativeDirty()
	{
		if (d_pauseCount > 0)
		{
			d_dirtyWhilePaused = true;
		}
		else
		{
			Native.manager.markDirty(this);
		}
	}

	public void markNativeClean()
	{
		d_dirtyWhilePaused = false;
		Native.manager.markClean(this);
	}

	public void pauseUpdates()
	{
		d_pauseCount++;
	}

	public void resumeUpdates()
	{
		if (--d_pauseCount == 0 && d_dirtyWhilePaused)
		{
			d_dirtyWhilePaused = false;
			Native.manager.markDirty(this);
		}
	}

	/**
	 * Writes the data now. The manager calls it for each object marked dirty.
	 */
	protected void forceUpdate()
	{
		Native.manager.update(this);
	}

	public void dispose()
	{
		Native.manager.dispose(this);
	}

	/**
	 * The copy is another object to the renderer: it gets its own key and peer, and its data is
	 * queued. Only subclasses that implement Cloneable can be copied.
	 */
	public Object clone()
	{
		try
		{
			ANativelyMirrored copy = (ANativelyMirrored) super.clone();
			copy.d_key = KeyableObject.KEY_GENERATOR.newKey(copy);
			copy.d_constructed = false;
			copy.d_pauseCount = 0;
			copy.d_dirtyWhilePaused = false;
			Native.manager.markDirty(copy);
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
