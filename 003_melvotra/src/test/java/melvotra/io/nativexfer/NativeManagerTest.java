package melvotra.io.nativexfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.RenderWindow;
import melvotra.scene3d.nativebuffered.Viewport;
import melvotra.util.Keyable;
import melvotra.util.KeyableObject;

public class NativeManagerTest {
	/** Keeps what flush hands over instead of calling the native library. */
	private static class Capture extends NativeManager {
		ByteBuffer sent;
		ByteBuffer reply = ByteBuffer.allocate(0);

		protected ByteBuffer transfer(ByteBuffer stream, int length) {
			ByteBuffer src = stream.duplicate();
			src.flip();
			sent = ByteBuffer.allocate(length).order(ByteOrder.nativeOrder()).put(src);
			sent.flip();
			return reply;
		}
	}

	private static class Mirror extends ANativelyMirrored implements Cloneable {
		int value = 7;

		Mirror() {
			nativeConstructed(Mirror.class);
		}

		public void writeNativeData(INativeStream w) {
			w.writeInt(value);
		}

		public Class resolveNativeClass() {
			return Mirror.class;
		}
	}

	private static class SubMirror extends Mirror {
		SubMirror() {
			nativeConstructed(SubMirror.class);
		}

		public Class resolveNativeClass() {
			return SubMirror.class;
		}
	}

	private final NativeManager d_saved = Native.manager;
	private Capture d_m;

	@Before
	public void setUp() {
		Native.manager = d_m = new Capture();
	}

	@After
	public void tearDown() {
		Native.manager = d_saved;
	}

	private ByteBuffer flush() {
		d_m.flush();
		return d_m.sent;
	}

