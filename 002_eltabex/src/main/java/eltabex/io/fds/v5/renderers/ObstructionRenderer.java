/*
 * Writes an obstruction as an FDS 5 OBST record. The record holds its bounding box as XB,
 * evacuation settings, first color, option flags, optional bulk density, surface assignment and
 * texture origin, and the shared PinConnectionRenderer links its input pin and renders its
 * connections. Two inherited renderBlock overloads feed the public one. One splits rasterized
 * per-face properties into parallel color and surface arrays, and the other takes colors and
 * surfaces from the obstruction itself. Surfaces are written as one SURF_ID, a three-entry
 * SURF_IDS or a six-entry SURF_ID6. For the last two, six per-polygon surfaces are first reordered
 * into slots by each polygon's outward normal code.
 */
package eltabex.io.fds.v5.renderers;

import java.awt.Color;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.units.UnitDouble;

public class ObstructionRenderer extends AFDSObjRenderer<IObstruction> {

    /**
     * Supplied by the caller and used after the record is filled: it registers the input pin
     * against the record, then renders the obstruction's pin connections.
     */
    private final PinConnectionRenderer d_pinConns;

    public ObstructionRenderer(
            final FDSRasterization raster,
            final PinConnectionRenderer pinConns) {

        super(raster);
        d_pinConns = pinConns;
    }

    @Override
    public void getPyroTypes(final Set<Class<? extends IPyroObject>> types) {
        types.add(IObstruction.class);
    }

    @Override
    protected boolean renderBlock(
            final IFDSRecordRenderer props,
            final AABoxGeom geom,
            final IObstruction propSrc,
            final FaceProps[] faceProps) {

        // Both arrays keep faceProps' indexing, so face i's color and surface stay at position i
        // for the surface reordering that follows.
        final Color[] colors = new Color[faceProps.length];
        final Surface[] surfs = new Surface[faceProps.length];

        for (int i = 0; i < faceProps.length; i += 1) {
            colors[i] = faceProps[i].color;
            surfs[i] = faceProps[i].surface;
        }

        return renderBlock(props, geom, propSrc, colors, surfs);
    }

    @Override
    protected boolean renderBlock(
            final IFDSRecordRenderer props,
            final IObstruction obj) {

        // Uses the obstruction's own geometry, colors and surfaces instead of per-face rasterized
        // properties.
        return renderBlock(props, obj.getGeom(), obj, obj.getColors(),
                obj.getSurfaces());
    }

    public boolean renderBlock(
            final IFDSRecordRenderer props,
            final IGeom geom,
            final IObstruction propSource,
            final Color[] colors,
            final Surface[] surfs) {

        final FDSRenderRecord rec = FDS5Const.newRenderRecord("OBST");

        rec.setComment(propSource.getName());

        // Only the axis-aligned bounding box of the geometry is written, so any geometry is
        // reduced to its box here.
        renderAABox(rec, "XB", geom.getBoundingBox(new AABox()));

        renderEvac(rec, "EVACUATION", "MESH_ID", propSource.getEvac());

        // Only colors[0] is written, so colors needs at least one entry even when faces differ.
        renderColor(rec, propSource.isVisible(), colors[0], "RGB", "COLOR",
                "TRANSPARENCY");

        rec.setValue("PERMIT_HOLE", propSource.getOptions(IObstruction.OPTION_PERMIT_HOLE), false);
        // OPTION_SMOOTH is inverted: when it is set, SAWTOOTH is written false.
        rec.setValue("SAWTOOTH", !propSource.getOptions(IObstruction.OPTION_SMOOTH), false);
        rec.setValue("THICKEN", propSource.getOptions(IObstruction.OPTION_THICKEN), false);
        rec.setValue("ALLOW_VENT", propSource.getOptions(IObstruction.OPTION_ALLOW_VENT), false);
        rec.setValue("BNDF_OBST", propSource.getOptions(IObstruction.OPTION_BNDF_OBST), false);
        rec.setValue("OUTLINE", propSource.getOptions(IObstruction.OPTION_OUTLINE), false);
        rec.setValue("REMOVABLE", propSource.getOptions(IObstruction.OPTION_REMOVABLE), false);

        final UnitDouble dens = propSource.getBulkDensity();

        // When no bulk density is set, the BULK_DENSITY key is left out entirely.
        if (dens != null) {
            rec.setValue("BULK_DENSITY", dens, false);
        }

        fillMaterialRecords(geom, surfs, rec);

        renderTextureOrigin(rec, "TEXTURE_ORIGIN", propSource,
                propSource.getTextureOrigin());

        // The pin is registered with CTRL_ID and DEVC_ID as candidate keys before the connections
        // are rendered through the caller's record renderer.
        d_pinConns.markForInputRetrieval(propSource.getInputPin(), rec,
                "CTRL_ID", "DEVC_ID");

        d_pinConns.renderConnections(props, propSource);

        return true;
    }

