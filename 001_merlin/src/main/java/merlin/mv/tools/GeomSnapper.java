package merlin.mv.tools;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.EgressAgent;
import merlin.data.MerlinData;
import merlin.geom.GeomLocator;
import merlin.geom.IGeomSource;
import merlin.geom.RayGeomFinder;
import merlin.geom.SearchGeom;
import merlin.mv.ModelView;
import merlin.mv.RayPointProx;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.displays.AgentDisplay;
import merlin.mv.displays.AgentRenderer;

import melvotra.geometry.AABox;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.RTree;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.FilteredCollection;
import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * ModelView helper class for snapping geometry and returning the results.
 * Has additional logic for determining when one snapped/picked point occludes
 * another based on their screen positions.
 */
public class GeomSnapper {
	private final MerlinData d_data;
	private final View d_view;
	private final ModelView d_mv;
	private final Set<SearchGeom> d_tempSnappers;
	private final AgentRenderer d_agentRenderer;
	private boolean d_occlusionFilterEnabled;
	
	public GeomSnapper(MerlinData data, ModelView mv, View view, AgentRenderer agentRenderer) {
		d_data = data;
		d_view = view;
		d_mv = mv;
		// Identity set: temp snappers are tracked by reference, so two equal but distinct
		// SearchGeoms are both kept and both removed.
		d_tempSnappers = new IdentityHashSet();
		d_agentRenderer = agentRenderer;
		d_occlusionFilterEnabled = true;
	}
	
	/**
	 * If true, points that get snapped but are deemed occluded by geometry
	 * are filtered out. Defaults to true.
	 */
	public void setOcclusionFilteringEnabled(boolean b) {
		d_occlusionFilterEnabled = b;
	}
	
	/**
	 * 
	 * @return true if occluded points get filtered out
	 */
	public boolean isOcclusionFilteringEnabled() {
		return d_occlusionFilterEnabled;
	}
	
	/**
	 * @return the used GeomLocator
	 */
	public GeomLocator getGeomLocator() {
		return d_data.geomLocation.getLocator();
	}
	
	/**
	 * Removes the tracked snappers from the locator before forgetting them; clearing the set first
	 * would leave them in the locator with nothing left to remove them.
	 */
	public void clearTempSnappers() {
		GeomLocator loc = d_data.geomLocation.getLocator();
		loc.removeSearchGeom(d_tempSnappers);
		d_tempSnappers.clear();
	}
	
	/**
	 * Unprojects the mouse at screen depth 0, the camera side, and at depth 1, giving a
	 * world-space ray that starts at the camera and runs into the scene.
	 */
	private LineSeg3D getPickRay(Point2d mouse) {
		Point3d screenBeg = new Point3d(mouse.x, mouse.y, 0);
		Point3d screenEnd = new Point3d(mouse.x, mouse.y, 1);
		Point3d pickBeg = d_view.screenToWorld(screenBeg);
		Point3d pickEnd = d_view.screenToWorld(screenEnd);
		LineSeg3D ls = new LineSeg3D(pickBeg, pickEnd);
		
		return ls;
	}
	
	/**
	 * Picks the first point along the given ray, using the same
	 * filtering/snapping as pickPoints. null may be returned if nothing was
	 * hit.
	 * 
	 * @param mouse screen coordinate to aim along, screen origin is Upper-Left
	 * @see #pickPoints(Point2d, int) 
	 * @return first point of the pick result, or null if nothing was hit
	 */
	public RayGeomFinder.IntersectInfo pickPoint(Point2d mouse, int snapMode) {
		// Takes the first hit in pickPoints' result, which follows the order of the finder's
		// sorted intersection set.
		Collection<RayGeomFinder.IntersectInfo> snaps = pickPoints(mouse, snapMode);
		
		if(snaps.isEmpty()) {
			return null;
		}
		else {
			return snaps.iterator().next();
		}
	}
	