	private static String string(ByteBuffer b) {
		byte[] bytes = new byte[b.getInt()];
		b.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void construct(ByteBuffer b, ANativelyMirrored obj) {
		assertEquals(NativeManager.REC_CONSTRUCT, b.get());
		assertEquals(obj.getKey().intValue(), b.getInt());
		assertEquals(obj.resolveNativeClass().getName(), string(b));
	}

	private static void update(ByteBuffer b, Keyable obj, int length) {
		assertEquals(NativeManager.REC_UPDATE, b.get());
		assertEquals(obj.getKey().intValue(), b.getInt());
		assertEquals(length, b.getInt());
	}

	@Test
	public void eachWriteIsEncodedUntagged() {
		final Mirror ref = new Mirror();
		flush();
		ANativelyMirrored all = new ANativelyMirrored() {
			public void writeNativeData(INativeStream w) {
				w.writeBoolean(true);
				w.writeBooleans(false, true);
				w.writeInt(-2);
				w.writeInts(3, 4);
				w.writeLong(5L);
				w.writeFloat(6.5f);
				w.writeFloats(7.5f);
				w.writeDouble(8.5);
				w.writeDoubles(9.5, 10.5);
				w.writeString("\u00e9");
				w.writeString(null);
				w.write(ref);
				w.write((Keyable) null);
				w.write(new Keyable[] { ref, null });
				w.writeObject(null);
			}

			public Class resolveNativeClass() {
				return Mirror.class;
			}
		};
		all.markNativeDirty();
		ByteBuffer b = flush();
		construct(b, all);
		update(b, all, 3 + 4 * 3 + 8 + 4 * 2 + 8 * 3 + 4 + 2 + 4 + 4 * 5);
		assertEquals(1, b.get());
		assertEquals(0, b.get());
		assertEquals(1, b.get());
		assertEquals(-2, b.getInt());
		assertEquals(3, b.getInt());
		assertEquals(4, b.getInt());
		assertEquals(5L, b.getLong());
		assertEquals(6.5f, b.getFloat(), 0);
		assertEquals(7.5f, b.getFloat(), 0);
		assertEquals(8.5, b.getDouble(), 0);
		assertEquals(9.5, b.getDouble(), 0);
		assertEquals(10.5, b.getDouble(), 0);
		assertEquals("\u00e9", string(b));
		assertEquals(-1, b.getInt());
		int[] refs = { ref.getKey(), 0, ref.getKey(), 0, 0 };
		for (int key : refs)
			assertEquals(key, b.getInt());
		assertFalse(b.hasRemaining());
	}

	@Test
	public void methodArgumentsAreTaggedAndTheirPeersConstructedFirst() {
		Mirror self = new Mirror();
		flush();
		// Not constructed yet: its nativeConstructed call is not for the class it resolves to.
		Mirror arg = new Mirror() {
			public Class resolveNativeClass() {
				return NativeManagerTest.class;
			}
		};
		d_m.execMethod(Keyable.class, self, 5, true, 3, 2.5f, 1.5, "s", null, arg,
				new float[] { 1f }, new Object[] { arg }, new Viewport(1, 2, 3, 4));
		ByteBuffer b = flush();
		construct(b, arg);
		assertEquals(NativeManager.REC_METHOD, b.get());
		assertEquals(Keyable.class.getName(), string(b));
		assertEquals(self.getKey().intValue(), b.getInt());
		assertEquals(5, b.getInt());
		assertEquals(10, b.getInt());
		assertEquals(NativeManager.ARG_BOOLEAN, b.get());
		assertEquals(1, b.get());
		assertEquals(NativeManager.ARG_INT, b.get());
		assertEquals(3, b.getInt());
		assertEquals(NativeManager.ARG_FLOAT, b.get());
		assertEquals(2.5f, b.getFloat(), 0);
		assertEquals(NativeManager.ARG_DOUBLE, b.get());
		assertEquals(1.5, b.getDouble(), 0);
		assertEquals(NativeManager.ARG_STRING, b.get());
		assertEquals("s", string(b));
		assertEquals(NativeManager.ARG_NULL, b.get());
		assertEquals(NativeManager.ARG_OBJECT, b.get());
		assertEquals(arg.getKey().intValue(), b.getInt());
		assertEquals(NativeManager.ARG_FLOATS, b.get());
		assertEquals(1, b.getInt());
		assertEquals(1f, b.getFloat(), 0);
		assertEquals(NativeManager.ARG_ARRAY, b.get());
		assertEquals(1, b.getInt());
		assertEquals(NativeManager.ARG_OBJECT, b.get());
		assertEquals(arg.getKey().intValue(), b.getInt());
		assertEquals(NativeManager.ARG_INTS, b.get());
		assertEquals(4, b.getInt());
		for (int v = 1; v <= 4; v++)
			assertEquals(v, b.getInt());
		assertFalse(b.hasRemaining());
	}

	@Test
	public void keysNameOnePeerEachFromConstructionToDispose() {
		Mirror a = new Mirror();
		Mirror b = new SubMirror();
		assertNotEquals(a.getKey(), b.getKey());
		assertSame(a, KeyableObject.KEY_GENERATOR.get(a.getKey()));
		// Mirror's own nativeConstructed call is not the one that counts for a SubMirror.
		ByteBuffer out = flush();
		construct(out, a);
		construct(out, b);
		update(out, a, 4);
		out.getInt();
		update(out, b, 4);
		out.getInt();
		assertFalse(out.hasRemaining());

		a.dispose();
		d_m.execMethod(Mirror.class, a, 0);
		out = flush();
		assertEquals(NativeManager.REC_DISPOSE, out.get());
		assertEquals(a.getKey().intValue(), out.getInt());
		construct(out, a);
		assertEquals(NativeManager.REC_METHOD, out.get());

		Mirror copy = (Mirror) a.clone();
		assertNotEquals(a.getKey(), copy.getKey());
		out = flush();
		construct(out, copy);
		update(out, copy, 4);
	}

	@Test
	public void renderComponentSendsItsSurfacePeerBeforeCreatingItsResources() {
		System.loadLibrary("EltaBex");
		RenderComponent rc = new RenderComponent();
		assertTrue(rc.initResources());
		ByteBuffer out = d_m.sent;
		assertEquals(NativeManager.REC_CONSTRUCT, out.get());
		assertEquals(rc.getKey().intValue(), out.getInt());
		assertEquals(RenderWindow.class.getName(), string(out));
	}

	@Test
	public void dirtyDataIsWrittenOnceBeforeTheNextMethodCall() {
		Mirror a = new Mirror();
		flush();
		a.value = 8;
		a.markNativeDirty();
		a.markNativeDirty();
		d_m.execMethod(Mirror.class, a, 1);
		ByteBuffer out = flush();
		update(out, a, 4);
		assertEquals(8, out.getInt());
		assertEquals(NativeManager.REC_METHOD, out.get());

		a.markNativeDirty();
		a.markNativeClean();
		assertFalse(flush().hasRemaining());

		a.pauseUpdates();
		a.markNativeDirty();
		assertFalse(flush().hasRemaining());
		a.resumeUpdates();
		out = flush();
		update(out, a, 4);
	}

	@Test
	public void readBacksFollowTheReplyInOrder() {
		Mirror a = new Mirror();
		d_m.reply = ByteBuffer.allocate(64).order(ByteOrder.nativeOrder());
		d_m.reply.put((byte) 1).putFloat(2.5f).putDouble(3.5).putDouble(4).putDouble(5)
				.putInt(a.getKey()).putInt(0).flip();
		d_m.flush();
		assertTrue(d_m.readBoolean());
		assertEquals(2.5f, d_m.readFloat(), 0);
		assertEquals(3.5, d_m.readDouble(), 0);
		double[] two = new double[2];
		d_m.readDoubles(two);
		assertArrayEquals(new double[] { 4, 5 }, two, 0);
		assertSame(a, d_m.read());
		assertNull(d_m.read());
	}
}
