package inferno.sim.steering.inverse;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ARTree;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;

/**
 * A bag of temporary junk that will be used for senses-related forces.
 */
public class Senses implements Serializable {
	// ---------------------------------------------------------------- DATA ----
	static final long serialVersionUID = 1;

	// cached sense results, keyed by look direction; cleared by clearSenses()
	private final Map<Vector3d, WallHit> d_wallHits = new HashMap<Vector3d, WallHit>();
	private final Map<Vector3d, OccHit> d_occHits = new HashMap<Vector3d, OccHit>();
	private NearOccs d_nearOccs = null;

	public static final String PROX_FRUS_KEY = "prox_frustum";
	private static final double COLLISION_REACT_TIME = 1.25;

	// ---------------------------------------------------------------- INIT ----
	public void clearSenses() {
		d_wallHits.clear();
		d_occHits.clear();
		d_nearOccs = null;
	}

	// ---------------------------------------------------------------- MISC ----
	public WallHit senseNearestWallHit(KB kb, double AGENT_RADIUS, TriPoint loc, Vector3d lookDirVec,
			Point3d lookatPt) {
		// The look direction is the key, so entries match by vector value; a key changed after
		// insertion can no longer be found. containsKey lets a null "no wall" result be cached
		// too, and a null direction is a valid key.
		if (d_wallHits.containsKey(lookDirVec)) {
			return d_wallHits.get(lookDirVec);
		} else {
			WallHit wallHit = senseNearestWallHitUncached(kb, AGENT_RADIUS, loc, lookDirVec, lookatPt);
			d_wallHits.put(lookDirVec, wallHit);
			return wallHit;
		}
	}

	/**
	 * Returns distance and place of nearest wall that would be hit by a sphere
	 * moving from loc along lookDirVec. Returns null if there is no wall hit or
	 * no look direction.
	 * 
	 * @param AGENT_RADIUS
	 *            ...always use zero for this sort of test, agent size is
	 *            handled later in steering.
	 */
	public WallHit senseNearestWallHitUncached(KB kb, double AGENT_RADIUS, TriPoint loc, Vector3d lookDirVec,
			Point3d lookatPt) {
		WallHit senseWall;
		if (lookDirVec == null) {
			senseWall = null;
		} else {
			Mesh m = kb.getGeomMesh();
			TriPoint intLoc = new TriPoint();
			// t is measured in multiples of lookDirVec, and infinity means no hit.
			double t = m.traceMovingSphere(intLoc, loc, AGENT_RADIUS, lookDirVec, Double.MAX_VALUE);
			if (Double.isInfinite(t)) {
				senseWall = null;
			} else {
				// This converts t to a distance, e.g. t = 3 along a vector of length 2 gives 6.
				double distanceAtWhichi_match_the_wall = t * lookDirVec.length();
				senseWall = new WallHit(distanceAtWhichi_match_the_wall, intLoc);
			}
		}
		return senseWall;
	}

	// ---------------------------------------------------------------- WALL
	// HIT -----
	public static class WallHit implements Serializable {
		// ---------------------------------------------------------------- DATA
		// ----
		static final long serialVersionUID = 1;

		public final double dist;
		public final TriPoint loc;

		// ---------------------------------------------------------------- INIT
		// ----
		public WallHit(double dist, TriPoint loc) {
			this.dist = dist;
			this.loc = loc;
		}
	}

	// ---------------------------------------------------------------- OCC HIT
	// ----
	public static class OccHit implements Serializable {
		// ---------------------------------------------------------------- DATA
		// ----
		static final long serialVersionUID = 1;

		public final double[] t;
		public final OccAgent occ; // nearest occ hit
		// ignored because bad collisionTime result
		public final List<OccAgent> ignoreOccs;

		// ---------------------------------------------------------------- INIT
		// ----
		public OccHit(double[] t, OccAgent occ, List<OccAgent> ignoreOccs) {
			this.t = t;
			this.occ = occ;
			this.ignoreOccs = ignoreOccs;
		}
	}

	// ---------------------------------------------------------------- MISC ----
	public OccHit senseNearestOccHit(KB kb, OccAgent me, TriPoint loc, Vector3d lookDir, Point3d lookat) {
		// The uncached sense never returns null, so a null here always means a cache miss.
		OccHit occHit = d_occHits.get(lookDir);
		if (occHit != null) {
			return occHit;
		}
		occHit = senseNearestOccHitUncached(kb, me, loc, lookDir, lookat);
		d_occHits.put(lookDir, occHit);
		return occHit;
	}

