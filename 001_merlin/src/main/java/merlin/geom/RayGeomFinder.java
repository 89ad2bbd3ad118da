package merlin.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.IEgressComp;
import merlin.data.dataUtil;
import merlin.mv.RayPointProx;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.BoxRTreeTest;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.RTree;

/** A GeomFinder that probes using a ray */
public class RayGeomFinder extends GeomLocator.GeomFinder {
	/** Search for SNAP geometry */
	static public final int SEARCHMODE_SNAP = 0;
	/** Search for SEL geometry */
	static public final int SEARCHMODE_SEL = 1;

	/** Construct a GeomFinder that traverses the ray mode
	 * @param ray The ray to traverse
	 * @see #getIntersections()
	 */
	public RayGeomFinder(int searchMode, IIntersectFilter filter, LineSeg3D ray) {
		// The tree traversal and the SearchResult each build their own segment test from the ray's
		// endpoints. The result's test is the one handed to getClosestPoints.
		super(new LineSegRTreeTest(ray.getP1(), ray.getP2()), new SearchResult(searchMode, filter, ray));
	}
	public RayGeomFinder(int searchMode, LineSeg3D ray) {
		this(searchMode, null, ray);
	}
	
	/** Construct a GeomFinder that traverses an arbitrary tolerance testing method */
	public RayGeomFinder(int searchMode, IIntersectFilter filter, LineSeg3D ray, Box3d tolFrustum, IToleranceTester tester) {
		// Traversal is pruned by the tolerance box rather than by the ray. A point is kept only if
		// the tester accepts it and it lies inside that box.
		super(new BoxRTreeTest(tolFrustum), new TolSearchResult(searchMode, filter, ray, tolFrustum, tester));
	}
	public RayGeomFinder(int searchMode, LineSeg3D ray, Box3d tolFrustum, IToleranceTester tester) {
		this(searchMode, null, ray, tolFrustum, tester);
	}
	
	/** Get the list of intersections found. */
	public SortedSet<IntersectInfo> getIntersections() {
		// The cast holds because every constructor passes a SearchResult or its TolSearchResult
		// subclass. The set is ordered by IsectSorter, so first() is the preferred hit.
		return ((SearchResult)result).d_points;
	}

	public void setFilter(IIntersectFilter filter) {
		((SearchResult)result).setSearchFilter(filter);
	}

	/**
	 * PASS adds the intersection and FAIL drops it. The HALT variants also make boundsWereHit
	 * return false, which stops the search. Other values neither add nor halt.
	 */
	public interface IIntersectFilter {
		static public final int PASS_CONT = 0;
		static public final int FAIL_CONT = 1;
		static public final int PASS_HALT = 2;
		static public final int FAIL_HALT = 3;

		boolean passSearchGeom(SearchGeom geom, int snapType);
		int passIntersection(IntersectInfo info);
	}

	static public class DefIntersectFilter implements IIntersectFilter {
		public boolean passSearchGeom(SearchGeom geom, int snapType) {
			return true;
		}
		public int passIntersection(IntersectInfo info) {
			return PASS_CONT;
		}
	}

	static public interface IToleranceTester {
		/** @return a prox object describing the intersection within the tolerance, or NULL if no match was found */
		public RayPointProx testTolerance(Point3d point);
	}

	static private class IsectSorter implements Comparator<IntersectInfo> {
		/**
		 * Both tables are indexed by the searchType constant. The snap table gets VERTEX and
		 * FACE_VERTEX 0, EDGE and FACE_EDGE 1, and FACE 2, where lower sorts first. In the
		 * selection table, FACE_EDGE and FACE_VERTEX tie.
		 */
		static private final int s_snapTypePriorities[] = new int[SearchGeom.ALL_SNAPTYPES.length];
		//priorities indexed by selection type
		static private final int s_selTypePriorities[] = new int[5];

		private final int[] d_searchPriorities;

