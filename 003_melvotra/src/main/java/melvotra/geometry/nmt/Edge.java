package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;

/**
 * A straight model edge from v1 to v2 and the faces (each once) that use it.
 */
public class Edge extends AModelObj {
	private static final long serialVersionUID = 1L;

	public final Vertex v1, v2;
	public final IParametric3D curve;
	public final List<Face> faces = new ArrayList<Face>(2);

	Edge(Vertex v1, Vertex v2, int[] groups) {
		this.v1 = v1;
		this.v2 = v2;
		this.curve = new LineSeg3D(v1.loc, v2.loc);
		this.groups = groups;
	}

	Vertex other(Vertex v) {
		return v == v1 ? v2 : v1;
	}
}
