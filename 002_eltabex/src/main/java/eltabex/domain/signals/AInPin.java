/*
 * Abstract base for input pins that records the sink owning the pin and derives equality, hashing,
 * dependency snapshots and dependency replacement from the connection set that getConnections
 * returns, which AOneInPin and AMultiInPin implement. Its connect and disconnect do nothing and
 * return success. Subclasses update their own connection storage first and then call them. The
 * replacement task is built in two steps: removeInvalidReplacements filters candidate sources, and
 * taskReplaceDep then moves each connection from the old source to the same-named pin on the
 * replacement.
 */
package eltabex.domain.signals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;

import melvotra.util.AUndoableTask;
import melvotra.util.ICloneRequired;
import melvotra.util.JavaHasher;
import melvotra.util.ListSet;
import melvotra.util.Task;

/**
 * This is an abstract class which implements some of the functionality of an input pin.
 * 
 */
public abstract class AInPin implements 
        IInPin, ICloneRequired, Serializable
{
    static final long serialVersionUID = 1L;
    
    /**
     * Sink this pin belongs to; a plain clone() leaves it null until clone(ISignalSink) or setSink
     * assigns one.
     */
    private ISignalSink d_attachedSink;
    
    /**
     * Constructor.
     * @param sink The {@link ISignalSink} to which this {@link AInPin}
     * instance is assigned.
     */
    public AInPin(ISignalSink sink)
    {
        d_attachedSink = sink;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() 
    {
        try {
            // super.clone is a shallow copy, so the sink reference is cleared here to keep the
            // copy from being attached to the original's sink.
            AInPin clone = (AInPin) super.clone();
            clone.d_attachedSink = null;
            return clone;
        }
        catch (CloneNotSupportedException e) {
            assert false;
        }
        return null;
    }
    
    public Object clone(ISignalSink newSink)
    {
        // Going through clone() lets subclass overrides, such as AMultiInPin copying its
        // connection set, run before the new sink is set.
        AInPin pin = (AInPin) clone(); //AInPin impls. should override clone instead of this
        pin.d_attachedSink = newSink;
        return pin;
    }
    
    public void setSink(ISignalSink sink)
    {
        d_attachedSink = sink;
    }

    /**
     * Instances are equal if they are connected to a similar set of pins.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AInPin))
            return false;
        AInPin pin = (AInPin) obj;
        Set<? extends IOutPin> pins1 = getConnections();
        Set<? extends IOutPin> pins2 = pin.getConnections();
        // Sets with more than one pin are rewrapped in a ListSet with JavaHasher, so both sides
        // compare under the same hasher whatever storage the subclass uses; sets of zero or one
        // pin are compared as returned.
        if (pins1.size() > 1)
            pins1 = new ListSet<IOutPin>(JavaHasher.INSTANCE, pins1);
        if (pins2.size() > 1)
            pins2 = new ListSet<IOutPin>(JavaHasher.INSTANCE, pins2);
        return pins1.equals(pins2);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() 
    {
        // Adds the out pins' hashes, so connection order does not matter: pins hashing to 10 and
        // 20 give 215324 in either order, and no connections gives 215294.
        final int classHash = 215294;
        int hash = classHash;
        for (IOutPin outPin : getConnections()) {
            hash += outPin.hashCode();
        }
        return hash;
    }


    public Set<ISignalSource> getConnectedSources()
    {
        // A HashSet, so two connected pins on the same source contribute one entry.
        Set<ISignalSource> sources = new HashSet<ISignalSource>();
        for (IOutPin outPin : getConnections())
            sources.add(outPin.getAttachedSource());
        return sources;
    }
    
    /* (non-Javadoc)
     * @see eltabex.domain.signals.IInPin#getAttachedSink()
     */
    public ISignalSink getAttachedSink()
    {
        return d_attachedSink;
    }
    
    /* (non-Javadoc)
     * @see eltabex.domain.signals.IInPin#canConnect(eltabex.domain.signals.IOutPin)
     */
    public /*override*/ boolean canConnect(IOutPin pin2)
    {
        // Identity comparison: an object acting as both source and sink cannot feed its own input.
        if (pin2.getAttachedSource() == getAttachedSink()) //prevent self-connecting pins
            return false;
        if (!isCompatible(pin2))
            return false;
        return true;
    }


    public /*override*/ void connect(IOutPin pin2)
    {
    }
    
    /* (non-Javadoc)
     * @see eltabex.domain.signals.IInPin#disconnect(eltabex.domain.signals.IOutPin)
     */
    public /*override*/ boolean disconnect(IOutPin pin2)
    {
        return true;
    }
    
    public boolean takeDepSnapshot(DepSnapshot deps)
    {
        // Uses |= rather than ||, so every connection is added even after one returns true; the
        // result is true if any add reported true, and false when there are no connections.
        boolean result = false;
        for (IOutPin outPin : getConnections())
            result |= deps.add(this, outPin.getAttachedSource());
        return result;
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T origSource,
            Set<T> replacements) 
    {
        // Non-source entries are dropped first so the ISignalSource casts below cannot fail.
        eltabex.util.Util.removeAllNotOfType(replacements, ISignalSource.class, false);
        @SuppressWarnings("cast")
        List<IOutPin> connectedPins = getConnectedPins((ISignalSource) origSource);
        Iterator<T> objit = replacements.iterator();
        while (objit.hasNext()) {
            ISignalSource source = (ISignalSource) objit.next();
            if (source == null)
                continue;
            // A replacement is kept only if, for every pin now connected to the original source,
            // it has a pin with the same name that isCompatible accepts. The first miss removes it
            // through the iterator. If nothing connects to the original, every replacement is
            // kept.
            for (IOutPin connectedPin : connectedPins) {
                IOutPin pin = eltabex.domain.signals.Util.getPin(source, connectedPin.getName());
                if (pin != null && isCompatible(pin))
                    continue;
                else {
                    objit.remove();
                    break;
                }
            }
        }
    }
    
    
    private List<IOutPin> getConnectedPins(ISignalSource connectedSrc)
    {
        // Matches sources by identity and keeps the iteration order of getConnections.
        Set<? extends IOutPin> connections = getConnections();
        List<IOutPin> connectedPins = new ArrayList<IOutPin>(connections.size());
        for (IOutPin connectedPin : connections)
            if (connectedPin.getAttachedSource() == connectedSrc)
                connectedPins.add(connectedPin);
        return connectedPins;
    }

    public Task taskReplaceDep(final IPyroObject old,
            final IPyroObject replacement) 
    {
        return new AUndoableTask() {
            
            private List<IOutPin> d_disconnectedPins;
            private List<IOutPin> d_connectedPins;

            public void undo() 
            {
                // Undo works in reverse: it first drops the new connections, then reattaches the
                // originals, so a single-connection pin is free again before reconnecting.
                if (d_connectedPins != null)
                    for (IOutPin outPin : d_connectedPins)
                        disconnect(outPin);
                for (IOutPin outPin : d_disconnectedPins)
                    connect(outPin);
            }

            public void run() 
            {
                // The list is captured before disconnecting, because each disconnect changes what
                // getConnections returns.
                d_disconnectedPins = getConnectedPins((ISignalSource)old);
                for (IOutPin disconnectPin : d_disconnectedPins)
                    disconnect(disconnectPin);
                if (replacement != null) {
                    d_connectedPins = new ArrayList<IOutPin>(d_disconnectedPins .size());
                    for (IOutPin disconnectPin : d_disconnectedPins) {
                        // Relies on removeInvalidReplacements having already ensured the
                        // replacement has a pin of each name; only an assert guards this here.
                        IOutPin newPin = eltabex.domain.signals.Util.getPin((ISignalSource)replacement, disconnectPin.getName());
                        assert newPin != null;
                        connect(newPin);
                        d_connectedPins.add(newPin);
                    }
                } else 
                    d_connectedPins = null;
            }};
    }
}
