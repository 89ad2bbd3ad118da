/*
 * A signal device with no geometry that is both a sink and a source: it takes many logic inputs,
 * exposes one logic output and stores a depressurize delay, 30 s unless given. Cloning gives the
 * copy its own pins, equality looks at the delay and the input pin, and dependency snapshots
 * record only the input pin.
 */
package eltabex.domain.devices.sprayers;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.domain.IGeomSrc;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.ISinkDevice;
import eltabex.domain.devices.ISourceDevice;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.MultiLogicInPin;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitDouble;

public class DryPipe extends ADevice implements ISourceDevice, ISinkDevice
{
	static final long serialVersionUID = 1L;

    public DryPipe( String name) {
        this( name, new UnitDouble( 30.0, SI.SECOND));
    }

    public DryPipe( String name, UnitDouble depressurizeDelay) {
        super( name);
        d_depressDelay = depressurizeDelay;
        d_inPin = new MultiLogicInPin(this, Integer.MAX_VALUE);
        d_outPin = new LogicOutPin( this);
    }

    @Override
    public Object clone() {
        try {
            DryPipe clone = (DryPipe)super.clone();
            // Both pins are cloned for the copy, so the two devices do not share pin objects.
            clone.d_inPin = (MultiLogicInPin)d_inPin.clone( clone);
            clone.d_outPin = (LogicOutPin)d_outPin.clone( clone);
            return clone;
        } catch ( Throwable t) {
            // sneakyThrow never returns; the outer throw only lets the compiler see that this path
            // ends.
            throw sneakyThrow( t);
        }
    }

    @Override
    public boolean equals( Object obj) {
        // The same object short-circuits before any field is compared.
        if ( obj == this) {
            return true;
        }
        if ( !( obj instanceof DryPipe)) {
            return false;
        } else {
            DryPipe pipe = (DryPipe) obj;
            // The output pin is not part of the comparison.
            if ( super.equals( obj)
                && d_depressDelay.equals( pipe.d_depressDelay)
                && d_inPin.equals( pipe.d_inPin)
            ) {
                return true;
            } else {
                return false;
            }
        }
    }

    public UnitDouble getDelay() {
        return d_depressDelay;
    }

    public void setDelay( UnitDouble delay) {
        d_depressDelay = delay;
        // No check is made on the delay value; it is stored and a change event fires.
        changedEvt();
    }

    @Override
    public MultiLogicInPin getInputPin() {
        return d_inPin;
    }

    public LogicOutPin getOutputPin() {
        return d_outPin;
    }

    @Override
    public List<? extends IOutPin> getOutputPins() {
        // Builds a new fixed-size one-element list per call; adding to it throws
        // UnsupportedOperationException.
        return Arrays.asList( d_outPin);
    }

    @Override
    public boolean takeDepSnapshot( DepSnapshot deps) {
        // Only inputs count as dependencies; the output pin is not recorded.
        return deps.add( this, d_inPin);
    }

    // devices have no geometry
    @Override
    public IGeom getGeom() {
        return EmptyGeom.INSTANCE;
    }

    // devices have no geometry
    @Override
    public void setGeom( IGeom geom) {
        // no-op
    }

    @Override
    public IGeomSrc.DisplayGeom getDisplayGeom( IGeomSrc.DisplayProps drawProps)
    {
        return IGeomSrc.DisplayGeom.EMPTY;
    }

    // rethrows any exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown) throws T {
        throw (T) thrown;
    }

    private MultiLogicInPin d_inPin;
    private LogicOutPin d_outPin;
    private UnitDouble d_depressDelay;
}
