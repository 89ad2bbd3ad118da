package merlin.geom;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.EgressAgent;
import merlin.data.MerlinData;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.RTree;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

/**
 * Detects and reports agents that overlap based on the used agent size. Added and updated agents are
 * only marked dirty; they are re-indexed when updateDirty is called or at the start of an overlap query.
 */
public class AgentOverlapDetector
{
	private final GeomLocator d_locator;
	private final Map<EgressAgent, SearchGeom> d_lookupMap;
	private final Set<EgressAgent> d_dirtyAgents;
	
	public AgentOverlapDetector(MerlinData data)
	{
		d_locator = new GeomLocator(data);
		d_lookupMap = new IdentityHashMap<EgressAgent, SearchGeom>();
		d_dirtyAgents = new LinkedIdentityHashSet<EgressAgent>();
	}
	
	public GeomLocator getLocator() { return d_locator; }
	
	public void add(EgressAgent agent)
	{
		// Only marks the agent dirty; its location and size are read when it is re-indexed.
		d_dirtyAgents.add(agent);
	}
	
	public void update(EgressAgent agent)
	{
		d_dirtyAgents.add(agent);
	}
	
	public void remove(EgressAgent agent)
	{
		SearchGeom prevobj = d_lookupMap.remove(agent);
		if(prevobj != null)
			d_locator.removeSearchGeom(prevobj);
		
		// Also drops any pending dirty mark, so a later updateDirty cannot re-index a removed
		// agent.
		d_dirtyAgents.remove(agent);
	}
	
	public void updateDirty()
	{
		for(EgressAgent agent:d_dirtyAgents)
			updateDirtyObj(agent);
		
		// Every dirty agent was just re-indexed, so the whole set is cleared.
		d_dirtyAgents.clear();
	}
	
	private void updateDirty(EgressAgent... except)
	{
		Iterator<EgressAgent> iter = d_dirtyAgents.iterator();
		while(iter.hasNext())
		{
			EgressAgent agent = iter.next();
			// Excepted agents stay dirty and keep their old index entry until a later update.
			if(theUtil.contains(agent, except))
				continue;
			
			updateDirtyObj(agent);
			// Removes through the iterator so that excepted agents stay in the dirty set.
			iter.remove();
		}
	}
	
	private void updateDirtyObj(EgressAgent agent)
	{
		SearchGeom prevobj = d_lookupMap.get(agent);
		// Drops the old sphere first so an agent never has two entries in the locator.
		if(prevobj != null)
			d_locator.removeSearchGeom(prevobj);
		
		SphereSearch nobj = createSearch(agent);
		d_lookupMap.put(agent, nobj);
		d_locator.addSearchGeom(nobj);
	}
	
	private static SphereSearch createSearch(EgressAgent agent)
	{
		// Radius is half the shoulder width, e.g. a width of 0.5 gives a radius of 0.25.
		return new SphereSearch(agent, agent.getLocation(), 
				agent.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5);
	}
	
	/**
	 * Returns all agents that agent overlaps. The agent may be an element within this class, or
	 * outside of it.  If it an element in this class, it is naturally not reported as overlapping itself!
	 * 
	 */
	public Collection<EgressAgent> detectOverlap(EgressAgent agent)
	{
		// Passes the agent as an exception so it is never reported as overlapping itself.
		return detectOverlap(agent.getLocation(), agent.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5, agent);
	}
	
	public Collection<EgressAgent> detectOverlap(Point3d p, double radius)
	{
		return detectOverlap(p, radius, new EgressAgent[0]);
	}
	
	/**
	 * Returns all agents that the specified sphere overlaps. Dirty agents other than the excepted ones
	 * are brought up to date at the start of the call, though obviously nothing can waranty that the elements
	 * won't move during the call's execution.
	 * @param except Elements in this list are not updated, not returned as overlapping, and are not checked against further.
	 */
	public Collection<EgressAgent> detectOverlap(Point3d p, double radius, final EgressAgent... except)
	{
		updateDirty(except);
		
		final IdentityHashSet toIgnoreSet = new IdentityHashSet(Arrays.asList(except));
		final SphereSearch search = new SphereSearch(null, p, radius);
		final AABox oabb = search.getBounds();
		
		final Set/*<EgressAgent>*/ overlapping = new LinkedIdentityHashSet();//result set holds objects that overlap
		
		GeomLocator.GeomFinder finder = new GeomLocator.GeomFinder(
			//contained/left/right style classifier for discarding entire bounding hierarchy parts
			new RTree.IRTreeTest()
			{
				@Override
				public int testContainment(AABox bounds)
				{
					return oabb.contains(bounds);
				}
			},
			////////////////////////////////////////////////////////////////
			
			//visitor which adds elements which cross the sphere to the 'overlapping' structure
			new GeomLocator.GeomSearchResult()
			{
				@Override
				public boolean boundsWereHit(SearchGeom geom)
				{
					assert geom instanceof SphereSearch;
					SphereSearch other = (SphereSearch)geom;
					
					// Skips stale entries of excepted agents; returning true keeps the search
					// going.
					if(toIgnoreSet.contains(other.getSource()))
						return true;
					
					// Spheres overlap within a 1e-06 tolerance.
					if(Inter3D.sphereSphereIsect(search.getLoc(), search.getRadius(), other.getLoc(), other.getRadius(), 1e-06))
						overlapping.add((EgressAgent)geom.getSource());
					
					return true;
				}
				
				@Override
				public boolean wasGeomFound()
				{
					return !overlapping.isEmpty();
				}
			}
			//////////////////////////////////////////
		);
		
		d_locator.find(finder, true);
		
		// An empty result is the shared immutable empty list, so callers must not modify it.
		return overlapping.isEmpty() ? Collections.EMPTY_LIST : overlapping;
	}
}
