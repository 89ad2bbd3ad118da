/*
 * Turns mouse positions in window space into world-space rays or frustums through the View and
 * hands them to native picking code under this object's key. The native code returns a buffer of
 * object keys, which getObjectsFromBuffer turns into objects. The constructor registers the native
 * counterpart, and writeNativeData writes only the scene.
 */
package eltabex.mv;

import java.awt.Point;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.KeyableObject;

/**
 * Allows object picking of objects in a 3D displayed scene.
 *
 */
public class Object3DPicker extends ANativelyMirrored
{
	private final ModelScene  d_scene;
	private final View        d_view;
	
	
	public Object3DPicker(ModelScene scene, View view)
	{
		d_scene = scene;
		d_view  = view;
		nativeConstructed(Object3DPicker.class);
	}
	
	
	public void writeNativeData(INativeStream writer) { writer.write(d_scene); }
	public Class resolveNativeClass() { return Object3DPicker.class; }
	
	
	/**
	 * Builds a ray through one view point, from depth 0 to depth 1, and picks with a 5-pixel
	 * tolerance.
	 */
	public Object[] pickObjects(Point windowPos, boolean enableGridSel)
	{
		Point2d viewPos = d_view.windowScreenToViewScreen(windowPos);
		Point3d  p1 = d_view.screenToWorld(viewPos, 0);
		Point3d  p2 = d_view.screenToWorld(viewPos, 1);
		
		ByteBuffer objs = pickRayObjects(getKey(), p1.x, p1.y, p1.z, p2.x, p2.y, p2.z,
			PICK_TOLERANCE_PIXELS, enableGridSel);
		return getObjectsFromBuffer(objs);
	}
	
	private native ByteBuffer pickRayObjects(int key, double x1, double y1, double z1, double x2,
		double y2, double z2, double tolerance, boolean enableGridSel);
	
	
	public Object[] pickObjects(Point pick1Win, Point pick2Win, boolean allInclusive,
		boolean enableGridSel)
	{
		// A rectangle with zero width or zero height, such as (10,20) to (10,40), returns an empty
		// array without calling native code.
		if (pick1Win.x == pick2Win.x || pick1Win.y == pick2Win.y) { return new Object[] { }; }
		
		// rectify changes the caller's Point objects in place.
		rectify(pick1Win, pick2Win);
		Point2d pick1 = d_view.windowScreenToViewScreen(pick1Win);
		Point2d pick2 = d_view.windowScreenToViewScreen(pick2Win);
		
		// The four corners go around the rectangle: pick1, (pick1.x, pick2.y), pick2, (pick2.x,
		// pick1.y). p1 to p4 are these corners at depth 0, and p5 to p8 are the same corners at
		// depth 1.
		Point2d screenP1 = pick1;
		Point2d screenP2 = new Point2d(pick1.x, pick2.y);
		Point2d screenP3 = pick2;
		Point2d screenP4 = new Point2d(pick2.x, pick1.y);
		Point3d  p1 = d_view.screenToWorld(screenP1, 0);
		Point3d  p2 = d_view.screenToWorld(screenP2, 0);
		Point3d  p3 = d_view.screenToWorld(screenP3, 0);
		Point3d  p4 = d_view.screenToWorld(screenP4, 0);
		Point3d  p5 = d_view.screenToWorld(screenP1, 1);
		Point3d  p6 = d_view.screenToWorld(screenP2, 1);
		Point3d  p7 = d_view.screenToWorld(screenP3, 1);
		Point3d  p8 = d_view.screenToWorld(screenP4, 1);
		
		ByteBuffer objs = pickFrustumObjects(getKey(),
			p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, p3.x, p3.y, p3.z, p4.x, p4.y, p4.z,
			p5.x, p5.y, p5.z, p6.x, p6.y, p6.z, p7.x, p7.y, p7.z, p8.x, p8.y, p8.z,
			allInclusive, enableGridSel);
		return getObjectsFromBuffer(objs);
	}
	
	private native ByteBuffer pickFrustumObjects(int key, double x1, double y1, double z1,
		double x2, double y2, double z2, double x3, double y3, double z3, double x4, double y4,
		double z4, double x5, double y5, double z5, double x6, double y6, double z6, double x7,
		double y7, double z7, double x8, double y8, double z8, boolean allInclusive,
		boolean enableGridSel);
	
	
	/**
	 * Swaps x and y independently so that p1 holds the smaller values; for example (30,5) and
	 * (10,25) become (10,5) and (30,25).
	 */
	private void rectify(Point p1, Point p2)
	{
		if (p2.x < p1.x)
		{
			int temp = p1.x;
			p1.x = p2.x;
			p2.x = temp;
		}
		if (p2.y < p1.y)
		{
			int temp = p1.y;
			p1.y = p2.y;
			p2.y = temp;
		}
	}
	
	
	/**
	 * The buffer is read in native byte order: an int count followed by that many int keys, each
	 * resolved through KeyableObject.KEY_GENERATOR. A null buffer means nothing was picked.
	 */
	protected Object[] getObjectsFromBuffer(ByteBuffer buffer)
	{
		if (buffer == null) { return new Object[]{}; }
		
		buffer.order(ByteOrder.nativeOrder());
		int numObjs = buffer.getInt();
		assert numObjs != 0 : "The native method, Object3DPicker::getObjects(), should return "
			+ "null if there are no picked objects.";
		
		Object[] objs = new Object[numObjs];
		for (int i=0; i<numObjs; ++i)
			objs[i] = KeyableObject.KEY_GENERATOR.get(buffer.getInt());
		return objs;
	}
	
	
	private static final double PICK_TOLERANCE_PIXELS = 5;
}
