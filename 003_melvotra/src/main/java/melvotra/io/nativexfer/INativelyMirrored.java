package melvotra.io.nativexfer;

import melvotra.util.Keyable;

/**
 * An object with a peer in the native renderer. The key names the peer in the stream,
 * resolveNativeClass names the class of the peer, and writeNativeData writes the data the peer
 * mirrors once the object has been marked dirty.
 */
public interface INativelyMirrored extends Keyable
{
	public Integer getKey();
	public void writeNativeData(INativeStream writer);
	public Class resolveNativeClass();
	public void markNativeDirty();
	public void markNativeClean();
}
