/*
 * Legacy beam device that reports layer height and upper and lower layer temperatures along a line
 * segment, each through its own output pin. Three flags decide which pins are exposed. setMeasures
 * updates the flags, and when a measure is switched off it disconnects that pin from the dependent
 * input pins found through the domain's reverse dependencies. convert builds the current device
 * type from the name, flags and beam and hands over the existing pins. Geometry changes go through
 * setBeam, which fires changedEvt.
 */
package eltabex.legacy.v29.domain.devices.measurers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;

import lombok.SneakyThrows;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.devices.measurers.LayerMeasurer.LayerPin;
import eltabex.domain.measure.Measurements;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;

import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitLineSeg3D;
import melvotra.util.AUndoableTask;
import melvotra.util.Task;

/**
 * The LayerMeasurer is a beam device that measures the layer height and the
 * upper and lower layer temperatures.<br>
 */
public class LayerMeasurer extends ASourceDevice implements IBeamDevice {

    static final long serialVersionUID = 1L;

    private LayerPin d_heightPin;
    private LayerPin d_utPin;
    private LayerPin d_ltPin;

    private UnitLineSeg3D d_beam;

    private boolean d_height;
    private boolean d_upperTemp;
    private boolean d_lowerTemp;

    public LayerMeasurer( String name ) {
        // By default all three quantities are measured on a vertical beam from the origin to z = 3
        // m.
        this( name, true, true, true, new UnitLineSeg3D( 0, 0, 0, 0, 0, 3, SI.METER ) );
    }

    public LayerMeasurer
        ( String name,
          boolean measureHeight,
          boolean measureUpperTemp,
          boolean measureLowerTemp,
          UnitLineSeg3D beam )
    {
        super( name );
        d_beam = beam;
        d_height = measureHeight;
        d_upperTemp = measureUpperTemp;
        d_lowerTemp = measureLowerTemp;

        // All three pins are created whatever the flags say; the flags only decide which ones
        // getOutputPins lists.
        d_heightPin = new LayerPin( this,
                                    Intl.__( "HEIGHT" ), Measurements.LAYER_HEIGHT );
        d_utPin = new LayerPin( this,
                                Intl.__( "UTEMP" ), Measurements.UPPER_TEMPERATURE );
        d_ltPin = new LayerPin( this,
                                Intl.__( "LTEMP" ), Measurements.LOWER_TEMPERATURE );
    }

    /**
     * Converts this legacy device to the current device type.
     * 
     * @return the converted eltabex.domain.devices.measurers.LayerMeasurer
     */
    public IBeamDevice convert() {
        eltabex.domain.devices.measurers.LayerMeasurer msr;
        msr = new eltabex.domain.devices.measurers.LayerMeasurer
                ( getName(), d_height, d_upperTemp, d_lowerTemp, d_beam );
        msr.getHeightInfo().legacySetPin( d_heightPin );
        msr.getLowerTempInfo().legacySetPin( d_ltPin );
        msr.getUpperTempInfo().legacySetPin( d_utPin );
        return msr;
    }

    /**
     * SneakyThrows lets the checked CloneNotSupportedException from super.clone escape without a
     * throws clause.
     */
    @SneakyThrows
    public Object clone() {
        LayerMeasurer clone = (LayerMeasurer) super.clone();
        // super.clone copies field references, so without these lines the copy would share the
        // original's pins; each pin is cloned with the copy passed in.
        clone.d_heightPin = (LayerPin) d_heightPin.clone( clone );
        clone.d_utPin = (LayerPin) d_utPin.clone( clone );
        clone.d_ltPin = (LayerPin) d_ltPin.clone( clone );
        return clone;
    }

    protected void imprintGeom( Object from ) {
        setBeam( ( (LayerMeasurer) from ).d_beam );
    }

    protected Task taskSaveGeometry() {
        // run records a copy of the beam as it is when the task executes, and undo restores that
        // copy, so the task must run before the geometry change it is meant to reverse.
        return new AUndoableTask() {
            private UnitLineSeg3D d_beam;

            public void run() {
                d_beam = (UnitLineSeg3D) getBeam().clone();
            }

            public void undo() {
                setBeam( d_beam );
            }
        };
    }