		static {
			s_snapTypePriorities[SearchGeom.VERTEX] = 0;
			s_snapTypePriorities[SearchGeom.FACE_VERTEX] = 0;
			s_snapTypePriorities[SearchGeom.EDGE] = 1;
			s_snapTypePriorities[SearchGeom.FACE_EDGE] = 1;
			s_snapTypePriorities[SearchGeom.FACE] = 2;
			s_selTypePriorities[SearchGeom.VERTEX] = 0;
			s_selTypePriorities[SearchGeom.EDGE] = 1;
			s_selTypePriorities[SearchGeom.FACE] = 2;
			s_selTypePriorities[SearchGeom.FACE_EDGE] = 3;
			s_selTypePriorities[SearchGeom.FACE_VERTEX] = 3;
		}

		public IsectSorter(int searchMode) {
			d_searchPriorities = (searchMode == SEARCHMODE_SNAP) ? s_snapTypePriorities : s_selTypePriorities;
		}

		/**
		 * Ordering is priority, then proximity, then egress source first, then smaller bounding
		 * volume. This never returns 0, so the TreeSet keeps every intersection, even identical
		 * ones, and contains or remove cannot match an element.
		 */
		public int compare(final IntersectInfo info1, final IntersectInfo info2) {
			//sort based on preloaded snap/sel type priorities (minimum is first)
			final int priority1 = d_searchPriorities[info1.searchType];
			final int priority2 = d_searchPriorities[info2.searchType];
			if (priority1 == priority2)  {
				//priorities are equal, sort by proximity
				final int proxCmp = info1.prox.compareTo(info2.prox);
				if (proxCmp == 0) {
					//proximity is also equal.  Prefer egress components
					final boolean isEgress1 = info1.searchGeom.getSource() instanceof IEgressComp;
					final boolean isEgress2 = info2.searchGeom.getSource() instanceof IEgressComp;
					if (isEgress1 == isEgress2) {
						final int volCmp = Double.compare(info1.getVolume(), info2.getVolume());
						// Equal volumes give -1 rather than 0, so a tie is still inserted instead
						// of being dropped as a duplicate.
						return (volCmp == 0) ? -1 : volCmp;
					}
					else {
						return (isEgress1 && !isEgress2) ? -1 : 1;
					}
				}
				else
					return proxCmp;
			}
			else {
				//their priorities are different.  return the priority difference in the order
				//that we can be sure it is not equal to zero
				return priority1 - priority2;
			}
		}
	}

	static public class IntersectInfo {
		public final int searchType;
		public final SearchGeom searchGeom;
		public final Point3d isectPoint;
		public final RayPointProx prox;
		/**
		 * NaN marks the volume as not yet computed.
		 */
		private double d_volume = Double.NaN;

		public IntersectInfo(int searchType, SearchGeom searchGeom, Point3d isectPoint, RayPointProx prox) {
			this.searchType = searchType;
			this.searchGeom = searchGeom;
			// The point is copied, so later changes to the caller's point do not move the stored
			// hit.
			this.isectPoint = new Point3d(isectPoint);
			this.prox = prox;
		}
		
		public double getVolume() {
			//lazy loaded
			if (Double.isNaN(d_volume)) {
				AABox box = searchGeom.getBounds();
				// Geometry without bounds gets MAX_VALUE, so it sorts after bounded geometry on
				// volume ties.
				d_volume = (box != null) ? box.volume(2.220446049250313e-16) : Double.MAX_VALUE;
			}
			return d_volume;
		}

		public String toString() {
			return "Intersection: " + searchGeom.getSource() + " @ " + isectPoint;
		}
	}

	static public class TolSearchResult extends SearchResult {
		final Box3d d_tolFrustum;
		final IToleranceTester d_tolTester;

		public TolSearchResult(int searchMode, IIntersectFilter filter, LineSeg3D ray, Box3d tolFrustum, IToleranceTester tester) {
			// The same box test is passed down to getClosestPoints, so geometry can prune against
			// the tolerance box.
			super(searchMode, filter, ray, new BoxRTreeTest(tolFrustum));
			d_tolFrustum = tolFrustum;
			d_tolTester = tester;
		}

