package eltabex.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.util.LWIdentityHashSet;

import melvotra.geometry.AABox;
import melvotra.util.IObjectFilter;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theTimer;

/**
 * To handle FDS design rules we need to know which FDSitems are near each other.
 */
public class GeomProximity
{
    /*-----------------------------------------------------------------
     * members
     *-----------------------------------------------------------------*/
    //flag: is locator enabled?
    private boolean d_enabled = true;

    //this must be set before other methods can be called!
    private final PyroMod d_domain;

    //data structure to track proximity between FDSObjs
    private final Map<IGeomSrc, LWIdentityHashSet<IGeomSrc>> d_proximityMap;

    //all new or edited geometry will be here: this data will be
    // used to generate updates
    private Set<IGeomSrc> d_dirty;
    
    
    /*-----------------------------------------------------------------
     * ctors
     *-----------------------------------------------------------------*/
    public GeomProximity(PyroMod domain) {
        d_domain = domain;
        d_proximityMap = new IdentityHashMap<IGeomSrc, LWIdentityHashSet<IGeomSrc>>();        
        d_dirty = newDirtySet();
    }
    private static Set<IGeomSrc> newDirtySet() { return new LinkedIdentityHashSet(); }


    /*-----------------------------------------------------------------
     * methods which control proximity state
     *-----------------------------------------------------------------*/
    public void setEnabled(boolean enabled) {
        if (enabled == d_enabled) return;
        
        d_enabled = enabled;
        // Disabling clears all links. Re-enabling does not rebuild them; objects are linked again
        // only after they are added or updated.
        if (!d_enabled) {
            d_proximityMap.clear();
            d_dirty = newDirtySet();
        }
    }

    
    /*-----------------------------------------------------------------
     * methods which mutate proximity state
     *-----------------------------------------------------------------*/
    public void add(IGeomSrc geom) {
        if (!d_enabled) return;
        d_dirty.add(geom);
    }
    
    public void remove(IGeomSrc geom) {
        if (!d_enabled) return;
        
        //drop proximity data
        disconnect(geom);

        //make sure it isn't in the dirty list
        d_dirty.remove(geom);
    }
    
    /**
     * Old links are dropped immediately, but new ones are computed only at the next update().
     */
    public void update(IGeomSrc geom) {
        if (!d_enabled) return;
        
        //drop proximity data
        disconnect(geom);
        
        //mark it as being dirty (prox needs to be recalculated)
        d_dirty.add(geom);
    }
    
    /**
     * Removes geom from each neighbour's set and deletes any neighbour entry that becomes empty.
     * The map therefore only holds objects with at least one link. Both sides are notified so
     * obstructions can refresh.
     */
    private void disconnect(IGeomSrc geom) {
        //if geom isn't in the prox set, there's no work to do!
        LWIdentityHashSet<IGeomSrc> coll1 = d_proximityMap.get(geom);
        if (coll1 == null) return;

        //loop over nearobjs and disassociate geom
        for (IGeomSrc nearObj : coll1) {
            LWIdentityHashSet coll2 = d_proximityMap.get(nearObj);
            
            // This relies on the symmetry invariant; a one-sided link would fail here.
            assert (coll2 != null);
            
            coll2.remove(geom);
            if (coll2.isEmpty()) d_proximityMap.remove(nearObj);
            
            fireUpdate(nearObj);
        }

        //remove geom from the nearobj set
        d_proximityMap.remove(geom);
        
        fireUpdate(geom);
    }

    
    /*-----------------------------------------------------------------
     * proximity calculation
     *-----------------------------------------------------------------*/
    private void fireUpdate(IGeomSrc geom) {
        // Only obstructions receive the event; holes get no notification.
        if (geom instanceof IObstruction) {
            //just change something
            //TODO: this is a good candidate for a special event call
            geom.changedEvt(PyroMod.EVT_APPEARANCE);
        }
    }
    
