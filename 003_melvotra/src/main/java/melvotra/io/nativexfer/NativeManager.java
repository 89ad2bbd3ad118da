package melvotra.io.nativexfer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import melvotra.scene3d.nativebuffered.NativeImage;
import melvotra.scene3d.nativebuffered.Viewport;
import melvotra.util.Keyable;
import melvotra.util.KeyableObject;

/**
 * The type of Native.manager. Everything Java tells the renderer is queued in one stream and
 * handed over by flush; the values the renderer sends back are read after the flush, in the
 * order it wrote them (a boolean as one byte, an object as its key, 0 for none).
 * <p>
 * The stream is a direct buffer in native byte order holding records, each led by a one-byte
 * tag:
 * <pre>
 * CONSTRUCT 1: int key, string class name
 * UPDATE    2: int key, int byte count, the object's writeNativeData output (see INativeStream)
 * METHOD    3: string class name, int key, int method id, int argument count, tagged arguments
 * DISPOSE   4: int key
 * </pre>
 * An argument is a one-byte tag and its value: NULL 0; BOOLEAN 1 (one byte); INT 2; FLOAT 3;
 * DOUBLE 4; STRING 5; OBJECT 6 (key); INTS 7, FLOATS 8, DOUBLES 9 (int count, elements);
 * ARRAY 10 (int count, tagged elements). A Viewport goes as INTS x, y, w, h.
 * <p>
 * Every object marked dirty is written as an UPDATE before the next METHOD record and at flush,
 * so a native method always runs on current data. A peer's CONSTRUCT record precedes the first
 * record that names it.
 */
public class NativeManager
{
	static final byte REC_CONSTRUCT = 1;
	static final byte REC_UPDATE = 2;
	static final byte REC_METHOD = 3;
	static final byte REC_DISPOSE = 4;

	static final byte ARG_NULL = 0;
	static final byte ARG_BOOLEAN = 1;
	static final byte ARG_INT = 2;
	static final byte ARG_FLOAT = 3;
	static final byte ARG_DOUBLE = 4;
	static final byte ARG_STRING = 5;
	static final byte ARG_OBJECT = 6;
	static final byte ARG_INTS = 7;
	static final byte ARG_FLOATS = 8;
	static final byte ARG_DOUBLES = 9;
	static final byte ARG_ARRAY = 10;

	private final Stream d_out = new Stream(true);
	private final Set<ANativelyMirrored> d_dirty = new LinkedHashSet<ANativelyMirrored>();
	private ByteBuffer d_reply = ByteBuffer.allocate(0);

	public void execMethod(Class cls, Object self, int methodId, Object... args)
	{
		writeDirty();
		ANativelyMirrored obj = (ANativelyMirrored) self;
		construct(obj);
		// Encoded apart first, so the peers of objects among the arguments are constructed before
		// this record.
		Stream argOut = new Stream(false);
		for (Object arg : args)
		{
			argOut.writeArg(arg);
		}
		d_out.writeByte(REC_METHOD);
		d_out.writeString(cls.getName());
		d_out.writeInts(obj.getKey().intValue(), methodId, args.length);
		d_out.append(argOut);
	}

	/**
	 * Writes the pending data, hands the stream to the renderer and takes its reply for reading.
	 */
	public void flush()
	{
		writeDirty();
		d_reply = transfer(d_out.d_buf, d_out.d_buf.position()).order(ByteOrder.nativeOrder());
		d_out.d_buf.clear();
	}

	protected ByteBuffer transfer(ByteBuffer stream, int length)
	{
		return Native.flush(stream, length);
	}

	public Object read()
	{
		int key = d_reply.getInt();
		return (key == 0) ? null : KeyableObject.KEY_GENERATOR.get(key);
	}

	public boolean readBoolean()
	{
		return d_reply.get() != 0;
	}

	public float readFloat()
	{
		return d_reply.getFloat();
	}

	public double readDouble()
	{
		return d_reply.getDouble();
	}

