/*
 * Holds one boundary ring of Point3d and any number of further loops, each an array of Point3d.
 */
package melvotra.scene3d;

import java.util.Vector;

import javax.vecmath.Point3d;

public class Polygon {
	public Polygon() {
		
	}
	
	public void setBoundary(Point3d[] pts) {
		// Stores the caller's array reference, so later edits to that array show through
		// getBoundary.
		d_boundary = pts;
	}
	
	public void addLoop(Point3d[] pts) {
		d_loops.add(pts);
	}
	
	public Point3d[] getBoundary() {
		// Returns null until setBoundary has been called.
		return d_boundary;
	}
	
	public Point3d[] getLoop(int n) {
		// The raw Vector needs a cast. Any n outside 0 to getLoopCount() minus 1 throws
		// ArrayIndexOutOfBoundsException.
		return (Point3d[])d_loops.get(n);
	}
	
	public int getLoopCount() {
		return d_loops.size();
	}
	
	private Point3d[]   d_boundary;
	
	private Vector      d_loops = new Vector();                      // collection of Point3d[] objects
}
