package eltabex.mv.snappers;

import java.awt.Color;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.gui.Modifiable;
import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.IRenderable;

/**
 * Snaps points to a uniform grid whose lines lie on whole multiples of d_spacing on every axis,
 * and draws that grid through the native renderer.
 */
public class SnapToGrid extends IRenderable implements Snapper, Modifiable {

	private double d_spacing;
	private Color  d_lineColor; 
	private Color  d_pointColor;
	private boolean d_linesVisible;
	private boolean d_pointsVisible;
	private boolean d_modified;
	private Camera d_baseCamera;
	
	public SnapToGrid(double spacing) {
		super();
		d_spacing = spacing;
		d_modified = false;
		d_lineColor = Color.BLACK;
		d_pointColor = Color.WHITE;
		d_pointsVisible = true;
		d_linesVisible = true;
        nativeConstructed(SnapToGrid.class);  // this is a native object - have to call now after initializing any fields needed by writeNativeData()
	}
	
	/**
	 * Writes the spacing, two RGBA colors of four floats each, the two visibility flags and the
	 * base camera, in that order; adding or reordering fields changes the stream layout.
	 */
	@Override public void writeNativeData(INativeStream writer) {
	    writer.writeDouble(d_spacing);
	    writer.writeFloats(d_lineColor.getComponents(new float[4]));
	    writer.writeFloats(d_pointColor.getComponents(new float[4]));
	    writer.writeBooleans(new boolean[] {d_linesVisible, d_pointsVisible});
	    writer.write(d_baseCamera);
	}
	
	@Override public Class resolveNativeClass() {
	    return SnapToGrid.class;
	}
	
	public void setOrigin(double origX, double origY, double origZ) {
        setModified(true);
    }
	
	/**
	 * Spacing must be nonzero, because every snap calculation divides by it.
	 */
	public void setSpacing(double spacing) {
		d_spacing = spacing;
		setModified(true);
	}

	public double getSpacing() {
		return d_spacing;
	}
	
	/**
	 * Display-only setters mark native data dirty without setting d_modified, so only spacing and
	 * origin changes count as modifications.
	 */
	public void setLineColor(Color c) {
	    d_lineColor = c;
	    markNativeDirty();
	}
	
	public void setPointColor(Color c) {
        d_pointColor = c;
        markNativeDirty();
    }
	
	public void setLinesVisible(boolean visible) {
	    d_linesVisible = visible;
	    markNativeDirty();
	}
	
	public void setPointsVisible(boolean visible) {
        d_pointsVisible = visible;
        markNativeDirty();
    }
	
	/**
	 * Freeze the snap dynamic visualization to a particular camera state without changing rendering state variables
	 * @param camera new base camera to use
	 */
	public void setBaseCamera(Camera camera) {
	    d_baseCamera = camera;
	    markNativeDirty();
	}
	
	/**
	 * Returns the grid multiples from the first one at or above minX up to maxX, dropping maxX
	 * itself when it lies on a line. With spacing 1, (0.5, 3) gives {1, 2}, (0.5, 3.5) gives {1,
	 * 2, 3} and (0.2, 0.8) gives an empty array.
	 */
	public double[] getXSnaps(double minX, double maxX) {
		
		// find the range of planes that need to be rendered
		
		double firstSnap = Math.ceil(minX/d_spacing) * d_spacing;
		double lastSnap = Math.floor(maxX/d_spacing) * d_spacing;
		if (maxX == lastSnap)
			lastSnap -= d_spacing;
		
		int n = (int) Math.round((lastSnap - firstSnap)/d_spacing) + 1;
		double[] snaps = new double[n];
		for (int k=0; k < n; k++) {
			snaps[k] = firstSnap;
			firstSnap += d_spacing;
		}
		return snaps;
	}
	
	/**
	 * One spacing serves every axis, so Y and Z reuse the X computation.
	 */
	public double[] getYSnaps(double minY, double maxY)  {
		return getXSnaps(minY, maxY);
	}
	
	public double[] getZSnaps(double minZ, double maxZ)  {
		return getXSnaps(minZ, maxZ);
	}
	
