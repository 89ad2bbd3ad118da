/*
 * Spatial index of SearchGeom used to find geometry near a query. Geometry with finite bounds goes
 * into an R-tree, and geometry with null or infinite bounds goes into a plain set that every
 * search walks in full. A second set of custom geometry is searched after both. A search pairs an
 * R-tree test with a result object: each candidate that passes the visibility check, or every
 * candidate when invisible items are included, is reported through boundsWereHit, and wasGeomFound
 * decides the outcome.
 */
package merlin.geom;

import java.util.Collection;
import java.util.Set;

import merlin.data.MerlinData;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxRTreeTest;
import melvotra.geometry.ARTree;
import melvotra.geometry.RTree;
import melvotra.util.LinkedIdentityHashSet;

public class GeomLocator
{
    private final MerlinData d_data;
    private final Set<SearchGeom> d_customGeom;
    private final GeomSet d_geom;

    public GeomLocator(MerlinData data)
    {
        d_data = data;
        d_customGeom = new LinkedIdentityHashSet();
        d_geom = new GeomSet();
    }

    /**
     * Pausing and resuming act only on the R-tree, because the infinite set has no such state.
     */
    public void pauseCondensing()
    {
        d_geom.finite.pauseCondensing();
    }

    public void resumeCondensing()
    {
        d_geom.finite.resumeCondensing();
    }

    public void addGeometry(SearchGeomCollector geom)
    {
        addSearchGeom(geom.getGeom());
    }

    public boolean removeGeometry(SearchGeomCollector geom)
    {
        // Condensing stays off for the whole batch of removals and resumes once they are done.
        pauseCondensing();
        boolean ok = removeSearchGeom(geom.getGeom());
        resumeCondensing();
        return ok;
    }

    public void addSearchGeom(Collection<? extends SearchGeom> geomList)
    {
        for (SearchGeom geom : geomList)
            addSearchGeom(geom);
    }

    public void addSearchGeom(SearchGeom geom)
    {
        final AABox bounds = geom.getBounds();
        if (bounds != null && !bounds.isInfinite())
            d_geom.finite.insert(bounds, geom);
        else
            d_geom.infinite.add(geom);
    }

    public boolean removeSearchGeom(Collection<? extends SearchGeom> geom)
    {
        boolean foundAll = true;
        for (SearchGeom sg : geom)
            foundAll &= removeSearchGeom(sg);
        return foundAll;
    }

    public boolean removeSearchGeom(SearchGeom geom)
    {
        // addSearchGeom puts each item into exactly one of the two containers, so the R-tree is
        // searched only when the set had no match.
        if (!d_geom.infinite.remove(geom))
            return d_geom.finite.remove(geom);
        return true;
    }

    public boolean find(GeomFinder finder, boolean includeInvisible)
    {
        // Both searches run before the results are combined, so the custom set is searched even
        // when the main set already found something.
        boolean foundGeom = find(finder, d_geom, includeInvisible);
        boolean foundCustom = find(finder.result, d_customGeom, includeInvisible);
        return foundGeom || foundCustom;
    }

    private boolean find(final GeomFinder finder, GeomSet geom, boolean includeInvisible)
    {
        find(finder, geom.finite, includeInvisible);
        find(finder.result, geom.infinite, includeInvisible);
        return finder.result.wasGeomFound();
    }

    private boolean find(final GeomFinder finder, RTree<SearchGeom> g, final boolean includeInvisible)
    {
        // finder.tester prunes the tree, and items that lie inside or only intersect go through
        // the same check.
        g.find(finder.tester, new ARTree.IRTreeTestResult<SearchGeom>()
        {
            @Override
            public boolean markInside(SearchGeom item)
            {
                return found(item);
            }

            @Override
            public boolean markIntersecting(SearchGeom item)
            {
                return found(item);
            }

            private boolean found(SearchGeom geom)
            {
                if (includeInvisible || isVisible(geom))
                    return finder.result.boundsWereHit(geom);
                // Items hidden by the visibility check are passed over and report true without
                // touching the result.
                return true;
            }
        });
        return finder.result.wasGeomFound();
    }

    private boolean find(GeomSearchResult result, Set<SearchGeom> geom, boolean includeInvisible)
    {
        // No spatial test applies here, so each visible item in the set is offered to the result.
        for (SearchGeom sg : geom)
        {
            if (includeInvisible || isVisible(sg))
                result.boundsWereHit(sg);
        }
        return result.wasGeomFound();
    }

    private boolean isVisible(SearchGeom geom)
    {
        return d_data.isVisible(geom.getSource());
    }

    public static class GeomFinder
    {
        public RTree.IRTreeTest tester;
        public GeomSearchResult result;

        public GeomFinder(RTree.IRTreeTest tester, GeomSearchResult result)
        {
            this.tester = tester;
            this.result = result;
        }
    }

    public interface GeomSearchResult
    {
        public boolean boundsWereHit(SearchGeom g);

        public boolean wasGeomFound();
    }

    public static class AABoxFinder<T> extends GeomFinder
    {
        private final Set<T> d_foundObjs = new LinkedIdentityHashSet();
        public AABoxFinder(AABox box, final Class<T> type)
        {
            // The result object reads this instance's d_foundObjs, so it can't be built inside the
            // super call; null is passed there and replaced right after.
            super(new AABoxRTreeTest(box), null);
            result = new GeomSearchResult()
            {
                @Override
                public boolean boundsWereHit(SearchGeom geom)
                {
                    // Only hits whose source is an instance of type are kept, collected by
                    // identity so that repeats collapse, and every hit returns true.
                    if (type.isInstance(geom.getSource()))
                        d_foundObjs.add(type.cast(geom.getSource()));
                    return true;
                }

                @Override
                public boolean wasGeomFound()
                {
                    return !d_foundObjs.isEmpty();
                }
            };
        }

        public Set<T> getResult()
        {
            return d_foundObjs;
        }
    }

    private static class GeomSet
    {
        public final RTree<SearchGeom> finite = new RTree(2, 16);
        public final Set<SearchGeom> infinite = new LinkedIdentityHashSet();
    }
}
