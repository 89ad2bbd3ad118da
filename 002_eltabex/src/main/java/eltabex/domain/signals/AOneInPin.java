/*
 * Input pin holding at most one out pin in a single field. canConnect refuses while that field is
 * set, and connect asserts it is empty. disconnect clears the field only when given that exact
 * object, and getConnections presents the field as a set of zero or one pin.
 */
package eltabex.domain.signals;

import java.util.Collections;
import java.util.Set;

import melvotra.util.ListSet;

/**
 * This class supports signal input pins which support only one connection. 
 * 
 */
public abstract class AOneInPin extends AInPin
{
    static final long serialVersionUID = 1L;

    /**
     * The connected out pin, or null when unconnected.
     */
    private IOutPin d_outPin;
    
    public AOneInPin(ISignalSink sink)
    {
        super(sink);
    }

    /* (non-Javadoc)
     * @see eltabex.domain.signals.AInPin#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AOneInPin) || !super.equals(obj))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() 
    {
        final int classHash = 627604;
        int hash = super.hashCode() + classHash;
        return hash;
    }

    @Override
    public void connect(IOutPin pin2)
    {
        assert d_outPin == null;
        d_outPin = pin2;
        assert d_outPin != null;
        super.connect(pin2);
    }

    @Override
    public boolean disconnect(IOutPin pin2)
    {
        // Identity comparison, so a different but equal pin object is not disconnected and false
        // is returned.
        if (d_outPin == null || d_outPin != pin2)
            return false;
        d_outPin = null;
        return super.disconnect(pin2);
    }
    
    public boolean disconnectAll()
    {
        // Clears the field without calling the base disconnect.
        d_outPin = null;
        return true;
    }

    /* (non-javadoc)
     * @see eltabex.domain.signals.AInPin#canConnect(eltabex.domain.signals.IOutPin)
     */
    @Override
    public boolean canConnect(IOutPin pin2)
    {
        // The occupancy check comes before the base checks for self-connection and compatibility.
        if (d_outPin != null)
            return false;
        if (!super.canConnect(pin2))
            return false;
        return true;
    }

    public Set<? extends IOutPin> getConnections()
    {
        // Builds a new one-element set on each call rather than returning stored state.
        return d_outPin == null ? Collections.<IOutPin>emptySet() : new ListSet<IOutPin>(d_outPin);
    }
}