	@Override public Point3d getSnapPoint(Point3d p, Vector3d v, double tolerance) {
		// Snaps within the grid plane most nearly perpendicular to v, leaving the coordinate along
		// that axis unchanged.
		int axis = Util.getClosestAxis(v);
		switch (axis) {
		case 0:
			return getXPlaneSnapPoint(p, tolerance);
		case 1:
			return getYPlaneSnapPoint(p, tolerance);
		case 2:
			return getZPlaneSnapPoint(p, tolerance);
		default:
			assert false;
		}
		return null; // can't get here
	}
	public Point3d getXPlaneSnapPoint(Point3d p, double tolerance) {
		Point2d localSnap = getPlaneSnapPoint(p.y, p.z, tolerance);
		return (localSnap == null) ? null : new Point3d(p.x, localSnap.x, localSnap.y);
	}
	public Point3d getYPlaneSnapPoint(Point3d p, double tolerance) {
		Point2d localSnap = getPlaneSnapPoint(p.x, p.z, tolerance);
		return (localSnap == null) ? null : new Point3d(localSnap.x, p.y, localSnap.y);
	}
	public Point3d getZPlaneSnapPoint(Point3d p, double tolerance) {
		Point2d localSnap = getPlaneSnapPoint(p.x, p.y, tolerance);
		return (localSnap == null) ? null : new Point3d(localSnap.x, localSnap.y, p.z);
	}
	/**
	 * @return a point in a local coordinate system (x = x, y = y) where each coordinate within tolerance of a
	 * grid line is snapped to it; null if neither coordinate is within tolerance
	 */
	private Point2d getPlaneSnapPoint(double x, double y, double tolerance) {
		// Rounds to the nearest multiple. With spacing 0.5, x = 1.3 rounds 2.6 up to 3 and gives
		// 1.5; that is 0.2 away, so it snaps only if tolerance is at least 0.2.
		double x2 = Math.round(x/d_spacing) * d_spacing;
		double y2 = Math.round(y/d_spacing) * d_spacing;
		boolean xWithinTol = Math.abs(x - x2) <= tolerance;
		boolean yWithinTol = Math.abs(y - y2) <= tolerance;
		if (!xWithinTol && !yWithinTol)
			return null;
		// Each coordinate snaps on its own, so a point near only one line slides onto that line
		// and keeps its other coordinate.
		if (!xWithinTol)
			x2 = x;
		if (!yWithinTol)
			y2 = y;
		return new Point2d(x2,y2);
	}
	
	/**
	 * Returns the grid cell that contains p; v and tolerance are not used. With spacing 0.5, p.x =
	 * 1.3 gives an x range of 1.0 to 1.5.
	 */
	@Override public AABox getSnapBox(Point3d p, Vector3d v, double tolerance) { 
		double invSpacing = 1.0/d_spacing;
		double x = p.x * invSpacing;
		double y = p.y * invSpacing;
		double z = p.z * invSpacing;
		double xMin = Math.floor(x)*d_spacing;
		double yMin = Math.floor(y)*d_spacing;
		double zMin = Math.floor(z)*d_spacing;
		double xMax = Math.ceil(x)*d_spacing;
		double yMax = Math.ceil(y)*d_spacing;
		double zMax = Math.ceil(z)*d_spacing;
		// A coordinate exactly on a line gives equal bounds, so the box is widened by one spacing.
		if (xMin == xMax)
			xMax += d_spacing; // if degenerate, make have 1 cell width
		if (yMin == yMax)
			yMax += d_spacing; // if degenerate, make have 1 cell width
		if (zMin == zMax)
			zMax += d_spacing; // if degenerate, make have 1 cell width
		AABox box = new AABox(xMin, yMin, zMin, xMax, yMax, zMax);
		return box;
	}
	
	@Override public boolean isModified() {
		return d_modified;
	}
	
	/**
	 * Only setting the flag marks native data dirty; clearing it leaves native state alone.
	 */
	@Override public void setModified(boolean modified) {
		d_modified = modified;
		if (modified)
			markNativeDirty();
	}
}
