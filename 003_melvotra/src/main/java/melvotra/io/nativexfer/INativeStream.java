package melvotra.io.nativexfer;

import melvotra.scene3d.nativebuffered.NativeImage;
import melvotra.util.Keyable;

/**
 * Receives the data an object mirrors to its native peer (writeNativeData). Values go untagged,
 * in the order the native reader takes them: a boolean as one byte, numbers as themselves, an
 * array as its elements with no count (a writer whose array length varies writes the count
 * first), a string as an int byte count (-1 for null) and its UTF-8 bytes, an object as its key
 * (0 for null).
 */
public interface INativeStream
{
	public void writeBoolean(boolean value);
	public void writeBooleans(boolean... values);
	public void writeInt(int value);
	public void writeInts(int... values);
	public void writeLong(long value);
	public void writeFloat(float value);
	public void writeFloats(float... values);
	public void writeDouble(double value);
	public void writeDoubles(double... values);
	public void writeString(String value);
	public void write(Keyable obj);
	public void write(Keyable[] objs);
	public void writeObject(NativeImage image);
}
