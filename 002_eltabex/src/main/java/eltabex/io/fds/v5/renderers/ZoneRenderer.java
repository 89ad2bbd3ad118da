/*
 * Writes each inner Zone as a ZONE record carrying its ID, bounds and a LEAK_AREA list indexed by
 * zone number. The collection-level render numbers inner zones 1, 2, … in encounter order, and the
 * outer zone is always 0. It keeps earlier numbers across calls and then hands each object to the
 * per-object render. That render uses the numbers to place each leak's area. A leak set is cleared
 * per collection pass, so each leak is written once, on the first zone that lists it.
 */
package eltabex.io.fds.v5.renderers;

import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.util.Lists;

public class ZoneRenderer extends AFDS5Renderer {
    /**
     * Keyed by identity, so two equal but distinct Zone objects get separate numbers.
     */
    private Map<Zone, Integer> d_zoneIxes = new IdentityHashMap<Zone, Integer>();
    private Set<Leak> d_renderedLeaks = new HashSet<Leak>();

    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(Zone.class);
    }

    /**
     * Returns null for an inner zone that has not yet been numbered by the collection-level
     * render.
     */
    public Integer indexOf(Zone zone) {
        if (zone.isOuter())
            return 0;
        return d_zoneIxes.get(zone);
    }

    @Override
    public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
        d_renderedLeaks.clear();
        for (IPyroObject obj : objs) {
            if (!(obj instanceof Zone))
                continue;
            Zone zone = (Zone) obj;
            if (zone.isOuter())
                continue;
            if (!d_zoneIxes.containsKey(zone))
                d_zoneIxes.put(zone, d_zoneIxes.size() + 1);
        }
        return super.render(props, objs);
    }

    @Override
    protected boolean render(IFDSRecordRenderer props, IPyroObject obj) {
        if (obj instanceof Zone && !((Zone) obj).isOuter()) {
            Zone zone = (Zone) obj;
            FDSRenderRecord rec = FDS5Const.newRenderRecord("ZONE");
            rec.setValue("ID", zone.getName());
            UnitAABox box = GeomUtil.getUnitBounds(zone);
            renderXB(rec, "XB", box.getMin(), box.getMax());
            // One slot per numbered zone plus slot 0 for the outer zone; with two inner zones the
            // list has 3 entries, all null until a leak fills one.
            List<UnitDouble> leakAreas = Lists.filled(d_zoneIxes.size() + 1, null);
            for (Leak leak : zone.getLeaks()) {
                // A leak between zones 1 and 2 is written only on whichever zone is rendered
                // first; the other zone's slot stays null.
                if (!d_renderedLeaks.add(leak))
                    continue;
                // The leak's other end is chosen by identity; if this zone is zone1, the area goes
                // to zone2's slot.
                Zone otherZone = (leak.zone1 == zone) ? leak.zone2 : leak.zone1;
                Integer otherix = indexOf(otherZone);
                // Leaks to zones with no number are dropped.
                if (otherix == null)
                    continue;
                leakAreas.set(otherix, leak.area);
            }
            rec.setValue("LEAK_AREA", leakAreas, false);
            props.render(rec, obj);
            return true;
        }
        // Outer zones and non-Zone objects produce no record.
        return false;
    }
}