	/**
	 * Snaps all points along the given ray to the scene geometry.
	 * <p>
	 * If occlusion filtering is enabled, a point is thrown out of the pick
	 * result if geometry lies between it and the camera. Grid snaps are
	 * never thrown out.
	 * <p>
	 * If nothing was hit, an empty collection is returned. If you just want to get the first point, 
	 * use pickPoint.
	 *  
	 * @param screenPt screen coordinate to aim along, screen origin is Upper-Left
	 * @return list of points found along the ray
	 * @see #pickPoint(Point2d, int) 
	 */
	public Collection<RayGeomFinder.IntersectInfo> pickPoints(Point2d screenPt, int snapMode) {
		return getSnapPoints(screenPt, 0d, snapMode);
	}
	
	/**
	 * Same as pickPoints, except centered around a screen-projected cylinder. Not
	 * appropriate for orthographic views.
	 * 
	 * @param screenPt screen coordinate
	 * @param radius radius of selection area around mouse
	 * @param snapMode SnapTool Mode
	 */
	public Collection<RayGeomFinder.IntersectInfo> getSnapPoints(
			Point2d screenPt, double radius, int snapMode) {
		return getSnapPoints(screenPt, radius, snapMode, new RayGeomFinder.DefIntersectFilter());
	}
	
	/**
	 * Same as pickPoints, except centered around a screen-projected cylinder. Not
	 * appropriate for orthographic views.
	 * 
	 * @param screenPt screen coordinate
	 * @param radius radius of selection area around mouse
	 * @param snapMode SnapTool Mode
	 * @param snapFilter filter applied to the found geometry
	 */
	public Collection<RayGeomFinder.IntersectInfo> getSnapPoints(
			Point2d screenPt, double radius, int snapMode, 
			RayGeomFinder.IIntersectFilter snapFilter) {
        LineSeg3D pickRay = getPickRay(screenPt);
		
		RayGeomFinder constraint;
		// A positive radius widens the pick to a frustum around the mouse with a matching
		// tolerance test; a zero or negative radius uses the bare ray.
		if(radius > 0 ) {
			CamFrustum f = new CamFrustum(d_view, screenPt, radius);
			CamRayTolTester tester = new CamRayTolTester(d_view, screenPt, radius);
			constraint = new RayGeomFinder(snapMode, pickRay, f, tester); 
		}
		else {
			constraint = new RayGeomFinder(snapMode, pickRay);
		}
	
		WireframeFilter wfFilter = new WireframeFilter(snapFilter, d_mv);
		find(constraint, wfFilter);
		SortedSet<RayGeomFinder.IntersectInfo> snapPts = constraint.getIntersections();
		//order is preserved after filter because it's a subset of the snap points
		//and iterator returned by filter is an inorder traversal
		
		if(snapMode == 1) {
			getAgentIsectInfo(snapPts, pickRay, wfFilter);
		}
		
		Collection<RayGeomFinder.IntersectInfo> filtered;
		if(!d_occlusionFilterEnabled) {
			filtered = snapPts;
		}
		else {
			// The occlusion filter caches its answer per point, so each distinct hit point is
			// checked against geometry at most once per filter.
			filtered = new FilteredCollection<RayGeomFinder.IntersectInfo>(snapPts, RayGeomFinder.IntersectInfo.class, 
					new OcclusionFilter(snapMode), false);
		}
		
		//only update the temp snappers if we hit something
		if(filtered.iterator().hasNext()) {
			RayGeomFinder.IntersectInfo isectInfo = filtered.iterator().next();
			addTempSnappers(isectInfo);
			return filtered;
		}
		else {
			return Collections.emptyList();
		}
	}
	
