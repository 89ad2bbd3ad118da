/*
 * Base for searchable faces. getClosestPoints picks one of three abstract queries by search type
 * and writes its points into the caller's collection, so a subclass supplies only the face hit,
 * the edge proximity and the vertex listing.
 */
package merlin.geom;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.RTree;

public abstract class FaceSearch extends AGeom
{
    private final long d_edgeResolution;

    public FaceSearch(final IGeomSource source, long edgeResolution)
    {
        super(source);
        d_edgeResolution = edgeResolution;
    }

    @Override
    public void getClosestPoints(Collection<Point3d> returnedPoints,
        int geomSearchType, Point3d initialPoint, Point3d lastPoint,
        Vector3d direction, RTree.IRTreeTest tester)
    {
        // FACE hits the face, FACE_EDGE finds points near the edges and FACE_VERTEX lists the
        // vertices. Any other type adds nothing.
        switch (geomSearchType)
        {
            // face
            case SearchGeom.FACE:
            {
                Point3d facePt = getFaceIsect(initialPoint, lastPoint, direction, tester);
                // A null intersection means the line missed the face, and nothing is added.
                if (facePt != null)
                    returnedPoints.add(facePt);
                break;
            }
            // edges
            case SearchGeom.FACE_EDGE:
                getClosestToEdges(returnedPoints, initialPoint, lastPoint, direction, tester);
                break;
            // vertices
            case SearchGeom.FACE_VERTEX:
                getFaceVertices(returnedPoints, tester);
                break;
        }
    }

    /**
     * Implementations add to r instead of replacing what the caller already collected.
     */
    protected abstract void getFaceVertices(Collection<Point3d> r, RTree.IRTreeTest tester);

    /**
     * Points go into r, one per edge that the line from p0 along dir comes near; edges with no
     * match add nothing.
     */
    protected abstract void getClosestToEdges(Collection<Point3d> r,
        final Point3d p0, final Point3d p1, final Vector3d dir, RTree.IRTreeTest tester);

    /**
     * Returns where the line from p0 along dir meets the face, or null when it doesn't.
     */
    protected abstract Point3d getFaceIsect(Point3d p0, Point3d p1, Vector3d dir, RTree.IRTreeTest tester);
}