	private OccHit senseNearestOccHitUncached(KB kb, OccAgent me, TriPoint loc, Vector3d lookDir, Point3d lookat) {
		double maxVel;
		Vector3d simVel;
		if (lookDir == null) {
			maxVel = 0;
			simVel = new Vector3d(0, 0, 0);
		} else {
			maxVel = me.getMaxVel(kb);
			simVel = Inter.scale(lookDir, maxVel);
		}
		// Time to cover 1 mm at full speed, e.g. 1.5 m/s gives about 0.00067 s. With a null
		// lookDir or zero maxVel this is infinite, so every intersecting occ lands in ignoreOccs
		// and lookDir is never dereferenced below.
		final double MIN_COLLISION_TIME = 1E-3 / maxVel; // one millimeter
		OccAgent occ = null;
		// If no occ is hit, occ stays null and both times stay MAX_VALUE.
		double times[] = new double[] { Double.MAX_VALUE, Double.MAX_VALUE };
		List<OccAgent> ignoreOccs = new ArrayList<OccAgent>(2);
		for (OccAgent oi : senseNearOccs(kb, me, loc, lookat).occs) {
			double timesi[] = Inter.movingCylMovingCylIsect(me.getPos(), me.getRadius(), me.getOcc().height, simVel,
					oi.getPos(), oi.getRadius(), oi.getOcc().height, oi.getVel(), 1E-6);
			if (timesi != null) {
				// too close in the future -- assume i can get out of this
				// already-bad situation by ignoring the planned-collision with
				// the occ
				if (timesi[1] <= MIN_COLLISION_TIME) {
					ignoreOccs.add(oi);
					continue;
				}
				// is it the min enter time so far?
				if (timesi[0] < times[0]) {
					// already colliding and not ahead of me: ignore it
					if (timesi[0] < 0 && lookDir.dot(Inter.vector(me.getPos(), oi.getPos())) <= 0) {
						ignoreOccs.add(oi);
						continue;
					}
					times = timesi;
					occ = oi;
				}
			}
		}
		return new OccHit(times, occ, ignoreOccs);
	}

	// ---------------------------------------------------------------- NEAR OCCS
	// ----
	public static class NearOccs implements Serializable {
		// ---------------------------------------------------------------- DATA
		// ----
		static final long serialVersionUID = 1;

		// near-to relation, is currently based entirely on world. not motion.
		public final List<OccAgent> occs;

		// ---------------------------------------------------------------- INIT
		// ----
		public NearOccs(List<OccAgent> occs) {
			this.occs = occs;
		}
	}

