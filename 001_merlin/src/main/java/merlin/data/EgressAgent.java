/*
 * Models one occupant agent in the egress domain. It holds a name, an occupant profile with a
 * random seed, a visibility flag, an exit value and an OccLocation that records room, overlapping
 * agents, wall overlap and point. Every location change goes through setLocation, which marks the
 * agent dirty in both the domain topology and the agent overlap detector and then fires a LOC
 * event. EgressTopology later calls updateTopo and connectTo to rebuild its room and agent links.
 * The inner Handle lets a drag move the agent by casting a ray onto occupiable room faces.
 */
package merlin.data;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import merlin.data.geom.AOutlinedShape;
import merlin.data.geom.Circle;
import merlin.data.stat.ICurve;
import merlin.geom.Geometry;
import merlin.geom.IGeomSource;
import merlin.geom.ISnappable;
import merlin.geom.PointSearch;
import merlin.geom.RayGeomFinder;
import merlin.geom.SearchGeom;
import merlin.geom.SearchGeomCollector;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.manip.AHandle;
import merlin.manip.IHandle;
import merlin.manip.IManipulatable;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;
import melvotra.units.UnitDouble;
import melvotra.util.Sets;

public class EgressAgent extends AMerlinObj
	implements Serializable, IGeomSource, ISnappable, ICompElement,
			   IEgressObj, ITransformable, IManipulatable, IRestorable {
	
	static final long serialVersionUID = 1;
	
	public static final UnitDouble AVG_SHOULDER_WIDTH =
			new UnitDouble(0.4558, SI.METER);
	
	public static final Object NAME = NamedMerlinObj.NAME;
	/**
	 * getProperty and setProperty compare keys with ==, so callers must pass these exact constant
	 * objects, not equal strings.
	 */
	public static final Object LOC = "Agent.LOC";
	public static final Object ORIENT = "Agent.ORIENT";
	public static final Object EXIT = "Agent.EXIT";
	public static final Object PROFILE = "Agent.Profile";
	
	private String d_name;
	
	private OccProfile d_profile;
	private long d_profileSeed;
	
	/**
	 * Starts with no room, no overlapping agents and no wall overlap at the origin, so isValid is
	 * false until the topology places the agent.
	 */
	private OccLocation d_location = new OccLocation(null, Collections.EMPTY_SET, false, new Point3d());
	
	private Object d_exit = null;
	private boolean d_visible = true;
	
	/**
	 * LOC is readable through getProperty, but setProperty does not accept it; position changes go
	 * through setLocation or the manipulation handle.
	 */
	private static final Set<Object> s_propTypes =
							Sets.<Object>fromArrayHS(new Object[] {
												EXIT, LOC, NAME, PROFILE,
												MerlinData.VISIBILITY});
	
	/**
	 * Draws a fresh seed from OccProfile.newSeed, so two agents built on the same profile usually
	 * get different model picks.
	 */
	public EgressAgent(OccProfile profile) { this(profile, OccProfile.newSeed()); }
	public EgressAgent(OccProfile profile, long profileSeed)
	{
		d_profile = profile;
		d_profileSeed = profileSeed;
	}
	
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		// A stream with no profile leaves the field null, so an empty OccProfile is substituted to
		// keep the profile getters from failing.
		if ( d_profile == null ) d_profile = new OccProfile();
		// Streams read by MerlinOIS with a version below VER_0004 get a newly drawn seed instead
		// of the value just read.
		if ( s instanceof MerlinOIS && ((MerlinOIS)s).getVersion() < MerlinIO.VER_0004 )
			d_profileSeed = OccProfile.newSeed();
	}
	/**
	 * No connections are serialized; addToDomain registers the agent with the topology, which
	 * marks it dirty so links are rebuilt.
	 */
	public void     writeTopology(ObjectOutputStream s) throws IOException {}
	public void readTopology(ObjectInputStream s) throws IOException, ClassNotFoundException {}
		
	// IRestorable
	@SneakyThrows
	public Object getRestoreObj()
	{
		// The snapshot from clone is what restoreFrom later receives to roll the agent back.
		return clone();
	}
	
	public void restoreFrom(Object obj)
	{
		assert obj instanceof EgressAgent;
		EgressAgent agent = (EgressAgent) obj;
		// Fields are copied by reference from the snapshot, and updates are paused so the dirty
		// marks and the change event go out together once resumed.
		pauseUpdates();
		d_name      = agent.d_name;
		d_profile   = agent.d_profile;
		d_exit      = agent.d_exit;
		d_location  = agent.d_location;
		d_profileSeed  = agent.d_profileSeed;
		d_visible   = agent.d_visible;
		markTopoDirty();
		markOverlapDirty();
		changedEvt();
		resumeUpdates();
	}
	
	public void postXform(Matrix4d xform)
	{
		// Only the point is transformed; no orientation is stored, and setLocation then re-marks
		// topology and overlap.
		Point3d newPt = new Point3d(d_location.point);
		xform.transform(newPt);
		setLocation(new OccLocation(newPt));
	}
	
	public void updateTopo()
	{
		// Assigns the field directly instead of calling setLocation, so a topology update does not
		// mark the agent dirty again and cause another pass.
		d_location = getDomain().findValidOccLocation(
						d_location.point, getShoulderWidth(), true, true, true, this);
		changedEvt();
	}
	public boolean hasOpenSpots(
			Class<? extends IEgressObj> closedClass)
	{
		// at most one conn per room
		return getRoom() == null;
	}
	
	private void markTopoDirty()
	{
		if ( getDomain() != null )
			getDomain().topology.markDirty(this);
	}
	
	@SuppressWarnings({ "unchecked" })
	public Class<? extends IEgressObj>[] getTopoTypes()
	{
		// Topology searches around an agent look for occupiable spaces and for other agents.
		return new Class[] {
				IEgressOccupiable.class, EgressAgent.class };
	}
	
	public Collection<? extends IEgressObj> getConnections()
	{
		// The list holds the room first when there is one, followed by every overlapping agent.
		Collection<EgressAgent> overlapAgents =
										d_location.getOverlappingAgents();
		ArrayList<IEgressObj> ret =
				new ArrayList<IEgressObj>(overlapAgents.size() + 1);
		if ( d_location.room != null ) ret.add(d_location.room);
		ret.addAll(overlapAgents);
		return ret;
	}
	
	public void connectTo(IEgressObj obj)
	{
		boolean change = false;
		if ( obj instanceof EgressAgent )
			change = d_location.add((EgressAgent) obj);
		if ( change ) changedEvt();
	}
	
	public void disconnectFrom(IEgressObj obj)
	{
		boolean change = false;
		
		if ( obj instanceof IEgressOccupiable )
		{
			if ( d_location.room == obj )
			{
				// Drops only the room and keeps the overlap set, wall flag and point, building a
				// new OccLocation around them.
				d_location = new OccLocation(null, d_location.getOverlappingAgents(),
						d_location.overlapsWalls, d_location.point);
				change = true;
			}
		}
		else if ( obj instanceof EgressAgent )
			change = d_location.remove((EgressAgent) obj);
		
		if ( change ) changedEvt();
	}
	
	public AABox getTopoSearchBox()
	{
		// The search box is the bounding box of the shoulder-width circle, so candidate neighbours
		// are found by footprint.
		return getShape().getBoundingBox();
	}
	
	public boolean isValid()
	{
		// An agent is valid only with a room, no overlapping agent and no wall overlap.
		return d_location.room != null &&
				!d_location.isOverlappingAgents() &&
				!d_location.overlapsWalls;
	}
	
	protected void addToDomain(MerlinData domain, IMerlinObj me)
	{
		super.addToDomain(domain, me);
		domain.agentOverlapDetector.add(this);
		domain.topology.add(this);
	}
	protected void removeFromDomain(MerlinData domain, IMerlinObj me)
	{
		// Leaves the topology first, which disconnects linked objects while the agent is still in
		// the domain, then leaves the overlap detector, and only then the superclass.
		domain.topology.remove(this);
		domain.agentOverlapDetector.remove(this);
		super.removeFromDomain(domain, me);
	}
	private void markOverlapDirty()
	{
		if ( getDomain() != null )
			getDomain().agentOverlapDetector.update(this);
	}
	
	public boolean isVisible() { return d_visible; }
	public void setVisible(boolean visible)
	{
		if ( visible != d_visible )
		{
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}
	
	// IMerlinObj
	public void setName(String name)
	{
		d_name = name;
		changedEvt(NAME);
	}
	public String getName() { return d_name; }
	
	public UnitDouble getShoulderWidth()
	{
		// Takes the maximum of the profile's diameter curve as the footprint width, and getShape
		// halves it for the circle radius.
		return ((ICurve) d_profile.getProperty(OccProfile.PROP_DIAMETER)).getMax();
	}
	
	public UnitDouble getMaxSpeed()
	{
		return ((ICurve) d_profile.getProperty(OccProfile.PROP_MAXVEL)).getMax();
	}
	
	public String getModelId()
	{
		 Random rand = new Random();
		 // The pick from the profile's model bag is made with the stored seed passed alongside a
		 // fresh Random.
		 return (String) d_profile.getBagVal(OccProfile.PROP_OCCMODEL, rand, d_profileSeed);
	}
	
	public long getProfileSeed() { return d_profileSeed; }
	public void newProfileSeed() { setProfileSeed(OccProfile.newSeed()); }
	public void setProfileSeed(long seed)
	{
		d_profileSeed = seed;
		changedEvt();
	}
	
	/**
	 * The given location will be copied (nested values not cloned).
	 */
	public void setLocation(OccLocation newLoc)
	{
		// An equal location returns early, so no dirty marks or events occur; the stored copy gets
		// its own Point3d but shares the room and overlap set.
		if ( d_location.equals(newLoc) ) return;
		
		d_location =
				new OccLocation(
						newLoc.room,
						newLoc.getOverlappingAgents(), newLoc.overlapsWalls,
						new Point3d(newLoc.point));
		markTopoDirty();
		markOverlapDirty();
		changedEvt(LOC);
	}
	public IEgressOccupiable getRoom() { return d_location.room; }
	public Point3d getLocation() { return d_location.point; }
	
	// IGeomSource
	public void getSearchGeom(SearchGeomCollector collector, long cacheMiss)
	{
		getSearchGeom(this, collector, cacheMiss);
	}
	public void getSearchGeom(IGeomSource source, SearchGeomCollector collector, long cacheMiss)
	{
		collector.add(new PointSearch(source, getLocation()));
	}
	
	public AOutlinedShape getShape()
	{
		// Despite the name, this holds the full width; for example, 0.5 m becomes a circle of
		// radius 0.25 converted to Geometry.LENGTH_UNIT, moved to the agent's x, y and z.
		UnitDouble radius = getShoulderWidth();
		Circle circle = new Circle(radius.getValue(Geometry.LENGTH_UNIT) * 0.5);
		circle.setZLoc(d_location.point.z);
		circle.preXform(AffineTransform.getTranslateInstance(d_location.point.x, d_location.point.y));
		return circle;
	}
		
	public String toString() { return "name="+d_name+" loc="+getLocation(); }
	
	public OccProfile getProfile() { return d_profile; }
		
	public Set<Object> getPropTypes(boolean includeVolitile) { return s_propTypes; }
	public Object getProperty(Object prop)
	{
		// VALID is computed on demand from isValid, and any key that is not listed returns
		// NOT_SUPPORTED.
		if ( prop == MerlinData.VISIBILITY ) return isVisible();
		if ( prop == MerlinData.VALID ) return isValid();
		if ( prop == EXIT ) return d_exit;
		if ( prop == LOC ) return getLocation();
		if ( prop == NAME ) return d_name;
		if ( prop == PROFILE ) return d_profile;
		return NOT_SUPPORTED;
	}
	public <T> void setProperty(Object prop, T val)
	{
		// Only VISIBILITY, EXIT, NAME and PROFILE can be set; other keys fail only when assertions
		// are enabled and otherwise do nothing.
		if ( prop == MerlinData.VISIBILITY ) setVisible(((Boolean) val).booleanValue());
		else if ( prop == EXIT ) { d_exit = val; changedEvt(prop); }
		else if ( prop == NAME ) { d_name = (String) val; changedEvt(prop); }
		else if ( prop == PROFILE ) { d_profile = (OccProfile) val; changedEvt(prop); }
		else assert false :
								"Unsupported Operation: <EgressAgent>.setProperty("+prop+")";
	}
	
	public Collection<? extends IHandle> generateManipHandles()
	{
		return Arrays.asList(new Handle());
	}
	
	

	/**
	 * Drag handle bound to the enclosing agent.
	 */
	private class Handle extends AHandle
	{
		private OccLocation d_tempLocation;
		
		public IManipulatable getAttachedObj() { return EgressAgent.this; }
		
		/**
		 * The start of a drag takes a clone of the current location, which finish passes to
		 * setLocation unless the drag was aborted.
		 */
		public void start() { d_tempLocation = (OccLocation) d_location.clone(); }
		
		public void finish(boolean abort)
		{
			if ( !abort ) setLocation(d_tempLocation);
			d_tempLocation = null;
		}
		
		public Point3d getLocation() { return d_location.point; }
		public boolean modifyHandleLocation(Vector3d disp, Point3d oldLoc, Point3d newLoc)
		{
			// find new room location - use data domain room search
			Vector3d vec = new Vector3d(disp);
			// Stretches the drag displacement into a very long segment from the old point, so the
			// ray reaches any room face in that direction.
			vec.scale(1e10);
			LineSeg3D ray = new LineSeg3D(oldLoc, Util3D.add(oldLoc, vec));
			RayGeomFinder finder = new RayGeomFinder(RayGeomFinder.SEARCHMODE_SNAP, ray);
			// Only face hits on occupiable rooms pass, and PASS_CONT keeps the search going so
			// every such hit is collected.
			finder.setFilter(new RayGeomFinder.IIntersectFilter()
			{
				public boolean passSearchGeom(SearchGeom searchGeom, int displayFlags)
				{
					// Only FACE hits on occupiable rooms count.
					if ( displayFlags == SearchGeom.FACE &&
						 searchGeom.getSource() instanceof IEgressOccupiable )
						 return true;
					return false;
				}
				public int passIntersection(RayGeomFinder.IntersectInfo inter) { return PASS_CONT; }
			});
			
			// If no room face is hit, the agent stays where it is and the move is refused.
			if ( !getDomain().geomLocation.getLocator().find(finder, false) )
			return false;
			
			// find a valid position
			for ( RayGeomFinder.IntersectInfo ii : finder.getIntersections() )
			{
				// Each hit is tried in the finder's order, and the first one that yields a room
				// with no wall or agent overlap is applied.
				OccLocation newLoc2 = getDomain().findValidOccLocation(
									ii.isectPoint, getShoulderWidth(), true, true, true, EgressAgent.this);
				if ( newLoc2.room != null &&
					 !newLoc2.overlapsWalls && newLoc2.getOverlappingAgents().isEmpty() )
				{
					setLocation(newLoc2);
					return true;
				}
			}
			
			return false;
		}
	}

}
