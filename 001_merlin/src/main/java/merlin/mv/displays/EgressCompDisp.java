/*
 * Renders one egress component's display geometry, picking line width and colour per geometry
 * piece from its egress type. Colour comes either from fixed per-type colours or, for rooms and
 * stairs, from the occupant density mapped through IntensityColorMap, depending on the colour
 * mode. The geometry base class calls getGeom and getMeta, and getMeta always replaces alpha with
 * the shared walkable-area alpha.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.Collection;

import merlin.MerlinApp;
import merlin.data.EgressMeta;
import merlin.data.IEgressComp;
import merlin.data.IEgressOccupiable;
import merlin.data.MerlinData;
import merlin.data.OccArea;
import merlin.data.geom.GeomMeta;
import merlin.data.geom.IGeom;
import merlin.mv.MerlinColors;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import melvotra.util.Meta;

/**
 * A display for a single egress component.
 *
 */
public class EgressCompDisp extends GeomDisplay {

    /**
     * In mixed mode, rooms and stairs use density colour when their normalised density is non-zero
     * and the set colour otherwise.
     */
    public static final int COLORBY_OCC_DENSITY = 0,
            COLORBY_SET_COLOR = 1,
            COLORBY_MIXED = 2; //some by occupant density where possible, then set color elsewhere
    private final IEgressComp d_comp;
    private int d_colorByType;

    public EgressCompDisp(IEgressComp comp) {
        this(comp, COLORBY_SET_COLOR);
    }

    public EgressCompDisp(IEgressComp comp, int colorBy) {
        super();
        d_comp = comp;
        d_colorByType = colorBy;
        nativeConstructed(resolveNativeClass());
    }

    protected Collection<? extends IGeom> getGeom(MerlinData data) {
        return d_comp.getDisplayGeom(data.geomMeta);
    }

    protected Meta getMeta(MerlinData data, IGeom g) {
        Meta meta = g.getMeta();
        int egressType = meta.get(EgressMeta.TYPE);
        double lineWidth = getLineWidth(meta, egressType);
        // getColorComponents fills only the RGB slots of the four-element array, leaving slot 3
        // free for the alpha set on the next line.
        float[] color = getColor(data, meta, egressType).getColorComponents(new float[4]);
        color[3] = data.walkableAreaAlpha;
        return data.geomMeta.get(d_comp.isVisible(), new Color(color[0], color[1], color[2], color[3]), lineWidth, 1);
    }

    public Object getSelectionObj() {
        return d_comp;
    }

    public void setColorByType(int colorby) {
        d_colorByType = colorby;
    }

    /**
     * Boundaries are drawn at 2, exit doors at 5, thin doors at 3, and every other type at 1.
     */
    private static double getLineWidth(Meta meta, int egressType) {
        if (egressType == EgressMeta.TYPE_BOUNDARY) {
            return 2.0;
        } else if (egressType == EgressMeta.TYPE_EXIT_DOOR) {
            return 5.0;
        } else if (egressType == EgressMeta.TYPE_THIN_DOOR) {
            return 3.0;
        } else {
            return 1.0;
        }
    }

    /**
     * Density colouring applies only to rooms and stairs in a density or mixed mode, and every
     * other case returns the per-type colour. In that path the component is cast to
     * IEgressOccupiable.
     */
    public Color getColor(MerlinData data, Meta meta, int egressType) {
        if ((egressType != EgressMeta.TYPE_ROOM && egressType != EgressMeta.TYPE_STAIR)
                || (d_colorByType != COLORBY_OCC_DENSITY && d_colorByType != COLORBY_MIXED)) {
            return getCompColor(meta, egressType);
        }
        //get the actual occupancy density

        OccArea occ = ((IEgressOccupiable) d_comp).getOccupancy().getOccDensity(data.occAreas);
        double occDensity = 0.0;
        if (!data.occAreas.isDefault(occ)) {
            Unit density = SIUS.getInstance().getOccDensity();
            double d = occ.getArea().getValue(density);
            double minDens = data.occAreas.getMinDensity().getValue(density);
            // Density is normalised and inverted. With min 0.5, max 2.5 and an area value of 1.0,
            // the result is 1 - 0.5/2 = 0.75, so a value at the minimum gives 1 and one at the
            // maximum gives 0. A default occupancy keeps 0.
            occDensity = 1.0 - ((d - minDens) / (data.occAreas.getMaxDensity().getValue(density) - minDens));
        }
        if (d_colorByType == COLORBY_OCC_DENSITY) {
            return IntensityColorMap.color(occDensity, 1.0f);
        } else {
            //if occDensity is zero, just use set color
            if (occDensity == 0.0) {
                // A value at the maximum density also normalises to 0 and so falls back to the set
                // colour here.
                return getCompColor(meta, egressType);
            } else {
                return IntensityColorMap.color(occDensity, 1.0f);
            }
        }
    }

    /**
     * Stairs and rooms prefer a colour stored in the geometry meta and fall back to the stair or
     * floor default. Unknown types are white.
     */
    private static Color getCompColor(Meta meta, int egressType) {
        Color c = null;
        if (egressType == EgressMeta.TYPE_BOUNDARY) {
            return MerlinApp.getApp().getColorManager().getColor(MerlinColors.BOUNDARY_COLOR);
        } else if (egressType == EgressMeta.TYPE_EXIT_DOOR) {
            return NavMeshDispMgr.GOAL_COLOR;
        } else if (egressType == EgressMeta.TYPE_THICK_DOOR || egressType == EgressMeta.TYPE_THIN_DOOR) {
            return NavMeshDispMgr.DOORWAY_COLOR;
        } else if (egressType == EgressMeta.TYPE_STAIR) {
            c = meta.get(GeomMeta.COLOR);
            if (c == null) {
                c = NavMeshDispMgr.STAIR_COLOR;
            }
            return c;
        } else if (egressType == EgressMeta.TYPE_ROOM) {
            c = meta.get(GeomMeta.COLOR);
            if (c == null) {
                c = NavMeshDispMgr.FLOOR_COLOR;
            }
            return c;
        } else {
            return Color.WHITE;
        }
    }
}