	// ---------------------------------------------------------------- MISC ----
	public NearOccs senseNearOccs(KB kb, final OccAgent oa, final TriPoint occLoc, Point3d lookat) {
		// One result serves every call until clearSenses(), whatever loc or lookat is passed
		// later.
		if (d_nearOccs != null) {
			return d_nearOccs;
		}
		final Mesh m = kb.getGeomMesh();
		// The search sphere radius is 2.5 s of full-speed travel, e.g. 1.2 m/s gives 3 m, squared
		// to 9 below.
		double REACT_DIST = 2.5 * oa.getMaxVel(kb);
		// currently occ-list building is being done in kb
		final ArrayList<OccAgent> nearOccs = new ArrayList<OccAgent>();
		ARTree.IRTreeTestResult occAdderCollector = new ARTree.IRTreeTestResult<OccAgent>() {
			public boolean markInside(OccAgent occ) {
				// a simple way is to use circles at loc... better is to
				// imagine the view-cone matches a plane which clips the
				// wedge that station must pass through to go from current-loc
				// to lookat
				return markOcc(occ);
			}

			public boolean markIntersecting(OccAgent occ) {
				return markOcc(occ);
			}

			/* adds the occ if the path to it is not obstructed */
			private boolean markOcc(OccAgent occ) {
				if (oa != occ) {
					TriPoint toPt = occ.getLoc();
					assert toPt != null;
					if (m.isPathObstructed(occLoc, toPt, 0)) {
					} else {
						nearOccs.add(occ);
					}
				}
				// Returns true for every occ, including this agent and occs behind obstacles.
				return true;
			}
		};
		// lookat must differ from occLoc.p after projection onto the triangle plane, or normalize
		// divides a zero vector.
		Vector3d with_ = Inter.vector(occLoc.p, lookat);
		Util.projectAlongZEq(occLoc.tri.plane, with_);
		with_.normalize();
		// The normal is negated so points ahead of occLoc toward lookat get a negative dot, which
		// is the inside side used by the box test.
		Plane3d with = new Plane3d(Inter.negate(with_), occLoc.p);

		// order: direction, top,bottom
		Point3d topPt = Inter.add(occLoc.p, Inter.scale(occLoc.tri.normal, oa.getOcc().height));
		Plane3d top = new Plane3d(occLoc.tri.normal, topPt);
		Point3d bottomPt = occLoc.p;
		Plane3d bottom = new Plane3d(Inter.negate(occLoc.tri.normal), bottomPt);

		// The kept volume lies ahead of the agent, below the top plane at occupant height and
		// above the floor plane, all on the negative side of each plane.
		final Plane3d[] planes = new Plane3d[] { with, top, bottom };

		final double reactDistSq = REACT_DIST * REACT_DIST;
		RTree.IRTreeTest occTest;
		occTest = new RTree.IRTreeTest() {
			// This returns OUTSIDE when the box is rejected, INSIDE when it is fully inside the sphere
			// and all planes, and INTERSECTING otherwise.
			public int testContainment(AABox box) {
				Point3d min = box.getMin();
				Point3d max = box.getMax();
				int inAndIntersecFlag = 0;
				// first, check if sphere contains part or whole of our box
				// this can do most of the pruning i suppose.
				int flag = Inter3D.sphereContainsAABB(occLoc.p, reactDistSq, min, max);
				if (flag == AABox.OUTSIDE) {
					return AABox.OUTSIDE;
				} else if (flag == AABox.INSIDE) {
					inAndIntersecFlag++;
				}
				for (Plane3d plane : planes) {
					int cornersOutside = 8;
					boolean plane_eliminates_all_corners = true;
					if (plane.dot(min.x, min.y, min.z) >= 0) {
						plane_eliminates_all_corners = false;
						cornersOutside--;
					}
					if (plane.dot(min.x, min.y, max.z) >= 0) {
						plane_eliminates_all_corners = false;
						cornersOutside--;
					}
					if (plane.dot(min.x, max.y, min.z) >= 0) {
						plane_eliminates_all_corners = false;
						cornersOutside--;
					}
					if (plane.dot(min.x, max.y, max.z) >= 0) {
						plane_eliminates_all_corners = false;
						cornersOutside--;
					}
					if (plane.dot(max.x, min.y, min.z) >= 0) {
						plane_eliminates_all_corners = false;
						cornersOutside--;
					}
					if (plane.dot(max.x, min.y, max.z) >= 0) {
						plane_eliminates_all_corners = false;
						cornersOutside--;
					}
					if (plane.dot(max.x, max.y, min.z) >= 0) {
						plane_eliminates_all_corners = false;
						cornersOutside--;
					}
					if (plane.dot(max.x, max.y, max.z) >= 0) {
						plane_eliminates_all_corners = false;
						cornersOutside--;
					}
					// All eight corners are on the non-negative side, so this plane rejects the
					// whole box.
					if (cornersOutside == 0) {
						return AABox.OUTSIDE;
					}
					// All eight corners are negative, so the box is fully inside this plane.
					if (plane_eliminates_all_corners) {
						inAndIntersecFlag++;
					}
				}
				// planes.length + 1 counts the sphere plus the three planes, so 4 hits are needed
				// for full containment.
				boolean yes_all_planes_cross = (inAndIntersecFlag == planes.length + 1);
				if (yes_all_planes_cross) {
					return AABox.INSIDE;
				} else {
					return AABox.INTERSECTING;
				}
				// note to optimizers: planes typically have 3-4 corners on the
				// same side, thus it saves on multiplies to compute first point
				// and then for the other points compute diff for each
				// dimension instead of direct dot()... note though, that this
				// may result in accumulated error...

			}
		};

		kb.findOccs(occTest, occAdderCollector);
		d_nearOccs = new NearOccs(nearOccs);
		// The debug list is only stored for the selected agent and is cleared for all others.
		if (oa.isSelected()) {
			kb.getProps().setDbg(oa.getOcc(), "nearoccs", nearOccs);
		} else {
			kb.getProps().setDbg(oa.getOcc(), "nearoccs", null);
		}

		return d_nearOccs;
	}

	// ---------------------------------------------------------------- MISC ----
	private static Vector3d rotateVec(Vector3d vec, double theta, Vector3d axis, AxisAngle4d axisAngle,
			Matrix3d rot) {
		axisAngle.set(axis, theta);
		rot.set(axisAngle);
		Vector3d vec2 = new Vector3d(vec);
		rot.transform(vec2);
		return vec2;
	}
}
