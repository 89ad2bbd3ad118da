package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxf;
import melvotra.geometry.ARTree;
import melvotra.geometry.RTreef;
import melvotra.util.AcceptAllFilter;
import melvotra.util.IObjectFilter;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theTimer;

/**
 * Spatial index over the bounding boxes of IGeomSrc objects. Changes are only queued in a dirty
 * set and are applied lazily, so the tree is current only after updateDirty() or find().
 */
public class GeomLocator
{
    /*-----------------------------------------------------------------
     * members
     *-----------------------------------------------------------------*/
    //flag: is locator enabled?
    private boolean d_enabled = true;

    //the set of geom objects whose pos/size has changed and who should be 
    // updated at the next update()
    private Set<IGeomSrc> d_dirtyGeom = newDirtySet();
    private static Set<IGeomSrc> newDirtySet() { return new LinkedIdentityHashSet(); }
    
    //the underlying R-tree used for stabbing queries
    private final RTreef<IGeomSrc> d_locator = new RTreef<IGeomSrc>(2, 16);


    /*-----------------------------------------------------------------
     * ctors
     *-----------------------------------------------------------------*/
    public GeomLocator() { /* nothing */ }

    
    /*-----------------------------------------------------------------
     * methods which control locator state
     *-----------------------------------------------------------------*/
    public void setEnabled(boolean enabled) {
        // Re-enabling does not repopulate the tree. Objects added while disabled stay unindexed
        // until they are added or updated again.
        if (enabled == d_enabled) return;
        
        d_enabled = enabled;
        if (!d_enabled) {
            // Disabling drops both the pending changes and every indexed entry.
            d_dirtyGeom = newDirtySet();
            d_locator.clear();
        }
    }

    
    /*-----------------------------------------------------------------
     * methods which mutate locator state
     *-----------------------------------------------------------------*/
    public void add(IGeomSrc geom) {
        if (!d_enabled) return;
        d_dirtyGeom.add(geom);
    }
    
    public void remove(IGeomSrc geom) {
        if (!d_enabled) return;
        
        // The object is also taken out of the dirty set; otherwise the next updateDirty() would
        // insert it again after its removal.
        d_locator.remove(geom);
        d_dirtyGeom.remove(geom);
    }
    
    public void update(IGeomSrc geom) {
        if (!d_enabled) return;
        d_dirtyGeom.add(geom);
    }
    
    /**
     * This is not gated on d_enabled. While disabled the dirty set stays empty, because add() and
     * update() return early.
     */
    public void updateDirty() {
        if (d_dirtyGeom.isEmpty()) return;
        
        theTimer timer = new theTimer();
        
        for (IGeomSrc geom : d_dirtyGeom) {
            // Remove-then-insert replaces any stale box, so an object marked dirty several times
            // still gets one entry with its current bounds.
            removeGeometry(geom);
            addGeometry(geom);
        }
        d_dirtyGeom = newDirtySet();
        
        System.out.println("updated geom search "+timer.curr());
    }
    
    /*-----------------------------------------------------------------
     * private methods which update locator state based on domain events
     *-----------------------------------------------------------------*/
    private void addGeometry(IGeomSrc geom) {
        AABox bounds = GeomUtil.getBounds(geom);
        d_locator.insert(bounds.toAABoxf(), geom);
    }
    private void addGeometry(Collection<? extends IGeomSrc> searchGeom) {
        for (IGeomSrc geom : searchGeom) {
            addGeometry(geom);
        }
    }
    
    private boolean removeGeometry(IGeomSrc geom) {
        d_locator.remove(geom);
        return true;
    }
    private boolean removeGeometry(Collection<? extends IGeomSrc> searchGeom) {
        boolean result = true;
        for (IGeomSrc geom : searchGeom) {
            result &= removeGeometry(geom);
        }
        return result;
    }
    
    
    
    /*-----------------------------------------------------------------
     * searching:
     *  you create a GeomFinder object which describes the search space
     *  and a way to store results.  its result will be true if any
     *  geometry was found that satisfied the criteria specified in the 
     *  object.
     *  
     *  once you have your GeomFinder object, you then call find()
     *  and retrieve your result.
     *-----------------------------------------------------------------*/
    public interface GeomSearchResult {
        //called for each bbox of hit geometry; returns if search should continue
        boolean boundsWereHit(IGeomSrc sg);
        //did the search find anything?
        boolean wasGeomFound();
    }


    /**
     * The tester decides which tree boxes are visited, and the result collects the objects that
     * are hit.
     */
    public static class GeomFinder {
        public RTreef.ITest tester;
        public GeomSearchResult result;
        
        public GeomFinder(RTreef.ITest tester, GeomSearchResult result) {
            this.tester = tester;
            this.result = result;
        }
    }
    
    
    private static final AcceptAllFilter ACCEPT_ALL_FILTER = new AcceptAllFilter(); 
    public static class AABoxFinder<T> extends GeomFinder {
        final List<T> d_foundObjs = new ArrayList<T>();        
        
        public AABoxFinder(final AABoxf box, final Class<T> type) { 
            this(box, type, (IObjectFilter<T>)ACCEPT_ALL_FILTER);
        }
        
        public AABoxFinder(final AABoxf box, 
                           final Class<T> type, 
                           final IObjectFilter<T> filter) {
            // The tester and result need the constructor arguments and d_foundObjs, which cannot
            // be referenced in the super() call. They are assigned right after it instead.
            super(null, null);
            
            tester = new RTreef.ITest() {
                public int testContainment(AABoxf bb) { return box.contains(bb); }            
            };
            result = new GeomSearchResult() {
                public boolean boundsWereHit(IGeomSrc sg) {
                    if (   type.isInstance(sg)
                        && !((IObjectFilter<IGeomSrc>)filter).shouldFilter(sg))
                    {
                        d_foundObjs.add((T)sg);
                    }
                    // This always returns true, so every box is visited; objects that fail the
                    // type or filter check are skipped without stopping the search.
                    return true; 
                }
                public boolean wasGeomFound() { return !d_foundObjs.isEmpty(); }
            };
        }
        
        public List<T> getResult() { return d_foundObjs; }
    }

    /**
     * Pending changes are flushed first, so hits reflect current bounds. Inside and intersecting
     * boxes are treated alike.
     */
    public boolean find(GeomFinder finder, final boolean includeInvisible) {
        updateDirty();
        d_locator.find(finder.tester,
                       new ARTree.IRTreeTestResult<IGeomSrc>() {
            public boolean markInside(IGeomSrc obj) { return found(obj); }
            public boolean markIntersecting(IGeomSrc obj) { return found(obj); }
            private boolean found(IGeomSrc obj) {
                // Returning true skips an invisible object but continues the search.
                if (!includeInvisible && !obj.isVisible()) return true;
                return finder.result.boundsWereHit(obj);
            }
        });
        // This reports what the result kept, not what the tree hit. A search whose hits were all
        // filtered out returns false.
        return finder.result.wasGeomFound();
    }
    
}
