/*
 * Collects ZONE records into an ordered list and collects their pairwise LEAK_AREA values in a
 * map. Nothing is added to the model until done(), once every record has been seen. Index 0 of the
 * list is always the model's outer zone, so the n-th ZONE record gets index n. Leak areas may
 * therefore refer to zones that are declared later. In done(), all leak indices are validated
 * first, then unnamed zones are numbered and zones added, and only then are Leak objects built
 * between the stored zone pairs.
 */
package eltabex.io.fds.v5.parsers;

import static eltabex.Intl.__;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.OuterZone;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Pair;

public class ZoneParser extends AFDS5Parser {

    /**
     * Maps an unordered zone-index pair to the first record that gave that pair an area, together
     * with the area itself.
     */
    private final Map<LeakKey, Pair<FDSParseRecord, UnitDouble>> d_leaks =
            new HashMap<LeakKey, Pair<FDSParseRecord, UnitDouble>>();
    private final List<Zone> d_zoneList = new ArrayList<Zone>();

    private static final String BASE_NAME = __("ZONE");

    /**
     * An unordered pair of zone indices: (1,2) and (2,1) are equal. The hash is the sum so that it
     * stays consistent with this symmetric equals.
     */
    private static class LeakKey {
        private final int ix1;
        private final int ix2;

        public LeakKey(int ix1, int ix2) {
            this.ix1 = ix1;
            this.ix2 = ix2;
        }

        @Override
        public int hashCode() {
            return ix1 + ix2;
        }

        @Override
        public boolean equals(Object obj) {
            if (! (obj instanceof LeakKey))
                return false;
            LeakKey lk = (LeakKey)obj;

            return ((ix1 == lk.ix1) && (ix2 == lk.ix2)) ||
                   ((ix1 == lk.ix2) && (ix2 == lk.ix1));
        }
    }

    /**
     * Get the ZONE with the given index from the created records.
     * Returns <code>null</code> for an invalid index.
     */
    public Zone get(int index) {
        // Index 0 returns the outer zone; indices of ZONE records not yet processed return null.
        if (index < 0 || index >= d_zoneList.size())
            return null;

        return d_zoneList.get(index);
    }

    public ZoneParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);

        // Seeding index 0 with the outer zone makes LEAK_AREA(0) mean a leak to the outside and
        // keeps record indices one-based.
        OuterZone outerZone = getContainer().getZoneMgr().getOuter();
        d_zoneList.add(outerZone);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("ZONE");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        final String baseName = rec.getString("ID");

        final UnitAABox box;
        // Without XB, the box comes from one AABox passed to the bounding-box call of every grid
        // in every source container.
        if (! rec.contains("XB")) {
            AABox bb = new AABox();
            for (PyroMod container : getParsingInfo().getSourceContainers())
                for (Grid grid : container.getGridManager())
                    grid.getGeom().getBoundingBox(bb);
            box = new UnitAABox(bb, Geometry.LU);
        } else {
            UnitPoint3D[] xb = parseXB(rec, "ZONE", "XB", true);
            box = new UnitAABox(xb[0], xb[1]);
        }

        // The ID may be absent; such zones get a generated name in done().
        Zone zone = new Zone(baseName, box);

        List<UnitDouble> leaks = rec.getList("LEAK_AREA", false);
        if (leaks != null)
            for (int m=0; m < leaks.size(); m++) {
                UnitDouble leakArea = leaks.get(m);
                if (leakArea == null || leakArea.getValueNoUnit() == 0)
                    continue;

                // m equal to the list size would be a leak from the zone to itself. Indices beyond
                // it are kept here and checked in done() against the final zone count.
                if (m == d_zoneList.size()) {
                    addWarning(rec,
                            __("Leak area specified with own ZONE."),
                            __("Ignoring leak area."));
                    continue;
                }

                if (leakArea.getValueNoUnit() < 0) {
                    addWarning(rec,
                            __("Negative leak area specified for ZONE record."),
                            __("Made leak area positive."));
                    leakArea = leakArea.abs();
                }

                // Because the key is unordered, the second zone of a pair hits the first zone's
                // entry. For example, zone 2 giving LEAK_AREA(1) after zone 1 gave LEAK_AREA(2)
                // finds the existing entry: the first area is kept, and a differing second area
                // only warns.
                final LeakKey leakKey = new LeakKey(d_zoneList.size(), m);
                final Pair<FDSParseRecord, UnitDouble> existingLeakArea = d_leaks.get(leakKey);
                if (existingLeakArea != null) {
                    if (! existingLeakArea.v2.equals(leakArea))
                        addWarning(rec,
                                String.format(__("Leak area between ZONES %d and %d already specified with a different area."),
                                              m, d_zoneList.size()),
                                __("Ignoring second leak area definition."));
                } else {
                    d_leaks.put(leakKey, new Pair<FDSParseRecord, UnitDouble>(rec, leakArea));
                }
            }

        d_zoneList.add(zone);
        return true;
    }

    /**
     * Throws for an index outside the final list, e.g. a leak to zone 5 when only zones 0 to 3
     * exist.
     */
    private void checkZoneIx(FDSParseRecord rec, int ix) throws FDSRecordFormatException {
        if (ix < 0 || ix >= d_zoneList.size())
            throw new FDSRecordFormatException(rec,
                    String.format(__("Leak area specified for an invalid ZONE index: %d."), ix));
    }

    @Override
    protected void done() throws FDSRecordFormatException {
        // All leak pairs are validated before any zone is added, so a bad index aborts without
        // partially populating the model.
        for (Map.Entry<LeakKey, Pair<FDSParseRecord, UnitDouble>> entry : d_leaks.entrySet()) {
            final LeakKey lk = entry.getKey();
            final Pair<FDSParseRecord, UnitDouble> pair = entry.getValue();
            checkZoneIx(pair.v1, lk.ix1);
            checkZoneIx(pair.v1, lk.ix2);
        }

        final int maxzoneix = d_zoneList.size() - 1;
        // The digit count of the highest index sets the zero padding. For example, with 12 ZONE
        // records maxzoneix is 12, giving 2 digits, so unnamed zone 3 becomes BASE_NAME + "03".
        final int numspaces = Integer.toString(maxzoneix).length();

        ZoneMgr mgr = getContainer().getZoneMgr();
        // Starts at 1 because index 0 is the outer zone, which already belongs to the zone
        // manager.
        for (int m=1; m < d_zoneList.size(); m++) {
            Zone zone = d_zoneList.get(m);

            if (zone.getName() == null) {
                final String ixformat =
                        String.format("%0" + numspaces + "d", m);
                zone.taskSetName(BASE_NAME + ixformat).run();
            }
            // The name is made unique before the zone is added to the manager.
            mgr.taskMakeUnique(zone).run();
            mgr.taskAdd(zone).run();

            flagObjectAdded(zone);
        }

        // Leaks are created only after their zones are in the manager. HashMap iteration order,
        // not record order, decides the order in which leaks are added.
        for (Map.Entry<LeakKey, Pair<FDSParseRecord, UnitDouble>> entry : d_leaks.entrySet()) {
            final LeakKey lk = entry.getKey();
            final Pair<FDSParseRecord, UnitDouble> pair = entry.getValue();
            final Zone zone1 = d_zoneList.get(lk.ix1);
            final Zone zone2 = d_zoneList.get(lk.ix2);

            Leak leak = new Leak(zone1, zone2, pair.v2);
            getContainer().getZoneLeakMgr().taskAdd(leak).run();
            flagObjectAdded(leak);
        }
    }
}
