/*
 * Spatial index of simulated occupants, keyed by each one's axis-aligned bounding box and used for
 * collision checks and perception queries. Agents enter through insert, which boxes them at their
 * stored position or at a given one. Each query passes the tree search two things: a box test,
 * which classifies a tree box (the private tests return 0 for inside, 1 for partial and 2 for
 * outside), and a callback that filters the reported agents into a flag or a list. Collision
 * checks compare centre distance with the sum of the two radii. The agent-based occsNear narrows
 * its tree test with a vertical slab and an infinite vertical cylinder.
 */
package inferno.data2;

import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ARTree;
import melvotra.geometry.BoundingSphere;
import melvotra.geometry.RTree;
import melvotra.util.theUtil;

public class OccLocator extends RTree<OccAgent> {
	
	public void insert(OccAgent occ) {
		insert(occ, occ.getPos());
	}
	
	/**
	 * The box is built at pos rather than at the agent's stored position, so an agent can be
	 * indexed at a spot it is about to occupy.
	 */
	public void insert(OccAgent occ, Point3d pos) {
		super.insert(occ.getOcc().getBoundingBox(pos), occ);
	}
	
	
	/**
	 * Overlap means centre distance minus both radii falls below -eps. With radii 0.25 and 0.25,
	 * distance 0.45 and eps 0.01, 0.45 - 0.5 = -0.05 < -0.01, so it counts. The agent itself is
	 * skipped by identity.
	 */
	public boolean occOverlapsOthers(final OccAgent oa, final Point3d pos, final double eps) {
		// One-element array so the anonymous callback can set the result.
		final boolean[] found = {false};
		final AABox oabb = oa.getOcc().getBoundingBox(pos);
		find(new RTree.IRTreeTest() {
			public int testContainment(AABox bb) {
				return oabb.contains(bb);
			}
		}, new ARTree.IRTreeTestResult<OccAgent>() {
			public boolean markInside(OccAgent na) {
				return mark(na);
			}
			public boolean markIntersecting(OccAgent na) {
				return mark(na);
			}	
			private boolean mark(OccAgent na) {
				if (na == oa || pos.distance(na.getPos()) - oa.getRadius() - na.getRadius() >= -eps) return true;
				found[0] = true;
				// Returns false once an overlap is recorded, since the answer is then decided.
				return false;
			}
		});
		
		return found[0];
	}
	
	
	/**
	 * Uses the box at the agent's stored position, unlike occOverlapsOthers, and collects every
	 * overlapping agent under the same eps rule. This callback always returns true.
	 */
	public List<OccAgent> detectCollisions(final OccAgent oa, final double eps) {
		final List<OccAgent> collisions = new ArrayList<OccAgent>();
		final AABox oabb = oa.getOcc().getBoundingBox();
		find(new RTree.IRTreeTest() {
			public int testContainment(AABox bb) {
				return oabb.contains(bb);
			}
		}, new ARTree.IRTreeTestResult<OccAgent>() {
			public boolean markInside(OccAgent na) {
				return mark(na);
			}
			public boolean markIntersecting(OccAgent na) {
				return mark(na);
			}	
			private boolean mark(OccAgent na) {
				if (na == oa || oa.getPos().distance(na.getPos()) - oa.getRadius() - na.getRadius() >= -eps) return true;
				collisions.add(na);
				return true;
			}
		});
		
		return collisions;
	}
	
	
	/******************************************/
	/*               PERCEPTION               */
	/******************************************/
	
	
	
	public List<OccAgent> occsNear(final Point3d pt, final double r) {
		// Both callbacks add the agent with no further distance check, so agents reported as
		// intersecting the sphere are included too.
		final BoundingSphere bs = new BoundingSphere(pt, r);
		final ArrayList<OccAgent> nearOccs = new ArrayList<OccAgent>();

		find(new RTree.IRTreeTest() {
			@Override
			public int testContainment(AABox box) {
				return bs.contains(box);
			}
		}, new ARTree.IRTreeTestResult<OccAgent>() {
			@Override
			public boolean markInside(OccAgent e) { return markOcc(e); }
			public boolean markIntersecting(OccAgent e) { return markOcc(e); }
			public boolean markOcc(OccAgent e) {
				nearOccs.add(e);
				return true;
			}
		});
		
		return nearOccs;
	}
	
