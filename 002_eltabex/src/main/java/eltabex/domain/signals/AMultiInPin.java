package eltabex.domain.signals;

import java.util.Collections;
import java.util.Set;

import melvotra.util.IdentityHasher;
import melvotra.util.ListSet;

/**
 * This class supports signal input pins which support multiple connections. 
 * 
 */
public abstract class AMultiInPin extends AInPin
{
    static final long serialVersionUID = 1L;

    /** 
     * The maximum number of connections that this instance can accept.
     */
    private final /*immutable*/ int d_maxConnections;
    
    /**
     * Connections are held in a ListSet using IdentityHasher. clone copies them with the same
     * hasher.
     */
    private ListSet<IOutPin> d_connections;
    
    public AMultiInPin(ISignalSink sink, int numPossibleConnections)
    {
        super(sink);
        d_connections = new ListSet<IOutPin>(IdentityHasher.INSTANCE);
        d_maxConnections = numPossibleConnections;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone()
    {
        AMultiInPin clone = (AMultiInPin) super.clone();
        // The copy gets its own collection, so connecting or disconnecting on the clone leaves the
        // original unchanged. The out pins themselves are shared.
        clone.d_connections = new ListSet<IOutPin>(IdentityHasher.INSTANCE, d_connections);
        return clone;
    }
    
    /**
     * Instances are equal if they accept the same number of connections and are
     * connected to a similar set of pins.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AMultiInPin))
            return false;
        AMultiInPin pin = (AMultiInPin) obj;
        // Both the connected pins and the maximum must match.
        if (super.equals(obj) && d_maxConnections == pin.d_maxConnections)
            return true;
        return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() 
    {
        final int classHash = 231503;
        int hash = classHash;
        hash += super.hashCode();
        hash += d_maxConnections;
        return hash;
    }

    /* (non-javadoc)
     * @see eltabex.domain.signals.AInPin#canConnect(eltabex.domain.signals.IOutPin)
     */
    @Override
    public boolean canConnect(IOutPin pin2)
    {
        if (!super.canConnect(pin2))
            return false;
        // A maximum of zero accepts nothing. Once the count reaches the maximum, further pins are
        // refused.
        if (d_connections.size() >= d_maxConnections)
            return false;
        return true;
    }

    @Override
    public void connect(IOutPin pin2)
    {
        // Callers must check canConnect first. The limit is enforced only through that check.
        assert canConnect(pin2);
        d_connections.add(pin2);
        super.connect(pin2);
    }

    @Override
    public boolean disconnect(IOutPin pin2)
    {
        // A pin that is not held returns false, and the superclass is not called.
        boolean removed = d_connections.remove(pin2);
        if (!removed)
            return false;
        return super.disconnect(pin2);
    }

    public boolean disconnectAll()
    {
        // This clears directly, without calling disconnect for each pin.
        d_connections.clear();
        return true;
    }

    public Set<? extends IOutPin> getConnections()
    {
        // A read-only view that reflects later connects and disconnects.
        return Collections.unmodifiableSet(d_connections);
    }
}
