/*
 * A measuring device pinned to a point on a solid: it stores an attached location, reports it as a
 * free point on demand, and draws itself as a single yellowish point at that spot. Static helpers
 * decide which measurements such a device accepts, using a quantity type and an output-type bit
 * mask that are both 1.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.IGeomSrc;
import eltabex.domain.devices.AttachedPointGeom;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.geom.PrimProps;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;

public class SolidPointMeasurer extends AMeasuringDevc implements IAttachedPointDevice
{
	static final long serialVersionUID = 1L;

    public SolidPointMeasurer( String name, Measurement measurment, AttachedPointLoc loc)
    {
        super( name, measurment);
        d_loc = loc;
    }

    @Override
    public boolean equals( Object obj)
    {
        if ( obj instanceof SolidPointMeasurer && super.equals( obj) && d_loc.equals( ((SolidPointMeasurer) obj).d_loc)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public FreePointLoc getLocation()
    {
        // Converted on every call, so the result follows the current attached location.
        return d_loc.toFreePoint();
    }

    @Override
    public AttachedPointLoc getAttachedLocation()
    {
        return d_loc;
    }

    @Override
    public void setLocation( AttachedPointLoc loc)
    {
        // The field is set before changedEvt runs, so anything it triggers reads the new location.
        d_loc = loc;
        changedEvt();
    }

    public static int getQuantityType()
    {
        return quantityType;
    }
    
    public static int getOutputType()
    {
        return outputType;
    }
    
    public static Set<Measurement> getValidMeasurements( Measurements measurements)
    {
        return measurements.getQuantities( getQuantityType(), getOutputType());
    }

    public static boolean isMeasurementValid( Measurement msr)
    {
        // Every bit of the output type must be present in the measurement's output types: 3 & 1
        // gives 1 and passes, 2 & 1 gives 0 and fails; the quantity type must match exactly.
        if ( ( msr.getOutputTypes() & getOutputType()) == getOutputType() && msr.getType() == getQuantityType()) {
            return true;
        } else {
            return false;
        }
    }

    private static final PrimProps s_primProps = PrimProps.pointPrimProps( new Color( 0.7f, 0.7f, 0.0f));
    private static final IGeom s_baseGeom = new Point( new Point3d( 0.0, 0.0, 0.0));

    @Override
	public IGeomSrc.DisplayGeom getDisplayGeom( IGeomSrc.DisplayProps drawProps)
    {
        return new IGeomSrc.DisplayGeom( getGeom(), s_primProps);
    }

    @Override
	public IGeom getGeom()
    {
        // A new wrapper per call around the shared origin point, positioned by the current
        // location.
        return new AttachedPointGeom( d_loc, s_baseGeom);
    }

    @Override
	public void setGeom( IGeom geom)
    {
        // Geometry of any other kind is ignored without error.
        if ( geom instanceof AttachedPointGeom) {
            AttachedPointGeom p = (AttachedPointGeom) geom;
            setLocation( p.loc);
        }
    }

    private static final int quantityType = 1;
    private static final int outputType = 1;
    
    private AttachedPointLoc d_loc;
}
