package merlin.mv.tools;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.geometry.Box3d;
import melvotra.scene3d.nativebuffered.View;

/**
 * The part of the view's frustum behind a screen rectangle: vertex i lies on the near plane and
 * vertex i + 4 on the far plane behind it.
 */
public class CamFrustum extends Box3d
{
	/** The frustum behind the rectangle with corners p1 (top left) and p2 (bottom right). */
	public CamFrustum(View view, Point2d p1, Point2d p2)
	{
		super(corner(view, p1.x, p1.y, 0), corner(view, p2.x, p1.y, 0), corner(view, p2.x, p2.y, 0),
			corner(view, p1.x, p2.y, 0), corner(view, p1.x, p1.y, 1), corner(view, p2.x, p1.y, 1),
			corner(view, p2.x, p2.y, 1), corner(view, p1.x, p2.y, 1));
	}

	/** The frustum behind the square of half-size radius around center. */
	public CamFrustum(View view, Point2d center, double radius)
	{
		this(view, new Point2d(center.x - radius, center.y - radius), new Point2d(center.x + radius, center.y + radius));
	}

	private static Point3d corner(View view, double x, double y, double depth)
	{
		return view.screenToWorld(new Point3d(x, y, depth));
	}
}