	private void getAgentIsectInfo(SortedSet<RayGeomFinder.IntersectInfo> outIsects, 
			                       LineSeg3D pickRay, RayGeomFinder.IIntersectFilter agentFilter) {
		Pair<AgentDisplay,Double> agentPick = d_agentRenderer.pickAgent(pickRay.p1, pickRay.p2);
		if(agentPick != null) {
			EgressAgent agent = agentPick.v1.getAgent();
			// The agent is offered as FACE geometry, so the WireframeFilter's FACE wireframe
			// check applies to agents too.
			if(agentFilter.passSearchGeom(new AgentSnapper(agent), SearchGeom.FACE)) {
				// agentPick.v2 is a distance along the ray; dividing by the ray length makes it a
				// fraction, e.g. 5 along a 20-long ray gives 0.25.
				Point3d isectPt = pickRay.get(agentPick.v2 / pickRay.length());
				RayGeomFinder.IntersectInfo isect =
					new RayGeomFinder.IntersectInfo(
							SearchGeom.FACE, 
							new AgentSnapper(agent), isectPt,
							new RayPointProx(agentPick.v2, 0));
				int filterStatus = agentFilter.passIntersection(isect);
				// Only the PASS statuses keep the agent hit; any other status drops it.
				if(filterStatus == RayGeomFinder.IIntersectFilter.PASS_CONT || filterStatus == RayGeomFinder.IIntersectFilter.PASS_HALT) {
					//add this intersection to the list
					outIsects.add(isect);
				}
			}
		}
	}

	private void find(RayGeomFinder constraint, RayGeomFinder.IIntersectFilter finderFilter) {
		constraint.setFilter(finderFilter);
		// The locator is searched under the data read lock; endRead sits in finally so the lock is
		// released even if the search throws.
		d_data.beginRead();
		try {
			d_data.geomLocation.getLocator().find(constraint, false);
		} finally {
			d_data.endRead();
		}
	}
	
	private void addTempSnappers(RayGeomFinder.IntersectInfo info) {
		// temporary snappers are currently not added
	}
	
	/**
	 * For the given point in world space, if this method returns an actual 
	 * (non-NaN) double, ptWc is occluded relative
	 * to the camera; otherwise, it's visible. If a double is returned,
	 * it's the squared distance from the camera-side start of the ray to the occluder.
	 *  
	 * @param ptWc point in world space to check
	 * @param checkAgents if true and no geometry occludes ptWc, agents are checked as occluders
	 * @return squared distance to the occluder, or NaN if ptWc is visible
	 */
	public double findOccluderDistSq(Point3d ptWc, boolean checkAgents) {
		// Projects the point to screen and resets depth to 0, so wcCamBeg is the camera-side point
		// on the same pixel and the ray ends exactly at ptWc.
		Point3d sc = d_view.worldToScreen(ptWc);
		sc.z = 0;
		Point3d wcCamBeg = d_view.screenToWorld(sc);
		
		LineSeg3D wcRay = new LineSeg3D(wcCamBeg, ptWc);
		
		OccludedPointIsectFilter isectFilt = new OccludedPointIsectFilter(ptWc);
		WireframeFilter wfFilt = new WireframeFilter(isectFilt, d_mv);
		// Snap-mode finder; OccludedPointIsectFilter only passes FACE geometry, and the
		// WireframeFilter also drops wireframe FACE sources.
		RayGeomFinder finder = new RayGeomFinder(RayGeomFinder.SEARCHMODE_SNAP, wfFilt, wcRay);
		d_data.beginRead(); // ensure multithreaded safe
		try {
			d_data.geomLocation.getLocator().find(finder, false);
		} finally {
			d_data.endRead();
		}
		
		if(isectFilt.occluderLoc == null) {
			// No geometry occluder was found, so agents are the only remaining candidates.
			if(checkAgents) {
				Pair<AgentDisplay,Double> agent = d_agentRenderer.pickAgent(wcCamBeg, ptWc);
				
				if(agent == null) {
					return Double.NaN;
				}
				else {
					double ptDist = wcCamBeg.distance(ptWc);
					// An agent occludes only if it is hit before ptWc, beyond a 1e-6 tolerance;
					// the distance is squared to match the geometry branch.
					if(theUtil.lt(agent.v2, ptDist, 1e-6)) {
						return agent.v2 * agent.v2;
					}
					else {
						return Double.NaN;
					}
				}
			}
			else {
				return Double.NaN;
			}
		}
		else {
			// Squared distance, e.g. an occluder at (3,4,0) with the ray starting at the origin
			// gives 25.
			return isectFilt.occluderLoc.distanceSquared(wcCamBeg);
		}
	}
	
