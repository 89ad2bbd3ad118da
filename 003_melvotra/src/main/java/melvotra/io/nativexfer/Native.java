package melvotra.io.nativexfer;

import java.nio.ByteBuffer;

/**
 * Entry to the native renderer. Its two native methods are exported by the renderer library the
 * application loads at start.
 */
public class Native
{
	/**
	 * Not final, so that a test can put a manager with a Java transfer in its place.
	 */
	public static NativeManager manager = new NativeManager();

	/**
	 * Hands over the first length bytes of the stream (a direct buffer, see NativeManager) and
	 * returns the values the renderer sends back, in native byte order.
	 */
	static native ByteBuffer flush(ByteBuffer stream, int length);

	/**
	 * Copies the last image rendered by the surface with the given key into pixels: rows from the
	 * bottom up, four bytes per pixel (red, green, blue, alpha).
	 */
	public static native void readPixels(int key, ByteBuffer pixels);
}
