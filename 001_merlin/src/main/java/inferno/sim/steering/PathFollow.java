package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * 	Goal producer that follows a path and produces
 * 	seek points along it.
 */
public class PathFollow implements IGoalProducer, Serializable {
	
	static final long serialVersionUID = 1L;

	/**
	 * Sim time that must pass after a path starts before needNewPath may ask for another one.
	 */
	private static final double	MIN_PATH_RECALC_TIME	= 0.5;
	
	/**
	 * When true, planPath does nothing while neither mesh nor the agent has changed since the last
	 * plan.
	 */
	private static final boolean LAZY_SEEK = true;
	
	//----------------------------------------------------------------------------//
	
	/**
	 * 	Minimum distance we want seek points to be from walls 
	 */
	private double			d_minWallDist;
	
	/**
	 * 	Distance from seek point to consider agent
	 * "at" the seek point.
	 */
	private final double	d_atSeekDist;
	
	/**
	 * 	Maximum allowable distance agent can move off
	 * the path before asking for a new path.
	 */
	private final double	d_repathDist;
	
	//----------------------------------------------------------------------------//
	
	/**
	 * 	Offers services for computing paths
	 */
	private PathGen			d_pathGen;
	
	/**
	 * 	Currently followed steering path.
	 */
	private Path			d_steerPath;
	
	/**
	 * 	Time a steering path was last started.
	 */
	private double			d_lastPathStartTime;
	
	/**
	 * 	Agent position when the current seek
	 * point was set.
	 */
	private Point3d			d_posAtLastSeekUpdate;
	
	/**
	 * 	Position of agent last time we checked.
	 */
	private Point3d			d_lastAgentPos;

	/**
	 * 	Index on path where the current seek is.
	 */
	private int				d_seekIx;
	
	/**
	 * 	Current seek point on the path.
	 */
	private IPathSeek		d_seek;

	/**
	 * 	Index on the path where the farthest visible
	 * pt that works as a seek point is.
	 */
	private int				d_nextSeekIx;
	
	/**
	 * 	Next seek point to use. This is the farthest visible
	 * point along the current path.
	 */
	private IPathSeek		d_nextSeek;
	
	/**
	 * 	True when we need a new path.
	 */
	private boolean			d_repathNeeded		= true;
	
	/** Delta t we last modified things at. */
	private double			d_dtModified		= Double.NEGATIVE_INFINITY;

	/**
	 * 	If true, then when the agent is near the current seek point the
	 * wall distance used to advance to the next seek point is scaled by
	 * how close the agent is; otherwise a wall distance of zero is used.
	 */
	private boolean			d_discountWidth;
	
	//----------------------------------------------------------------------------//
	
	public PathFollow (
			double pathSeekDist, 
			double repathDist,
			boolean discountWidth) {
		d_discountWidth = discountWidth;
		
		d_atSeekDist = pathSeekDist;
		d_repathDist = repathDist;

		d_seekIx = -1;
		d_posAtLastSeekUpdate = new Point3d();
		d_nextSeek  = d_seek = null;

		d_lastPathStartTime = -Double.MAX_VALUE;
		d_pathGen = new PathGen();
	}
	
	public String getName() { return "path_following"; }
	
	/**
	 * Makes path the current path and records the start time. The seek starts at point 0, and the
	 * next seek is the farthest point visible from it.
	 */
	private void startSteering (KB kb, OccAgent agent, Path path, double minWallDist) {
		d_lastPathStartTime = kb.getCurrentSimTime();

		d_steerPath = path;
		d_minWallDist = minWallDist;
		
		d_nextSeek = d_seek = null;
		
		if (d_steerPath != null) {
			final int numSteps = 0;
			int farthestVisible = PathGen.getFarthestVisiblePoint (
					kb, d_steerPath, d_minWallDist, numSteps);
			setSeek (kb, 
					(d_steerPath.pointAt (numSteps)).getSeekPt(), farthestVisible, null);
			// Refreshing at once lets the seek jump ahead to what is visible from the agent's own
			// position.
			updateSeek (kb, agent);
		}
		
		assert (d_seek != null);
	}
	
	private void stopSteering (KB kb) {
		startSteering (kb, null, null, 0);
	}
	
	public Path getPath () {
		return d_steerPath;
	}
	
	public TriPoint getSeekPt () {
		return (d_seek != null) ? d_seek.getSeekPt() : null;
	}
	
	public TriPoint getNextSeekPt () {
		return d_nextSeek.getSeekPt();
	}
	
	public static int s_noPlanCount = 0;
	
