package melvotra.io.nativexfer;

/**
 * A native object that mirrors no data: its state lives in the peer and is reached through
 * method calls only.
 */
public abstract class ANativeObject extends ANativelyMirrored
{
	public void writeNativeData(INativeStream writer)
	{
	}
}
