/*
 * Builds Vent objects from VENT records; the geometry comes from one of three sources. An explicit
 * XB box gives one flat rectangle. A PBX, PBY or PBZ plane value gives a rectangle across the full
 * extent of all grids. An MB mesh face gives one hidden vent per grid, placed on that face of the
 * grid. Every vent then passes through addVent, which adds texture origin, fire spread, colour,
 * device/control input, outline, evacuation and OPEN-surface properties. The grid extents used by
 * the plane forms are computed once and cached in the instance fields.
 */
package eltabex.io.fds.v5.parsers;

import static eltabex.Intl.__;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.ExSpec;
import eltabex.domain.Grid;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FireSpread;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.AddGridBoundaryVentsTask;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v5.common.GeomUtil;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AARectangle;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.LinkedIdentityHashMap;

public class VentParser extends AFDSObjParser {

    private final PinConnParser d_pinConns;
    /**
     * Cached minimum and maximum corners of all grids, set the first time a PB-style vent needs
     * them; they stay null while there are no grids.
     */
    private Point3d d_gridMin;
    private Point3d d_gridMax;
    /**
     * Used to map each MASS_FRACTION index to a species definition.
     */
    private final ExSpecParser d_specParser;

    public VentParser(FDS5ParsingInfo parsingInfo,
                                  PinConnParser pinConns,
                                  ExSpecParser specParser) {
        super(parsingInfo);

        d_pinConns = pinConns;
        d_specParser = specParser;
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("VENT");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // The surface is resolved before the geometry so that every geometry branch, including the
        // per-grid MB branch, shares it.
        final String surfName = (String)rec.get("SURF_ID", false);
        final Surface surf = getSurfaceSafe(rec, surfName, Vent.getSurfaceFilter());

        // The branches below give XB priority over PBX, PBX over PBY, and PBY over PBZ; if a
        // record has several, only the first one found is used.
        if (rec.contains("XB") ||
            rec.contains("PBX") || rec.contains("PBY") || rec.contains("PBZ")) {
            final String name = generateName(rec, __("Vent"));
            Vent vent;
            if (rec.contains("XB")) {
                final UnitPoint3D[] xb = parseXB(rec, "VENT", "XB", true);
                // A vent must be flat. A box with extent on all three axes is rejected, so at
                // least one axis has to be degenerate.
                if (countDimensions(xb[0], xb[1]) > 2)
                    throw new FDSRecordFormatException(rec,
                            __("Vents must be specified as two-dimensional objects."));
                vent = new Vent(name, surf,
                        AARectangle.construct(xb[0].getPoint3dValue(Geometry.LU),
                                              xb[1].getPoint3dValue(Geometry.LU)));
                // IOR overrides the vent normal only for XB vents; the plane forms never read it.
                if (rec.contains("IOR"))
                    vent.setNormal(GeomUtil.toWorldVec(rec.getInteger("IOR", false)));
            } else if (rec.contains("PBX")) {
                // The extents are filled lazily here. If no grids exist they stay null, and the
                // create*PlaneVent call returns null, so the vent is silently skipped.
                calcDomainExtents();
                double xPlane = rec.getUnitDouble("PBX", false).getValue(Geometry.LU);
                vent = createXPlaneVent(name, surf, xPlane, d_gridMin, d_gridMax);
            } else if (rec.contains("PBY")) {
                calcDomainExtents();
                double yPlane = rec.getUnitDouble("PBY", false).getValue(Geometry.LU);
                vent = createYPlaneVent(name, surf, yPlane, d_gridMin, d_gridMax);
            } else {
                calcDomainExtents();
                double zPlane = rec.getUnitDouble("PBZ", false).getValue(Geometry.LU);
                vent = createZPlaneVent(name, surf, zPlane, d_gridMin, d_gridMax);
            }

            // A null vent comes only from the plane forms with missing grid extents; such a record
            // is still reported as handled.
            if (vent != null) {
                addVent(rec, vent);

                addObject(vent);
            }
        } else {
            // A record with none of XB, PBX, PBY, PBZ or MB has no usable geometry.
            if (!rec.contains("MB"))
                throw new FDSRecordFormatException(rec,
                        __("Vents must have geometry specified."));

            final String mb = (String)rec.get("MB", false);
            final int meshFace = getMeshFace(rec, "MB");

            // The MB path does not call addObject; its vents are registered through the
            // grid-boundary task inside addVentsForGridFace.
            addVentsForGridFace(rec, surf, mb, meshFace);
        }

        return true;
    }