    /**
     * Expects one surface, or six in the same order as the geometry's exploded polygons. Six
     * identical surfaces give a single SURF_ID, the same as one surface does.
     */
    protected static void fillMaterialRecords(
            final IGeom geom,
            Surface[] surfs,
            final FDSRenderRecord rec) {

        // Fill up the material sections
        if (surfs.length == 1 || GeomUtil.isUniform(surfs)) {
            rec.setValue("SURF_ID", surfs[0].getName());
        } else {
            assert surfs.length == 6;

            // swizzleSurfs returns a new array, so only the local reference changes and the
            // caller's array is not modified.
            surfs = swizzleSurfs(geom, surfs);

            // Checked again because reordering can change the set. Two polygons with the same
            // normal code overwrite one slot, and empty slots are filled with surfs[0], so the
            // result may now be uniform.
            if (GeomUtil.isUniform(surfs)) {
                // basic check for uniform
                rec.setValue("SURF_ID", surfs[0].getName());
            } else if (surfs[0] == surfs[1] && surfs[0] == surfs[2]
                    && surfs[0] == surfs[3]) {

                // uniform sides, distinct ends
                final FDSArray<String> mats = new FDSArray<>(
                        surfs[5].getName(),
                        surfs[0].getName(),
                        surfs[4].getName());

                // Slots 0 to 3 hold codes ±1 and ±2 and are equal here, so SURF_IDS lists slot 5
                // (code +3), then the shared side surface, then slot 4 (code -3).
                rec.setValue("SURF_IDS", mats);

            } else {
                final FDSArray<String> mats = new FDSArray<>(
                        surfs[0].getName(),
                        surfs[1].getName(),
                        surfs[2].getName(),
                        surfs[3].getName(),
                        surfs[4].getName(),
                        surfs[5].getName());

                // Written in slot order: codes -1, +1, -2, +2, -3, +3.
                rec.setValue("SURF_ID6", mats);
            }
        }
    }

    /**
     * Places surface i into the slot for polygon i's outward normal code. For example, a polygon
     * with code -3 sends its surface to slot 4. Code 0 places nothing, and a later polygon with a
     * repeated code overwrites the earlier one.
     */
    private static Surface[] swizzleSurfs(
            final IGeom geom,
            final Surface[] surfs) {

        final Surface[] resultSurfs = new Surface[surfs.length];

        // Relies on normals[i] describing the same face as surfs[i], so polygon order and surface
        // order must match.
        final int[] normals = getFDSFaceNormals(geom);
        assert normals.length == resultSurfs.length;

        for (int i = 0; i < resultSurfs.length; i += 1) {
            final int normal = normals[i];

            if (normal != 0) {
                resultSurfs[getFDSIndex(normal)] = surfs[i];
            }
        }

        // faces left unset take the first surface
        for (int i = 0; i < resultSurfs.length; i += 1) {
            if (resultSurfs[i] == null) {
                resultSurfs[i] = surfs[0];
            }
        }

        return resultSurfs;
    }

    /**
     * Code -n maps to slot 2n-2 and +n to slot 2n-1, giving the ordering used by SURF_ID6.
     */
    private static int getFDSIndex(final int fdsNormal) {
        switch (fdsNormal) {
        case 1:
            return 1;
        case -1:
            return 0;
        case 2:
            return 3;
        case -2:
            return 2;
        case 3:
            return 5;
        case -3:
            return 4;
        default:
            return -1;
        }
    }

    /**
     * Each polygon's normal is flipped to point away from the box center and then converted to an
     * integer code. A polygon with a zero-length normal gets code 0.
     */
    private static int[] getFDSFaceNormals(final IGeom geom) {
        final AABox bounds = geom.getBoundingBox(new AABox());
        final Point3d center = bounds.getCenter();

        final List<IPolygon> polys = melvotra.geometry.objs.GeomUtil.explodeToType(
                geom,
                IPolygon.class);

        assert polys.size() == 6;

        final Vector3d[] normals = new Vector3d[polys.size()];

        for (int i = 0; i < polys.size(); i += 1) {
            Vector3d norm = polys.get(i).getNormal();
            if (norm.lengthSquared() > 0.0) {
                final Plane3d plane = new Plane3d(norm, polys.get(i)
                    .getPoint(0));
                // reorient the normal to point from center to outside the box.
                // i.e., center should be on the negative side of the plane
                // because the normal points *toward* the positive side but we
                // want it to point *away* from the *center which we hope is
                // inside the box...
                if (plane.dot(center) > 0.0) {
                    // need to reverse.
                    norm = Util3D.negate(norm);
                }
                normals[i] = norm;
            } else {
                // A zero-length normal has no direction, so it is marked null and becomes code 0
                // below.
                normals[i] = null;
            }
        }

        final int[] fdsNormals = new int[normals.length];

        for (int i = 0; i < normals.length; i += 1) {
            if (normals[i] == null) {
                fdsNormals[i] = 0;
            } else {
                // toFDSVec turns the outward vector into the signed code that getFDSIndex maps to
                // a surface slot.
                fdsNormals[i] = eltabex.io.fds.v5.common.GeomUtil.toFDSVec(normals[i]);
            }
        }

        return fdsNormals;
    }
}