	/**
	 * shouldFilter returning true removes the hit. The cache lives per filter instance and is
	 * keyed by point value, since Point3d equality compares coordinates.
	 */
	private class OcclusionFilter implements IObjectFilter<RayGeomFinder.IntersectInfo> {
		private final int d_searchMode;
		
		private Map<Point3d,Boolean> d_occludedCache = new HashMap<Point3d,Boolean>();
		
		public OcclusionFilter(int searchMode) {
			d_searchMode = searchMode;
		}
	
		public boolean shouldFilter(RayGeomFinder.IntersectInfo o) {
			SearchGeom geom = o.searchGeom;
			
			//the grid geom is never thrown out
			if(geom.getSource() instanceof GridSnapper) {
				return false;
			}
			
			//cache behavior so we don't have to redo occlusion lookup if we project the same point to the exact same screen location
			Boolean cachedOcclusion = d_occludedCache.get(o.isectPoint);
			if(cachedOcclusion != null) {
				return cachedOcclusion;
			}
			else {
				// Agent hits skip the agent check so an agent is not reported as occluding itself;
				// agents are checked only in snap mode 1.
				boolean checkAgents = (d_searchMode == 1) && !(geom instanceof AgentSnapper);
				double occludedSq = findOccluderDistSq(o.isectPoint, checkAgents);
				boolean occluded = !Double.isNaN(occludedSq);
				d_occludedCache.put(o.isectPoint, occluded);
				return occluded;
			}
		}
	}
	
	/**
	 * An intersection filter that rejects wireframe geometry in FACE
	 * searches and otherwise delegates to a base filter.
	 */
	private static class WireframeFilter implements RayGeomFinder.IIntersectFilter {
		
		private final ModelView d_mv;
		private final RayGeomFinder.IIntersectFilter d_baseFilter;
		
		public WireframeFilter(RayGeomFinder.IIntersectFilter baseFilter, ModelView mv) {
			d_mv = mv;
			d_baseFilter = baseFilter;
		}
		
		public int passIntersection(RayGeomFinder.IntersectInfo info) {
			//just delegate
			return d_baseFilter.passIntersection(info);
		}

		public boolean passSearchGeom(SearchGeom geom, int mode) {
			// For FACE, wireframe-displayed sources are rejected before the base filter sees
			// them; other modes go straight to the base filter.
			if(mode == SearchGeom.FACE && d_mv.isWireframe(geom.getSource())) {
				return false;
			}
			else {
				return d_baseFilter.passSearchGeom(geom, mode);
			}
		}
	}

	/**
	 * Records a hit farther than 1e-6 from the search point as its occluder; hits within 1e-6 are
	 * treated as the point itself. occluderLoc stays null when nothing occludes.
	 */
	private static class OccludedPointIsectFilter implements RayGeomFinder.IIntersectFilter {
		public Point3d occluderLoc = null;
		private final Point3d d_searchPoint;
		
		public OccludedPointIsectFilter(Point3d searchPoint) {
			d_searchPoint = searchPoint;
		}
		
		@Override
		public int passIntersection(RayGeomFinder.IntersectInfo info) {
			if(info.isectPoint.distance(d_searchPoint) > 1e-6) {
				//an intersection away from the search point occludes it
				occluderLoc = info.isectPoint;
				return FAIL_HALT;
			}
			else {
				return FAIL_CONT;
			}
		}

		public boolean passSearchGeom(SearchGeom geom, int mode) {
			return (mode == SearchGeom.FACE);
		}
		
	}//end OccludedPointIsectFilter
	
	//FIXME: Kind of a 2d construct polluting a 3d construct
	private static class AgentSnapper implements SearchGeom {
		private final EgressAgent d_agent;
		
		public AgentSnapper(EgressAgent agent) {
			super();
			d_agent = agent;
		}

		public IGeomSource getSource() {
			return d_agent;
		}

		public AABox getBounds() {
			return null;
		}

		public void getExtensions(Collection<SearchGeom> result) {}

		public void getClosestPoints(Collection<Point3d> result, int type,
				Point3d start, Point3d end, Vector3d raySeg, RTree.IRTreeTest opt) {}
		
	}
}
