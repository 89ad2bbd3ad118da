package merlin.data.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Collection classes.
 */
public class GeomCollector {
    private final Collection<IGeom> d_geom = new ArrayList<IGeom>();

    /**
     * The overloads limit what can be collected to these types.
     */
    public void add(Point geom) {
        d_geom.add(geom);
    }
    public void add(PolyLine3d geom) {
        d_geom.add(geom);
    }
    public void add(ConvexPoly geom) {
        d_geom.add(geom);
    }
    public void add(Mesh geom) {
        d_geom.add(geom);
    }
    public void add(PlanarGeom geom) {
        d_geom.add(geom);
    }

    /**
     * @return Ref to all the collector elements.
     * @warns Returns ref to geom instead of copy.
     */
    public Collection<IGeom> getGeom() {
        // An unmodifiable live view: later adds show through, and the elements are not copied.
        return Collections.unmodifiableCollection(d_geom);
    }
}
