/*
 * Keeps the connection graph between egress objects current. Adding or marking an object dirty
 * cuts its links both ways right away. update then looks up candidate pairs for each dirty object
 * in the geometry locator, and also in the agent overlap detector when agents are a target type.
 * Each object in any pair gets updateTopo, and then every connection it reports is told to
 * connectTo it. Domain updates are paused around these batches, and a lock stops update from
 * running nested.
 */
package merlin.data;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.geom.GeomLocator;
import merlin.geom.IGeomSource;
import merlin.geom.SearchGeom;

import melvotra.geometry.AABox;
import melvotra.geometry.RTree;
import melvotra.util.LinkedIdentityHashSet;

public class EgressTopology implements Serializable
{
	static final long serialVersionUID = 1;
	
	private final MerlinData d_domain;
	private final Set<IEgressObj> d_dirtyObjs;
	private boolean d_updateLock = false;
	
	public EgressTopology(MerlinData domain)
	{
		d_domain = domain;
		// Identity-based set with insertion order, so distinct but equal objects are tracked
		// separately and processed in the order they were marked.
		d_dirtyObjs = new LinkedIdentityHashSet();
	}
	
	public void add(IEgressObj obj) { markDirty(obj); }
	public void remove(IEgressObj obj)
	{
		d_dirtyObjs.remove(obj);
		d_domain.pauseUpdates();
		// Only the other side is told to disconnect; the removed object keeps its own link list.
		for ( IEgressObj conn : obj.getConnections() ) conn.disconnectFrom(obj);
		d_domain.resumeUpdates();
	}
	
	public void markDirty(IEgressObj obj)
	{
		d_dirtyObjs.add(obj);
		// we could disconnect more than we want, but the connections will be fixed in update()
		d_domain.pauseUpdates();
		// Cutting the links both ways makes the dirty object start from scratch, and update
		// restores whichever links still hold.
		for ( IEgressObj conn : obj.getConnections() )
		{
			conn.disconnectFrom(obj);
			obj.disconnectFrom(conn);
		}
		d_domain.resumeUpdates();
	}
	
	private static boolean isDescendent(Class clas, Class[] types)
	{
		for ( Class type : types )
			if ( type.isAssignableFrom(clas) ) return true;
		return false;
	}
	
	public void update()
	{
		// Returns at once when nothing is dirty or when a nested call arrives during an update in
		// progress.
		if ( d_updateLock || d_dirtyObjs.isEmpty() ) return;
		d_updateLock = true;
		
		// Searches are refreshed before querying so the candidate lookup sees current bounds.
		d_domain.updateSearches();
		d_domain.pauseUpdates();
		makeConnections(findPotentialConns());
		d_dirtyObjs.clear();
		d_domain.resumeUpdates();
		
		d_updateLock = false;
	}

	private Set<PotentialConn> findPotentialConns()
	{
		LinkedHashSet<PotentialConn> potConns = new LinkedHashSet();
		for ( IEgressObj obj : d_dirtyObjs ) findPotentialConns(obj, potConns);
		return potConns;
	}
	private void findPotentialConns(final IEgressObj obj, final Set<PotentialConn> potConns)
	{
		final AABox searchBox = obj.getTopoSearchBox();
		final Class[] topoTypes = obj.getTopoTypes();
		RTree.IRTreeTest intersect = new RTree.IRTreeTest()
		{
			public int testContainment(AABox box)
			{
				// A stored box is a candidate when the object's search box contains it within a
				// tolerance of 1e-06.
				return searchBox.contains(box, 1e-06);
			}
		};
		
		GeomLocator.GeomSearchResult result = new GeomLocator.GeomSearchResult()
		{
			public boolean boundsWereHit(SearchGeom searchGeom)
			{
				IGeomSource attachedObj = searchGeom.getSource();
				// Skips the object itself, then requires that the found source match one of the
				// object's topo types and still report open spots for the object's class.
				if ( attachedObj != obj && isDescendent(attachedObj.getClass(), topoTypes) &&
					 ((IEgressObj) attachedObj).hasOpenSpots(obj.getClass()) )
				{
					potConns.add(new PotentialConn(obj, (IEgressObj) attachedObj));
				}
				return true;
			}
			
			public boolean wasGeomFound() { return !potConns.isEmpty(); }
		};
		GeomLocator.GeomFinder finder = new GeomLocator.GeomFinder(intersect, result);
		
		d_domain.geomLocation.getLocator().find(finder, true);
		// The agent overlap detector keeps its own locator, so it is searched as well whenever
		// agents are a target type.
		if ( isDescendent(EgressAgent.class, topoTypes) )
			d_domain.agentOverlapDetector.getLocator().find(finder, true);
	}
	
	private void makeConnections(Set<PotentialConn> potentialConns)
	{
		// Each object is updated once even if it appears in several pairs; for example, pairs
		// (A,B) and (A,C) give A, B and C.
		Set<IEgressObj> connObjs = new LinkedIdentityHashSet(potentialConns.size() *2);
		for ( PotentialConn conn : potentialConns )
			{ connObjs.add(conn.obj1); connObjs.add(conn.obj2); }
		for ( IEgressObj obj : connObjs )
		{
			// update connection (occupying of rooms)
			boolean changed = false;
			if ( obj instanceof EgressDoor ) { ((EgressDoor) obj).updateTopo(); changed = true; }
			else if ( obj instanceof EgressStair ) { ((EgressStair) obj).updateTopo(); changed = true; }
			else if ( obj instanceof EgressAgent ) { ((EgressAgent) obj).updateTopo(); changed = true; }
			
			// make top connections
			if ( changed )
			{
				// After updateTopo, each connection the object reports links back to it, which
				// makes the link two-way.
				for ( IEgressObj conn: obj.getConnections() )
				{
					if ( conn != null ) conn.connectTo(obj);
				}
			}
		}
	}
	
	private static final class PotentialConn implements Serializable
	{
		static final long serialVersionUID = 1;
		public final IEgressObj obj1, obj2;
		public PotentialConn(IEgressObj obj1, IEgressObj obj2)
			{ this.obj1 = obj1; this.obj2 = obj2; }
		
		/**
		 * The hash is a sum and equals accepts both orders, so (A,B) and (B,A) collapse into one
		 * entry in the set.
		 */
		public int hashCode() { return obj1.hashCode() + obj2.hashCode(); }
		public boolean equals(Object o)
		{
			if ( o == this ) return true;
			if ( !(o instanceof PotentialConn) ) return false;
			PotentialConn c2 = (PotentialConn) o;
			return (obj1 == c2.obj1 && obj2 == c2.obj2) || (obj1 == c2.obj2 && obj2 == c2.obj1);
		}
	}
}
