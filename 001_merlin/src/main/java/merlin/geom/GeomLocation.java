/*
 * Keeps a GeomLocator in step with a set of snappable objects and rebuilds their search geometry
 * lazily. add and update only mark an object dirty, and getLocator flushes every dirty object
 * first by regenerating its collector and registering it again, so queries made through getLocator
 * see current geometry. An identity map ties each object to its collector so that its old geometry
 * can be withdrawn.
 */
package merlin.geom;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import merlin.data.MerlinData;

import melvotra.util.LinkedIdentityHashSet;

public class GeomLocation
{
    private final GeomLocator d_locator;
    private final Map<ISnappable, SearchGeomCollector> d_searchMap;
    private final Set<ISnappable> d_dirtyGeom;

    public GeomLocation(MerlinData data)
    {
        d_locator = new GeomLocator(data);
        d_searchMap = new IdentityHashMap();
        d_dirtyGeom = new LinkedIdentityHashSet();
    }

    public void add(ISnappable snappable)
    {
        d_dirtyGeom.add(snappable);
    }

    public void remove(ISnappable snappable)
    {
        SearchGeomCollector sg = d_searchMap.remove(snappable);
        if (sg != null)
        {
            d_locator.removeGeometry(sg);
        }
        d_dirtyGeom.remove(snappable);
    }

    public void update(ISnappable snappable)
    {
        d_dirtyGeom.add(snappable);
    }

    public GeomLocator getLocator()
    {
        updateDirty();
        return d_locator;
    }

    public void updateDirty()
    {
        // Taking a snapshot and clearing first means objects marked dirty during the rebuild stay
        // queued for the next flush.
        ArrayList<ISnappable> dirtyGeom = new ArrayList(d_dirtyGeom);
        d_dirtyGeom.clear();
        for (ISnappable snappable : dirtyGeom)
        {
            SearchGeomCollector geom = d_searchMap.get(snappable);
            if (geom == null)
            {
                geom = new SearchGeomCollector();
                d_searchMap.put(snappable, geom);
            }
            else
            {
                // The old entries leave the locator before clear empties the collector they are
                // looked up from.
                d_locator.removeGeometry(geom);
                geom.clear();
            }
            snappable.getSearchGeom(geom, 10L);
            d_locator.addGeometry(geom);
        }
    }
}