	/**
	 * Unlike the point version, this one leaves out me and replaces the sphere with testNearOcc's
	 * slab-and-cylinder test.
	 */
	public List<OccAgent> occsNear(final OccAgent me, final double maxDist) {
		// Squared so the cylinder test can compare squared XY distances without a square root.
		final double rsq = maxDist * maxDist;
		// reach widens the vertical slab: for z = 0, height 1.8, maxDist 2 and radius 0.2, reach
		// is 1.8 and the slab spans -1.8 to 3.6.
		final double reach = maxDist - me.getRadius();
		final double minz = me.getPos().z - reach;
		final double maxz = me.getPos().z + me.getOcc().height + reach; 
		final ArrayList<OccAgent> nearOccs = new ArrayList<OccAgent>();

		find(new RTree.IRTreeTest() {
			@Override
			public int testContainment(AABox box) {
				return testNearOcc(box, me, rsq, minz, maxz);
			}
		}, new ARTree.IRTreeTestResult<OccAgent>() {
			@Override
			public boolean markInside(OccAgent e) { return markOcc(e); }
			public boolean markIntersecting(OccAgent e) { return markOcc(e); }
			public boolean markOcc(OccAgent e) {
				if (e != me) {
					nearOccs.add(e);
				}
				return true;
			}
		});
		
		return nearOccs;
	}
	
	
	/**
	 * Combines both tests: 2 if either says outside, 0 only when both say fully inside, and 1
	 * otherwise.
	 */
	private static int testNearOcc(AABox bb, OccAgent o, double rsq, double minz, double maxz) {
		Point3d bmin = bb.getMin(), bmax = bb.getMax(), opos = o.getPos();
		boolean inside = false;
		
		final int cin = planesContainAABB(minz, maxz, bmin.z, bmax.z);
		if (cin == 2) return 2;
		if (cin == 0) inside = true;
		
		final int csin = infCylContainsAABB(bmin.x, bmin.y, bmax.x, bmax.y, opos.x, opos.y, rsq);
		if (csin == 2) return 2;
		if (csin == 0 && inside) return 0;
		return 1;
	}
	
	
	/** returns 0 if AABB completely inside planes, 1 if partially inside, and 2 if outside */
	private static int planesContainAABB(final double minz, final double maxz, final double bmin, final double bmax) {
		// Example: a slab from 0 to 3 and a box with z from 2 to 4 overlap, but bmax exceeds maxz,
		// so the result is 1.
		if (minz > bmax || bmin > maxz) return 2;
		if (minz > bmin || bmax > maxz) return 1;
		return 0;
	}
	
	
	/** returns: 0 if all four corners of the horizontal box cross-section are inside the cylinder, 1 if intersecting, 2 if box cross-section outside cylinder */
	private static int infCylContainsAABB(final double minbx, final double minby, final double maxbx, final double maxby, 
			final double px, final double py, final double rsq)
	{
		// Offsets from the axis to the min and max box edges; summing pairs of their squares gives
		// the squared distances of the four rectangle corners.
		final double xmin = px - minbx;
		final double ymin = py - minby;
		final double xmax = px - maxbx;
		final double ymax = py - maxby;
		
		final double xminsq = xmin*xmin;
		final double yminsq = ymin*ymin;
		final double xmaxsq = xmax*xmax;
		final double ymaxsq = ymax*ymax;
		
		// insiderm tests the min corner and outsiderm the max corner.
		final boolean insiderm = (xminsq + yminsq <= rsq);
		final boolean outsiderm = (xmaxsq + ymaxsq <= rsq);
		
		// if all four corners inside, entire inside
		if (insiderm && outsiderm && xminsq + ymaxsq <= rsq && xmaxsq + yminsq <= rsq) return 0; 
		
		// if min or max inside, partial
		if (insiderm || outsiderm) return 1; 
		
		// can have intersection with cylinder and still both inside and outside...
		// -> find if one of the cross-section axis planes is inside
		double dsq = 0;
		
		// dsq becomes the squared distance from the axis to the nearest point of the rectangle,
		// adding an axis only when px or py lies outside the box's span on it. For an axis at
		// (0,0), radius 1, and a box with x from -2 to 2 and y from 0.5 to 0.6, no corner is
		// inside, yet dsq = 0.25, so the result is 1.
		if (px < minbx)
			dsq += xminsq;
		else if (px > maxbx)
			dsq += xmaxsq;
			
		if (py < minby)
			dsq += yminsq;
		else if (py > maxby)
			dsq += ymaxsq;
			
		return theUtil.le(dsq, rsq, 1e-12) ? 1 : 2;
	}
	
	

}
