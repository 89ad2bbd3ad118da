package melvotra.io.nativexfer;

/**
 * The mirror of an object that cannot extend ANativelyMirrored: the object hands its key and its
 * life cycle calls to this helper, whose peer has the object's native class and data.
 */
public class NativelyMirroredHelper extends ANativelyMirrored
{
	private final INativelyMirrored d_owner;

	public NativelyMirroredHelper(INativelyMirrored owner)
	{
		d_owner = owner;
	}

	/**
	 * Creates the peer now, so the owner can be referenced while its constructor still runs.
	 */
	public void createPeer()
	{
		Native.manager.construct(this);
	}

	public void nativeConstructed(Class cls)
	{
		super.nativeConstructed(cls);
	}

	public void writeNativeData(INativeStream writer)
	{
		d_owner.writeNativeData(writer);
	}

	public Class resolveNativeClass()
	{
		return d_owner.resolveNativeClass();
	}
}
