package melvotra.scene3d.nativebuffered;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;

public class OrthoCameraTest {
	private final NativeManager d_saved = Native.manager;

	@After
	public void tearDown() {
		Native.manager = d_saved;
	}

	/** The renderer answers every flush with the clip range near 5, far 15. */
	@Test
	public void screenDepthRunsFromZeroAtNearToOneAtFar() {
		Native.manager = new NativeManager() {
			protected ByteBuffer transfer(ByteBuffer stream, int length) {
				ByteBuffer reply = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder());
				reply.putDouble(5).putDouble(15).flip();
				return reply;
			}
		};
		OrthoCamera cam = new OrthoCamera(new Point3d(0, 0, 10), new Point3d(), new Vector3d(0, 1, 0), 5, 15, 4);
		assertEquals(0, cam.calcScreenZValue(5), 1e-12);
		assertEquals(0.5, cam.calcScreenZValue(10), 1e-12);
		assertEquals(1, cam.calcScreenZValue(15), 1e-12);
	}
}