	public void readDoubles(double[] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			values[i] = d_reply.getDouble();
		}
	}

	void construct(ANativelyMirrored obj)
	{
		if (!obj.d_constructed)
		{
			obj.d_constructed = true;
			d_out.writeByte(REC_CONSTRUCT);
			d_out.writeInt(obj.getKey().intValue());
			d_out.writeString(obj.resolveNativeClass().getName());
		}
	}

	void markDirty(ANativelyMirrored obj)
	{
		d_dirty.add(obj);
	}

	void markClean(ANativelyMirrored obj)
	{
		d_dirty.remove(obj);
	}

	void update(ANativelyMirrored obj)
	{
		d_dirty.remove(obj);
		construct(obj);
		Stream data = new Stream(false);
		obj.writeNativeData(data);
		d_out.writeByte(REC_UPDATE);
		d_out.writeInts(obj.getKey().intValue(), data.d_buf.position());
		d_out.append(data);
	}

	void dispose(ANativelyMirrored obj)
	{
		d_dirty.remove(obj);
		if (obj.d_constructed)
		{
			obj.d_constructed = false;
			d_out.writeByte(REC_DISPOSE);
			d_out.writeInt(obj.getKey().intValue());
		}
	}

	/**
	 * An update may mark further objects dirty (observers of the written object), so the set is
	 * taken one object at a time until it is empty.
	 */
	private void writeDirty()
	{
		while (!d_dirty.isEmpty())
		{
			Iterator<ANativelyMirrored> it = d_dirty.iterator();
			ANativelyMirrored obj = it.next();
			it.remove();
			obj.forceUpdate();
		}
	}

	/**
	 * A growing buffer in native byte order: direct for the stream itself, on the heap for the
	 * parts encoded apart.
	 */
	private class Stream implements INativeStream
	{
		private final boolean d_direct;
		private ByteBuffer d_buf;

		Stream(boolean direct)
		{
			d_direct = direct;
			d_buf = allocate(direct ? 1 << 16 : 256);
		}

		private ByteBuffer allocate(int capacity)
		{
			ByteBuffer buf = d_direct ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
			return buf.order(ByteOrder.nativeOrder());
		}

		private ByteBuffer room(int bytes)
		{
			if (d_buf.remaining() < bytes)
			{
				ByteBuffer bigger = allocate(Math.max(2 * d_buf.capacity(), d_buf.position() + bytes));
				d_buf.flip();
				bigger.put(d_buf);
				d_buf = bigger;
			}
			return d_buf;
		}

		void append(Stream other)
		{
			ByteBuffer src = other.d_buf.duplicate();
			src.flip();
			room(src.remaining()).put(src);
		}

		void writeByte(byte value)
		{
			room(1).put(value);
		}

		void writeArg(Object arg)
		{
			if (arg == null)
			{
				writeByte(ARG_NULL);
			}
			else if (arg instanceof Boolean)
			{
				writeByte(ARG_BOOLEAN);
				writeBoolean((Boolean) arg);
			}
			else if (arg instanceof Integer)
			{
				writeByte(ARG_INT);
				writeInt((Integer) arg);
			}
			else if (arg instanceof Float)
			{
				writeByte(ARG_FLOAT);
				writeFloat((Float) arg);
			}
			else if (arg instanceof Double)
			{
				writeByte(ARG_DOUBLE);
				writeDouble((Double) arg);
			}
			else if (arg instanceof String)
			{
				writeByte(ARG_STRING);
				writeString((String) arg);
			}
			else if (arg instanceof Keyable)
			{
				writeByte(ARG_OBJECT);
				write((Keyable) arg);
			}
			else if (arg instanceof Viewport)
			{
				Viewport vp = (Viewport) arg;
				writeArg(new int[] { vp.x(), vp.y(), vp.w(), vp.h() });
			}
			else if (arg instanceof int[])
			{
				int[] values = (int[]) arg;
				writeByte(ARG_INTS);
				writeInt(values.length);
				writeInts(values);
			}
			else if (arg instanceof float[])
			{
				float[] values = (float[]) arg;
				writeByte(ARG_FLOATS);
				writeInt(values.length);
				writeFloats(values);
			}
			else if (arg instanceof double[])
			{
				double[] values = (double[]) arg;
				writeByte(ARG_DOUBLES);
				writeInt(values.length);
				writeDoubles(values);
			}
			else if (arg instanceof Object[])
			{
				Object[] values = (Object[]) arg;
				writeByte(ARG_ARRAY);
				writeInt(values.length);
				for (Object value : values)
				{
					writeArg(value);
				}
			}
			else
			{
				throw new IllegalArgumentException("No stream encoding for " + arg.getClass().getName());
			}
		}

		public void writeBoolean(boolean value)
		{
			room(1).put((byte) (value ? 1 : 0));
		}

		public void writeBooleans(boolean... values)
		{
			for (boolean value : values)
			{
				writeBoolean(value);
			}
		}

		public void writeInt(int value)
		{
			room(4).putInt(value);
		}

		public void writeInts(int... values)
		{
			room(4 * values.length).asIntBuffer().put(values);
			d_buf.position(d_buf.position() + 4 * values.length);
		}

		public void writeLong(long value)
		{
			room(8).putLong(value);
		}

		public void writeFloat(float value)
		{
			room(4).putFloat(value);
		}

		public void writeFloats(float... values)
		{
			room(4 * values.length).asFloatBuffer().put(values);
			d_buf.position(d_buf.position() + 4 * values.length);
		}

		public void writeDouble(double value)
		{
			room(8).putDouble(value);
		}

		public void writeDoubles(double... values)
		{
			room(8 * values.length).asDoubleBuffer().put(values);
			d_buf.position(d_buf.position() + 8 * values.length);
		}

		public void writeString(String value)
		{
			if (value == null)
			{
				writeInt(-1);
				return;
			}
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			writeInt(bytes.length);
			room(bytes.length).put(bytes);
		}

		public void write(Keyable obj)
		{
			if (obj instanceof ANativelyMirrored)
			{
				construct((ANativelyMirrored) obj);
			}
			writeInt(obj == null ? 0 : obj.getKey().intValue());
		}

		public void write(Keyable[] objs)
		{
			for (Keyable obj : objs)
			{
				write(obj);
			}
		}

		public void writeObject(NativeImage image)
		{
			write(image);
		}
	}
}
