/*
 * Turns one Vent into one VENT record holding its surface, bounding box, orientation, colour,
 * texture, outline, evacuation, fire-spread and open-boundary values. The ExSpecRenderer gives the
 * species order, so each mass fraction lands in a matching slot. The FDSNameMap is used when a
 * pressure ramp is named. Vents whose surface is named OPEN or MIRROR pass their record straight
 * to the record renderer. All other vents register the record with PinConnectionRenderer for a
 * CTRL_ID/DEVC_ID input, and their connections are rendered there. Ramps gathered while the vent
 * is built are rendered last.
 */
package eltabex.io.fds.v5.renderers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.Ramp;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FireSpread;
import eltabex.domain.geom.Vent;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.common.GeomUtil;

import melvotra.geometry.AABox;
import melvotra.units.UnitDouble;

public class VentRenderer extends AFDS5Renderer {
    private final ExSpecRenderer d_specRend;
    private final FDSNameMap d_nameMap;
    private final PinConnectionRenderer d_pinConns;

    public VentRenderer(
            PinConnectionRenderer pinConns,
            FDSNameMap nameMap,
            ExSpecRenderer specRend) {
        d_pinConns = pinConns;
        d_nameMap = nameMap;
        d_specRend = specRend;
    }

    /**
     * Vent is the only type added, so this renderer is offered nothing else.
     */
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(Vent.class);
    }

    public boolean render(
            IFDSRecordRenderer props,
            IPyroObject o) {
        // The cast assumes the caller passes only Vent objects; any other type throws
        // ClassCastException here.
        Vent obj = (Vent) o;
        FDSRenderRecord rec = FDS5Const.newRenderRecord("VENT");
        rec.setComment(obj.getName());
        rec.setValue("SURF_ID",obj.getSurface().getName());

        // The bounds are computed into a fresh AABox, so no earlier vent's box can be reused by
        // mistake.
        AABox bounds = obj.getGeom().getBoundingBox(new AABox());
        renderAABox(rec, "XB", bounds);
        int normal = GeomUtil.toFDSVec(obj.getNormal());
        // IOR is written only when toFDSVec gives a nonzero code; a zero result leaves the key out
        // of the record.
        if (normal != 0)
            rec.setValue("IOR", normal, true);

        // Only the first entry of the vent's colour array feeds RGB/COLOR/TRANSPARENCY.
        renderColor(rec, obj.isVisible(), obj.getColors()[0],
                "RGB", "COLOR", "TRANSPARENCY");
        renderTextureOrigin(rec, "TEXTURE_ORIGIN", obj, obj.getTextureOrigin());
        rec.setValue("OUTLINE",obj.getOptions(Vent.OPTION_OUTLINE), false);
        renderEvac(rec, "EVACUATION", "MESH_ID", obj.getEvac());
        FireSpread fs = obj.getFireSpread();
        // XYZ and SPREAD_RATE appear together, and only when the vent has a FireSpread.
        if (fs != null) {
            renderLoc(rec, "XYZ", fs.d_source, true);
            rec.setValue("SPREAD_RATE", fs.d_spreadRate);
        }

        Map<String, Ramp> ramps = new HashMap<String, Ramp>();
        renderOpenProps(rec, obj, ramps);
        Surface surf = obj.getSurface();
        // Matching is by exact surface name, so a surface called "open" takes the else branch.
        if (surf.getName().equals("OPEN") || surf.getName().equals("MIRROR")) {
            props.render(rec, o);
        } else {
            d_pinConns.markForInputRetrieval(obj.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
            d_pinConns.renderConnections(props, obj);
        }
        RampRenderer.render(props, ramps);
        return true;
    }

    private void renderOpenProps(FDSRenderRecord rec, Vent vent, Map<String, Ramp> ramps) {
        // A vent without open-boundary properties gets none of the keys below.
        if (vent.getOpenProps() == null)
            return;
        Vent.OpenProps openProps = vent.getOpenProps();
        rec.setValue("TMP_EXTERIOR", openProps.temp, false);
        rec.setValue("DYNAMIC_PRESSURE", openProps.pressure.val, false);
        // A pressure ramp is written only for a dynamic pressure strictly above zero; zero or a
        // negative value writes DYNAMIC_PRESSURE but no PRESSURE_RAMP.
        if (openProps.pressure.val.getValueNoUnit() > 0.0) {
            renderTimeFunc(
                    rec, d_nameMap, ramps, vent.getName(),
                    openProps.pressure.func, "PRESSURE_RAMP", null);
        }

        // Pre-filling with nulls lets set() place each fraction at its species index. For example,
        // with 3 rendered species and one nonzero entry at index 1, the list is [null, v, null].
        List<UnitDouble> massFracs = new ArrayList<UnitDouble>(
                d_specRend.getNumRendered());
        for (int m = 0; m < d_specRend.getNumRendered(); ++m) {
            massFracs.add(null);
        }
        for (Map.Entry<ExSpec, UnitDouble> entry : openProps.species.entrySet()) {
            // Zero fractions are skipped, so their slots stay null like species the vent never
            // mentions.
            if (entry.getValue().getValueNoUnit() != 0.0) {
                // The index must lie below getNumRendered(), or set() throws
                // IndexOutOfBoundsException.
                int ix = d_specRend.getRenderIndex(entry.getKey());
                massFracs.set(ix, entry.getValue());
            }
        }
        rec.setValue("MASS_FRACTION", massFracs, false);
    }
}