    /**
     * The locator is flushed first so searches see current bounds. Domain updates are paused
     * because each link fires an event.
     */
    public void update() {
        if (d_dirty.isEmpty()) return;
        
        //domain must update locator
        d_domain.getGeomLocator().updateDirty();
        
        //start a timer
        theTimer timer = new theTimer();
        
        //access the domain: we potentially make many changes
        d_domain.pauseUpdates();
        
        for (IGeomSrc geom : d_dirty) {
            //for now we're only going to process FDSObjects
            if (!(geom instanceof FDSObject)) continue;
            FDSObject obj = (FDSObject)geom;
            
            Collection<? extends IGeomSrc> nearObjs = null;
            // The hole test comes first, so an object that is both an IHole and an IObstruction is
            // treated as a hole.
            if (obj instanceof IHole) {
                //hole: update its targets
                nearObjs = findHoleTargets(obj);
            }
            else if (obj instanceof IObstruction) {
                //obstruction/wall: update its nearby holes
                nearObjs = findNearHoles(obj);
            }

            // Hole-hole and obstruction-obstruction pairs are never linked.
            if ( nearObjs != null && ! nearObjs.isEmpty() )
            {
                //we can't be sure all the nearobjs are in the search set:
                // it's possible that something further down in the set
                // was moved so their proximity data wasn't cleaned up
                LWIdentityHashSet coll = getNearObjsForAdd(obj);
                coll.addAll(nearObjs);
                    
                //reciprocate the connections
                for (IGeomSrc nearObj : nearObjs) {
                    LWIdentityHashSet coll2 = getNearObjsForAdd(nearObj);
                    coll2.add(obj);
                    
                    fireUpdate(nearObj);
                }
                    
                fireUpdate(obj);
            }
        }
        
        //we can now clear the dirty set
        d_dirty = newDirtySet();

        System.out.println("updated geom prox "+timer.curr());
        
        //allow updates to proceed
        d_domain.resumeUpdates();
    }
    
    
    /*-----------------------------------------------------------------
     * proximity test for hole/surface
     *-----------------------------------------------------------------*/
    private static final IObjectFilter<FDSObject> s_holeTargetFilter = 
        new IObjectFilter<FDSObject>() { public boolean shouldFilter(FDSObject o) {
            // A filter returns true to exclude. Here only obstructions are kept as hole targets.
            return ! (o instanceof IObstruction);
        }};
    private Collection<? extends IGeomSrc> findHoleTargets(IGeomSrc obj) 
    {
        return findNearObjs(obj, s_holeTargetFilter);
    }
    

    /*-----------------------------------------------------------------
     * proximity test for obstruction/hole
     *-----------------------------------------------------------------*/
    private static final IObjectFilter<FDSObject> s_holeFilter = 
        new IObjectFilter<FDSObject>() { public boolean shouldFilter(FDSObject o) {
            // Only holes are kept.
            return ! (o instanceof IHole);
        }};
    private Collection<? extends IGeomSrc> findNearHoles(IGeomSrc obj) 
    {
        return findNearObjs(obj, s_holeFilter);
    }
    
    
    /*-----------------------------------------------------------------
     * proximity search utility
     *-----------------------------------------------------------------*/
    private List<FDSObject> findNearObjs(IGeomSrc obj, IObjectFilter<FDSObject> filter) {
        // Candidates are objects whose boxes the locator tests against obj's bounding box.
        // Invisible objects are included.
        AABox bounds = GeomUtil.getBounds(obj);
        GeomLocator.AABoxFinder<FDSObject> finder = new GeomLocator.AABoxFinder<FDSObject>(bounds.toAABoxf(), FDSObject.class, filter);
        if (d_domain.getGeomLocator().find(finder, true)) {
            return finder.getResult();
        }
        // The empty result is returned when the search keeps nothing, including when every hit was
        // filtered out.
        return Collections.emptyList();
    }

    
    /*-----------------------------------------------------------------
     * nearobj set interaction
     *-----------------------------------------------------------------*/
    private LWIdentityHashSet getNearObjsForAdd(IGeomSrc obj) {
        // Creates the entry lazily; the caller must add to it, or an empty entry would break the
        // at-least-one-link rule.
        LWIdentityHashSet coll = d_proximityMap.get(obj);
        if (coll == null) {
            coll = new LWIdentityHashSet<IGeomSrc>();
            d_proximityMap.put(obj, coll);
        }
        return coll;
    }
    
    
    public Collection<? extends IGeomSrc> getNearObjs(IGeomSrc obj) {
        LWIdentityHashSet coll = d_proximityMap.get(obj);
        if (coll == null) return Collections.emptyList();
        
        // This returns the map's own set, not a copy. Changing it from outside breaks the symmetry
        // that disconnect() relies on.
        return coll;
    }
    
}