	public boolean planPath (KB kb, OccAgent agent) {
		// The comparison is strict, so a change stamped exactly at the recorded time still forces
		// a replan. The initial negative infinity means the first call always plans.
		if (LAZY_SEEK) {
			if ((kb.getNavMesh().dtModified() < d_dtModified) &&
					(kb.getGeomMesh().dtModified() < d_dtModified) &&
					(agent.dtModified() < d_dtModified)) {
				s_noPlanCount++;
				return true;
			}
			else
				d_dtModified = kb.getCurrentSimTime();
		}

		// This must run before needNewPath, which reads the seek's visibility and the position
		// recorded by setSeek.
		updateSeek (kb, agent);

		if (needNewPath (kb, agent)) {
			Occupant occ = agent.getOcc();
			Path path = pathToNearestGoal(kb, agent);
			if (path == null) {
				d_dtModified = Double.NEGATIVE_INFINITY;
				return false;
			}
			// The agent's radius becomes the minimum wall clearance for seek points.
			startSteering (kb, agent, path, occ.radius);
		}
		return true;
	}
	
	
	/**
	 * Builds a path to every merged goal edge of the agent's goal node and keeps the shortest.
	 * Edges are tried nearest first, and the best length so far is passed to getPath. Returns null
	 * if nothing is found or the best path has fewer than two points.
	 */
	private Path pathToNearestGoal (
			KB kb, 
			OccAgent agent) {
		Mesh navMesh = kb.getNavMesh(), geomMesh = kb.getGeomMesh();
		ANode source = agent.getOcc().goal.node;
		TriPoint at = agent.getLoc();
		
		double closestDist = Double.MAX_VALUE;
		Path closestPath = null;
		final double 
			startSize1 = agent.getOcc().radius,
			startSize2 = agent.getOcc().radius,
			endRadius = 2 * agent.getOcc().radius;
		Occupant occ = agent.getOcc();
		double endHeight = occ.radius;
		
		List<Mesh.MergedEdge> mergedGoalEdges = navMesh.getMergedGoalEdges (source);
		Collections.sort(mergedGoalEdges, new IncreasingDistToEdge(at.p));

		for (Mesh.MergedEdge mergedEdge : mergedGoalEdges) {
			
			PathGen.EdgeGoal edgeGoal = new PathGen.EdgeGoal(
					mergedEdge.mergedEdge[0], mergedEdge.mergedEdge[1],
					mergedEdge.sourceEdges);
			ArrayList<TriPoint> path =
				d_pathGen.getPath (kb, at.tri, at.p, edgeGoal,
						startSize1, startSize2, closestDist);

			if (path == null) continue;
			
			assert (!path.isEmpty());
			
			ArrayList<IPathSeek> path2 = new ArrayList<IPathSeek>(path.size());
			// Every point but the last becomes a waypoint. The last one becomes an ExitSeek on the
			// goal edge.
			for (int i=0; i<path.size()-1; ++i)
				path2.add(new WaypointSeek(path.get(i)));
			path2.add(new ExitSeek(geomMesh, mergedEdge.sourceEdges, mergedEdge.mergedEdge, 
					path.get(path.size()-1), endHeight));
			Path newPath = new Path(path2);
			double newDist = newPath.length();
			if (newDist < closestDist) {
				closestDist = newDist;
				closestPath = newPath;
			}
		}
		
		if ((closestPath == null) || (closestPath.getNumPoints() < 2)) return null;
		
		return closestPath;
	}
	
	private static class IncreasingDistToEdge implements Comparator<Mesh.MergedEdge> {
		private Point3d d_pt;
		
		public IncreasingDistToEdge(Point3d pt) {
			d_pt = pt;
		}
		
		public int compare(Mesh.MergedEdge m1, Mesh.MergedEdge m2) {
			return Double.compare(
					Inter.nearDistToLineSeg(d_pt, m1.mergedEdge[0], m1.mergedEdge[1]), 
					Inter.nearDistToLineSeg(d_pt, m2.mergedEdge[0], m2.mergedEdge[1]));
		}
	}
	
	private static List<WingedEdge> getGoalEdges (Tri goalTri, List<WingedEdge> goalEdges) {
		List<WingedEdge> goals = Arrays.asList(goalTri.eu[0].wedge, goalTri.eu[1].wedge, goalTri.eu[2].wedge);
		goals.retainAll(goalEdges);
		return goals;
	}
	