    public IDOG getDOG() {
        return IDOG.FREE;
    }

    protected void transform( Matrix4d xform ) {
        // The transformed segment is stored through setBeam so that listeners are notified.
        setBeam( d_beam.transform( xform ) );
    }

    public boolean equals( Object obj ) {
        if ( !( obj instanceof LayerMeasurer ) )
            return false;
        LayerMeasurer layer = (LayerMeasurer) obj;
        // Beyond super.equals, only the three flags and the beam are compared; the pins play no
        // part.
        if ( super.equals( obj ) && d_height == layer.d_height &&
             d_upperTemp == layer.d_upperTemp &&
             d_lowerTemp == layer.d_lowerTemp &&
             d_beam.equals( layer.d_beam ) )
            return true;
        return false;
    }

    public IOutPin getHeightPin() {
        return d_heightPin;
    }

    public IOutPin getLowerTempPin() {
        return d_ltPin;
    }

    public IOutPin getUpperTempPin() {
        return d_utPin;
    }

    /**
     * A capacity of 3 covers every measure. The order is height, lower, then upper, disabled
     * measures are left out, and a device with all flags false returns an empty list.
     */
    public List<? extends IOutPin> getOutputPins() {
        List<IOutPin> pins = new ArrayList<IOutPin>( 3 );
        if ( d_height )
            pins.add( d_heightPin );
        if ( d_lowerTemp )
            pins.add( d_ltPin );
        if ( d_upperTemp )
            pins.add( d_utPin );
        return pins;
    }

    public void setMeasures( boolean height, boolean lowerTemp, boolean upperTemp ) {
        if ( height != d_height ||
             lowerTemp != d_lowerTemp ||
             upperTemp != d_upperTemp )
        {
            // Disconnection is needed only when some measure goes from true to false; switching a
            // measure on leaves existing connections alone. For example, height going from true to
            // false with both temperatures unchanged sets disconnectPins.
            boolean disconnectPins = false;
            if ( ( height != d_height && height == false ) ||
                 ( lowerTemp != d_lowerTemp && lowerTemp == false ) ||
                 ( upperTemp != d_upperTemp && upperTemp == false ) )
                disconnectPins = true;

            // The flags are updated before the loop, so the checks below read the new values.
            d_height = height;
            d_lowerTemp = lowerTemp;
            d_upperTemp = upperTemp;

            PyroMod domain = getDomain();
            // Without a domain there are no reverse dependencies to look up, so only the flags
            // change.
            if ( disconnectPins && domain != null ) {
                DepSnapshot dss = domain.getReverseDependencies( this );
                Set<IDirectDependent> deps = dss.getDependents( this );
                for ( IDirectDependent dep : deps ) {
                    // Only input pins are disconnected, and each is cut from every pin whose flag
                    // is now false, including pins that were already off before this call.
                    if ( dep instanceof IInPin ) {
                        IInPin inPin = (IInPin) dep;
                        if ( !d_height )
                            inPin.disconnect( d_heightPin );
                        if ( !d_lowerTemp )
                            inPin.disconnect( d_ltPin );
                        if ( !d_upperTemp )
                            inPin.disconnect( d_utPin );
                    }
                }
            }
            // This fires only when at least one flag differs, so calling with the current values
            // does nothing.
            changedEvt();
        }
    }

    public boolean measureHeight() {
        return d_height;
    }

    public boolean measureLowerTemp() {
        return d_lowerTemp;
    }

    public boolean measureUpperTemp() {
        return d_upperTemp;
    }

    public void setBeam( UnitLineSeg3D beam ) {
        d_beam = beam;
        changedEvt();
    }

    public UnitLineSeg3D getBeam() {
        return d_beam;
    }

    public IGeomSrc.DisplayGeom getDisplayGeom( IGeomSrc.DisplayProps drawProps ) {
        return null;
    }

    public IGeom getGeom() {
        return null;
    }

    public void setGeom( IGeom geom ) {
    }

}