    private void addVent(FDSParseRecord rec, Vent vent) throws FDSRecordFormatException {
        // The bounding box of the vent geometry is shared by the texture-origin default and the
        // fire-spread range check below.
        final AABox ventBounds =
                vent.getGeom().getBoundingBox(new AABox());

        TexOrigin texOrigin =
                parseTexLoc(rec, ventBounds.getMin(), "VENT", "TEXTURE_ORIGIN");
        vent.setTextureOrigin(texOrigin);

        FireSpread fs = parseFireSpread(rec, vent.getSurface(), ventBounds);
        vent.setFireSpread(fs);

        Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
        applyColor(vent, color);

        // Records DEVC_ID/CTRL_ID so the pin-connection parser can later attach the controlling
        // input to this vent.
        markSingleInputForRetrieval(rec, vent, d_pinConns, "DEVC_ID", "CTRL_ID");

        boolean outline = rec.getBoolean("OUTLINE", true);
        vent.setOptions(Vent.OPTION_OUTLINE, outline);

        vent.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));

        // OPEN properties are kept only when the surface is literally named "OPEN"; on any other
        // surface they are parsed, then dropped with a warning.
        Vent.OpenProps openProps = parseOpenProps(rec);
        if (openProps != null)
            if (vent.getSurface().getName().equals("OPEN"))
                vent.setOpenProps(openProps);
            else
                addWarning(rec,
                        __("OPEN vent properties specified for a non-OPEN vent."),
                        __("Ignoring OPEN vent properties"));

        flagObjectAdded(vent);
    }

    /**
     * Returns null when none of the four OPEN-vent fields is present, so vents without them get no
     * OpenProps at all.
     */
    private Vent.OpenProps parseOpenProps(FDSParseRecord rec) throws FDSRecordFormatException {
        if (! rec.contains("TMP_EXTERIOR") &&
            ! rec.contains("MASS_FRACTION") &&
            ! rec.contains("PRESSURE_RAMP") &&
            ! rec.contains("DYNAMIC_PRESSURE"))
            return null;

        final UnitDouble temp = rec.getUnitDouble("TMP_EXTERIOR", true);

        // MASS_FRACTION(m+1) in the input refers to the species at zero-based index m; warnings
        // print the one-based number. For example, the third entry (m=2) looks up getSpec(2) and
        // is reported as MASS_FRACTION(3).
        final List<UnitDouble> massFracs =
                rec.getList("MASS_FRACTION", true);
        // Keyed by species object identity, not by equals.
        final Map<ExSpec, UnitDouble> massFracsMap =
                new IdentityHashMap<ExSpec, UnitDouble>();
        for (int m=0; m < massFracs.size(); m++) {
            UnitDouble mf = massFracs.get(m);
            // Null and zero fractions are skipped, so they leave no entry in the map.
            if (mf == null || mf.getValueNoUnit() == 0)
                continue;

            ExSpec spec = d_specParser.getSpec(m);
            if (spec == null)
                addWarning(rec,
                        String.format(__("Could not find SPEC %d"), m + 1),
                        String.format(__("Ignoring MASS_FRACTION(%d)"), m + 1));
            else
                massFracsMap.put(spec, mf);
        }

        // This only warns; the ramp is still parsed and paired with whatever DYNAMIC_PRESSURE
        // yields below.
        if (rec.contains("PRESSURE_RAMP") && ! rec.contains("DYNAMIC_PRESSURE"))
            addWarning(rec,
                    __("PRESSURE_RAMP specified without DYNAMIC_PRESSURE"),
                    "");

        final UnitDouble pressure = rec.getUnitDouble("DYNAMIC_PRESSURE", true);
        final TimeFunction timeFunc = parseTimeFunction(rec, (String)null, "PRESSURE_RAMP", false);

        final TimeBasedValue<UnitDouble> pressureVal =
                new TimeBasedValue<UnitDouble>(pressure, timeFunc);

        return new Vent.OpenProps(temp, pressureVal, massFracsMap);
    }

    private FireSpread parseFireSpread(FDSParseRecord rec, Surface surf, AABox bb) throws FDSRecordFormatException {
        final UnitDouble spreadRate = rec.getUnitDouble("SPREAD_RATE");
        // A missing, zero or negative SPREAD_RATE means no fire spread, with no warning.
        if (spreadRate == null || spreadRate.getValueNoUnit() <= 0.0)
            return null;

        if (! Vent.isValidFireSpreadSurf(surf)) {
            addWarning(rec,
                    String.format(__("%s is not a valid surface for spreading a fire on a vent."), surf.getName()),
                    __("Ignoring fire spread on vent."));
            return null;
        }
        // The spread origin is taken from XYZ and must be present for the spread to be kept.
        final UnitPoint3D origin = parseLoc(rec, __("Vent"), "XYZ", false, false);
        if (origin == null) {
            addWarning(rec,
                    __("Vent with a fire spread rate did not specify a spread origin."),
                    __("Ignoring fire spread on vent."));
            return null;
        }

        final UnitPoint3D min = new UnitPoint3D(bb.getMin(), Geometry.LU);
        final UnitPoint3D max = new UnitPoint3D(bb.getMax(), Geometry.LU);
        // The origin must lie within the vent's bounding box on every axis, bounds included. For a
        // vent spanning x 0 to 2, an origin at x=2 passes, while x=2.1 fails because max.x
        // compared to 2.1 is negative.
        if (min.xu().compareTo(origin.xu()) > 0 || max.xu().compareTo(origin.xu()) < 0 ||
            min.yu().compareTo(origin.yu()) > 0 || max.yu().compareTo(origin.yu()) < 0 ||
            min.zu().compareTo(origin.zu()) > 0 || max.zu().compareTo(origin.zu()) < 0) {
            addWarning(rec,
                    __("The fire spread origin must lie on the vent."),
                    __("Ignoring fire spread on vent."));
            return null;
        }

        return new FireSpread(origin, spreadRate);
    }

    private void addVentsForGridFace(FDSParseRecord rec, Surface surf, String faceName, int faceix)
            throws FDSRecordFormatException {
        String name;
        Vent vent;
        // Keyed by grid identity and keeps insertion order, so the task receives the grids in the
        // grid manager's iteration order.
        final Map<Grid, Collection<Vent>> gridVentMap = new LinkedIdentityHashMap<Grid, Collection<Vent>>();

        for (Grid grid : getContainer().getGridManager()) {
            final AABox gridBounds = grid.getGeom().getBoundingBox(new AABox());
            final Point3d min = gridBounds.getMin();
            final Point3d max = gridBounds.getMax();

            // Each per-grid vent is named from the MB face string and the grid name, so vents on
            // different grids get distinct names.
            name = String.format(__("Vent %1$s for %2$s"), faceName, grid.getName());
            // Each grid gets a vent on its own face. For example, FACE_MAX_X puts a plane at that
            // grid's max.x, spanning only that grid's y and z range, not the whole domain.
            switch (faceix) {
            case Grid.FACE_MIN_X:
                vent = createXPlaneVent(name, surf, min.x, min, max);
                break;
            case Grid.FACE_MAX_X:
                vent = createXPlaneVent(name, surf, max.x, min, max);
                break;
            case Grid.FACE_MIN_Y:
                vent = createYPlaneVent(name, surf, min.y, min, max);
                break;
            case Grid.FACE_MAX_Y:
                vent = createYPlaneVent(name, surf, max.y, min, max);
                break;
            case Grid.FACE_MIN_Z:
                vent = createZPlaneVent(name, surf, min.z, min, max);
                break;
            case Grid.FACE_MAX_Z:
                vent = createZPlaneVent(name, surf, max.z, min, max);
                break;
            default:
                assert false;
                vent = null;
            }
            // Per-grid boundary vents are created hidden, before addVent runs; addVent can still
            // hide the vent through an invisible colour but does not make it visible again.
            vent.setVisible(false);
            gridVentMap.put(grid, Arrays.asList(vent));

            addVent(rec, vent);
        }

        (new AddGridBoundaryVentsTask(getContainer(), gridVentMap)).run();
    }

    /**
     * Builds a rectangle lying in the plane x = planeVal and spanning the y and z ranges of
     * min/max. It returns null when either corner is null, which happens for PB vents when no grid
     * extents exist.
     */
    private static Vent createXPlaneVent(String name, Surface surf, double planeVal, Point3d min, Point3d max) {
        return (min == null || max == null) ? null :
            new Vent(name, surf,
                      new AARectangle((byte) 0, planeVal,
                                      min.y, min.z, max.y, max.z));
    }

    /**
     * Same as the X form, but the plane is y = planeVal and the rectangle spans the x and z
     * ranges.
     */
    private static Vent createYPlaneVent(String name, Surface surf, double planeVal, Point3d min, Point3d max) {
        return (min == null || max == null) ? null :
            new Vent(name, surf,
                      new AARectangle((byte) 1, planeVal,
                                      min.x, min.z, max.x, max.z));
    }

    /**
     * Same as the X form, but the plane is z = planeVal and the rectangle spans the x and y
     * ranges.
     */
    private static Vent createZPlaneVent(String name, Surface surf, double planeVal, Point3d min, Point3d max) {
        return (min == null || max == null) ? null :
            new Vent(name, surf,
                      new AARectangle((byte) 2, planeVal,
                                      min.x, min.y, max.x, max.y));
    }

    private void applyColor(Vent vent, Color color) {
        // Compared by reference, so only the exact INVISIBLE_COLOR constant hides the vent; it
        // then gets a single null colour entry instead of a colour.
        if (color == INVISIBLE_COLOR) {
            vent.setVisible(false);
            vent.setColors(new Color[]{null});
        } else {
            vent.setColors(color);
        }
    }

    private void calcDomainExtents() {
        // Computed at most once: after the first successful call, later PB vents reuse the cached
        // corners. With no grids nothing is set, so a later call tries again.
        if (d_gridMin != null || d_gridMax != null || getContainer().getGridManager().size() == 0)
            return;

        AABox bb = eltabex.util.GeomUtil.getBounds(getContainer().getGridManager().toCollection());
        d_gridMin = bb.getMin();
        d_gridMax = bb.getMax();
    }
}