	/**
	 * First tries to advance to the next seek with full wall clearance. If that fails and the
	 * agent is within d_atSeekDist of the current seek, it retries with reduced clearance. With
	 * d_discountWidth, clearance scales linearly with distance, e.g. 0.3 * (0.25 / 0.5) = 0.15.
	 * Without it, clearance is zero. Otherwise the current seek is only refreshed.
	 */
	private void updateSeek (KB kb, OccAgent agent) {
		if (d_steerPath == null)
			return;
		Mesh geom = kb.getGeomMesh();
		Point3d agentPos = agent.getPos();
		TriPoint at = agent.getLoc();
		
		// Try to advance the seek to the farthest point currently visible
		// from the agent location.
		if (d_nextSeek != d_seek) {
			boolean updated = 
				d_nextSeek.updateSeekPt(at, d_minWallDist, geom);
			if (!updated) {
				double dist = agentPos.distance(d_seek.getSeekPt().p);
				if (dist <= d_atSeekDist) {
					double wallDist = d_discountWidth ? (d_minWallDist*(dist/d_atSeekDist)) : 0.0;
					updated = d_nextSeek.updateSeekPt (at, wallDist, geom);
				}
			}
			if (updated)
				setSeek (kb, at, d_nextSeekIx, d_nextSeek);
			else d_seek.updateSeekPt(at, 0, geom);
		}
		else
			d_seek.updateSeekPt(at, 0, geom);
		
		// debug stuff
		if (!kb.getProps().isNull()) {
			// Debug points are written under the occupant's dbgProps lock. A hidden seek is
			// written as null.
			synchronized (agent.getOcc().dbgProps) {
				Point3d seekPt = (d_seek.isVisible()) ? d_seek.getSeekPt().p : null;
				kb.getProps().setDbg (agent.getOcc(), "pt_seek", seekPt);
				Point3d nextSeekPt = (d_nextSeek.isVisible()) ? d_nextSeek.getSeekPt().p : null;
				kb.getProps().setDbg (agent.getOcc(), "pt_nextseek", nextSeekPt);
			}
		}
	}
	
	/**
	 * Records the agent position as the reference point for deviation checks. A null seek means
	 * the path point at seekIx is used. The next seek is the farthest point visible from seekIx.
	 * At the last path point, the next seek is the seek itself.
	 */
	private void setSeek (KB kb, TriPoint at, int seekIx, IPathSeek seek) {
		
		// update point on path where this was generated
		d_posAtLastSeekUpdate.set (at.p);

		d_seekIx = seekIx;
		
		if (seek == null)
			seek = getSeekForIx(d_seekIx);
		
		int seekIx2 = d_seekIx;
		IPathSeek seek2 = seek;
		int numPoints = d_steerPath.getNumPoints();
		if (d_seekIx != numPoints-1) {
			seekIx2 = PathGen.getFarthestVisiblePoint (
					kb, d_steerPath, d_minWallDist, d_seekIx);
			seek2 = getSeekForIx(seekIx2);
		}
		
		d_seek = seek;
		assert d_seek != null;
		d_nextSeekIx = seekIx2;
		d_nextSeek = seek2;
		
		// force update of the seek point
		d_seek.updateSeekPt(at, 0, kb.getGeomMesh());
	}
	
	private IPathSeek getSeekForIx (int ix) {
		return d_steerPath.pointAt(ix);
	}

	private static Point3d ptProj(Point3d p, Vector3d v) {
		Point3d pt = new Point3d(p);
		pt.add(v);
		return pt;
	}

	private static Point3d ptNear(Path path, Point3d p) {
		Point3d pt = new Point3d();
		path.nearPt(p, pt);
		return pt;
	}
	
	/**
	 * Order matters. A missing path always repaths. A path younger than MIN_PATH_RECALC_TIME is
	 * kept even if its seek is hidden. After that, a hidden seek or excess deviation triggers a
	 * repath. Deviation is compared squared, e.g. repathDist 2 gives a limit of 4.
	 */
	public boolean needNewPath(KB kb, OccAgent agent) {
		if (d_steerPath == null)
			return true;
		if ((kb.getCurrentSimTime() - d_lastPathStartTime) < MIN_PATH_RECALC_TIME)
			return false;
		if (!d_seek.isVisible())
			return true;
		TriPoint at = agent.getLoc();
		// distance to our path from where we thought we were is too far
		if (getPathDeviationSq(d_posAtLastSeekUpdate, at) > d_repathDist*d_repathDist)
			return true;
		return false;
	}
	
	/**
	 * Projects the last-update position and the seek point onto the agent's triangle plane.
	 * Returns the squared distance from the agent to the segment between them. If the two coincide
	 * within 1e-6, the distance to sourcePt is used instead.
	 */
	private double getPathDeviationSq (Point3d sourcePt, TriPoint at) {
		
		Point3d plusDNear;
		Point3d plusDAt;
		Point3d seekPt;
		
		plusDAt = at.tri.plane.project(d_seek.getSeekPt().p);
		plusDNear = (sourcePt);
		plusDNear = at.tri.plane.project(plusDNear);
		if (plusDNear.epsilonEquals(plusDAt, 1e-6)) {
			seekPt = sourcePt;
		}
		else
			seekPt = Inter.nearPointOnLineSeg(at.p, plusDNear, plusDAt);

		double dist = at.p.distanceSquared(seekPt);
		
		return dist;
	}
	
	//----------------------------------------------------------------------------//

}
