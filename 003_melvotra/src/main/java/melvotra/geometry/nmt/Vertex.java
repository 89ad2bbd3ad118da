package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * A model vertex: its location, the edges ending at it, and the face it lies on when it has no edges.
 */
public class Vertex extends AModelObj {
	private static final long serialVersionUID = 1L;

	public Point3d loc;
	public final List<Edge> edges = new ArrayList<Edge>(2);
	public Face face;

	Vertex(Point3d loc) {
		this.loc = loc;
	}
}