		protected RayPointProx getPointProx(Point3d point) {
			RayPointProx prox = d_tolTester.testTolerance(point);
			// Both conditions must hold: a prox from the tester and containment in the box within
			// 1e-06.
			if (prox != null && d_tolFrustum.contains(point, 1e-06)) {
				return prox;
			}
			else {
				return null;
			}
		}
	}

	static public class SearchResult implements GeomLocator.GeomSearchResult {
		public final SortedSet<IntersectInfo> d_points;
		final RTree.IRTreeTest d_tester;
		IIntersectFilter d_searchFilter;
		final LineSeg3D d_ray;
		final Vector3d d_rayDirN;

		public SearchResult(int searchMode, IIntersectFilter filter, LineSeg3D ray) {
			this(searchMode, filter, ray, new LineSegRTreeTest(ray.p1, ray.p2));
		}
		public SearchResult(int searchMode, IIntersectFilter filter, LineSeg3D ray, RTree.IRTreeTest tester) {
			d_tester = tester;
			d_ray = ray;
			d_rayDirN = d_ray.getDirN();
			// The sorter's search mode picks the snap or selection priority table for this result.
			d_points = new TreeSet<IntersectInfo>(new IsectSorter(searchMode));
			setSearchFilter(filter);			
		}

		public void setSearchFilter(IIntersectFilter filter) {
			d_searchFilter = (filter != null) ? filter : new DefIntersectFilter();
		}
		
		public boolean wasGeomFound() {
			return d_points.isEmpty() == false;
		}

		/** @return true if it is desired to go deeper (nodes are leaves), false to halt search */
		public boolean boundsWereHit(SearchGeom geom) {
			// Every snap type is tried for each geometry, and the filter can reject types one at a
			// time.
			for (int i : SearchGeom.ALL_SNAPTYPES) {
				//filter by snap type
				if (!d_searchFilter.passSearchGeom(geom, i))
					continue;

				List<Point3d> points = new ArrayList<Point3d>();
				retrievePoints(geom, points, i, d_ray, d_rayDirN);
				for (Point3d point : points) {
					//don't process anything that isn't visible
					if (!dataUtil.isPointVisible(geom.getSource(), point))
						continue;
					// This is overridden by TolSearchResult; a null prox drops the point.
					RayPointProx prox = getPointProx(point);
					if (prox == null)
						continue;

					//save
					IntersectInfo intersect = new IntersectInfo(i, geom, point, prox);
					
					//filter by additional intersection results
					switch (d_searchFilter.passIntersection(intersect)) {
					case IIntersectFilter.FAIL_CONT: //do not add it but continue
						break;
					case IIntersectFilter.PASS_CONT: //add it and continue
						d_points.add(intersect);
						break;
					// This falls through on purpose: the intersection is added, then the case
					// below returns false.
					case IIntersectFilter.PASS_HALT: //add and halt
						d_points.add(intersect);
					case IIntersectFilter.FAIL_HALT: //don't add and halt
						return false;
					}
				}
			}
			// Returning true lets the search continue descending.
			return true;
		}

		/**
		 * An exact hit needs the point between the endpoints and on the ray line within 1e-10. Its
		 * proximity is the distance from P1, with a zero second term.
		 */
		protected RayPointProx getPointProx(Point3d point) {
			//if we exactly intersect with a point, plop it in our list
			if (Inter3D.pointWithinSeg(point, d_ray.getP1(), d_ray.getP2(), d_rayDirN) && 
				Inter3D.linePointIntersect(d_ray.getP1(), d_rayDirN, point, 1e-10)) {
				double dist = d_ray.getP1().distance(point);
				return new RayPointProx(dist, 0);
			}
			else {
				return null;
			}
		}

		protected void retrievePoints(SearchGeom geom, Collection<Point3d> list, int snapType, LineSeg3D ray, Vector3d rayDir) {
			geom.getClosestPoints(list, snapType, ray.getP1(), ray.getP2(), rayDir, d_tester);
		}
	}
}
