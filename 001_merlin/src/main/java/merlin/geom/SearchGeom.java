package merlin.geom;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.RTree;

/** A source of search geometry for a GeomLocator.  This primitive geometry
 * represents a wide variety of different types, including points, lines, and
 * spheres.  It is assumed in general that this is the source of 3d coordinates,
 * as a result changes to localized merlin space components may affect the coordinates
 * of search geometry.  As a result, merlin space components are encouraged to
 * update their geometry lazily if it has changed.
 */
public interface SearchGeom {
	/** A vertex of the data */
	static public final int VERTEX = 0;
	/** An Edge of the data, measured along the line */
	static public final int EDGE = 1;
	/** A point on the face of the data measured along the plane */
	static public final int FACE = 2;
	/** The closest point on the edge bound to a plane on which a vertex is contained */
	static public final int FACE_EDGE = 3;
	/** The closest point on a vertex bound to an open space */
	static public final int FACE_VERTEX = 4;

	/**
	 * Each type constant appears once, with values 0 to 4. IsectSorter sizes its table by this
	 * length and indexes it by constant, so a new type must stay contiguous and be given a
	 * priority.
	 */
	static public final int[] ALL_SNAPTYPES = new int[] {
		VERTEX, EDGE, FACE, FACE_EDGE, FACE_VERTEX
	};
	
	IGeomSource getSource();
	/**
	 * Appends candidate points of the given type for the segment pkA to pkB. pkDirN is its
	 * normalized direction, and tester may be used for pruning.
	 */
	void getClosestPoints(Collection<Point3d> points, int type, Point3d pkA, Point3d pkB, Vector3d pkDirN, RTree.IRTreeTest tester);
	/** @return the bounds of this geometry or <code>null</code> if local */
	AABox getBounds();
	/** Add geometry that connects to the structure of this geometry based on type of connectivity. */
	void getExtensions(Collection<SearchGeom> extensionGeom);
	
	/** A filter interface that will filter out types
	 */
	static public interface ITypeFilter {
		public boolean  filter(int searchType);
	}
}
