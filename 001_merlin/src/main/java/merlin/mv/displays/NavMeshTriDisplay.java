/*
 * Rebuilds a generic actor from the floor components. Each visible triangle gets its three edges
 * and three vertices, and stair triangles also get a filled face.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.actions.InfernoUtil;
import merlin.data.EgressStair;
import merlin.data.InfernoGeomBuilder;
import merlin.data.MerlinData;
import merlin.data.NavPostProcess;

import melvotra.scene3d.nativebuffered.GenericActor;

public class NavMeshTriDisplay extends GenericActor {
	public NavMeshTriDisplay() {
		setFaceColor(Color.GREEN);
		setEdgeColor(Color.BLACK);
		setPointSize(5);

		setVertexColor(Color.BLACK);
	}

	/** Rebuilds the cache from the floor IEgressComps of the given data. */
	public void regenerateDisplay(MerlinData data) {
		// Overlapping floor regions are removed before the meshes are built. Only the first
		// builder's points and triangles are drawn, and its triangles index into that point list.
		InfernoGeomBuilder[] b = InfernoUtil.constructMeshes(data, NavPostProcess.removeOverlappingRegions(data, data.floors));
		List<Point3d> points = b[0].getPoints();
		List<InfernoGeomBuilder.NavTriangle> tris = b[0].getTriangles();
		b[0].getSpecialEdges();

		resetData();
		for (InfernoGeomBuilder.NavTriangle i : tris) {
			// Triangles whose geom is not visible add nothing to the actor.
			if (!i.geom.isVisible()) continue;
			// only stairs get filled faces
			if (i.geom instanceof EgressStair) {
				addTriangle(points.get(i.i1), points.get(i.i2), points.get(i.i3));
			}

			Point3d v1 = points.get(i.i1);
			Point3d v2 = points.get(i.i2);
			Point3d v3 = points.get(i.i3);
			addLine(v1, v2);
			addLine(v2, v3);
			addLine(v3, v1);

			addPoint(v1);
			addPoint(v2);
			addPoint(v3);
		}
		finalizeData();
	}
}
