package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.Util3D;

/**
 * A box that stays axis-aligned: it only takes quarter-turn transforms.
 */
public class BlockGeom extends AABoxGeom {
	private static final long serialVersionUID = 1L;

	public BlockGeom(Point3d min, Point3d max, short swizzle) {
		super(min, max, swizzle);
	}

	@Override
	public IDOG getDOG() {
		return IDOG.ALIGNED;
	}

	/** The box around the transformed corners, so the result stays a block. */
	@Override
	public BlockGeom transform(Matrix4d xform) {
		Point3d newMin = Util3D.xform(xform, min);
		Point3d newMax = Util3D.xform(xform, max);
		Util3D.rectify(newMin, newMax);
		return new BlockGeom(newMin, newMax, swizzle);
	}
}
