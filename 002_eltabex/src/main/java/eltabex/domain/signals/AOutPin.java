package eltabex.domain.signals;

import eltabex.domain.NamedPyroObject;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * This is an abstract class which implements some of the functionality of an output pin.
 * 
 */
public abstract class AOutPin extends NamedPyroObject implements IOutPin
{
    static final long serialVersionUID = 1L;

    private ISignalSource d_attachedSource;

    /**
     * Constructor.
     * @param source The {@link ISignalSource} to which this pin is attached.
     * @param name The user-visible name of the pin.
     */
    public AOutPin(ISignalSource source, String name)
    {
        super(name);
        d_attachedSource = source;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() 
    {
        try {
            AOutPin pin = (AOutPin) super.clone();
            // The copy must not claim the original's source. It receives one through
            // clone(ISignalSource) or setSource.
            pin.d_attachedSource = null;
            return pin;
        }
        catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Instances are equal if they are attached to the same source, and the
     * superclass' implementation is equal.
     */
    @Override
    public boolean equals(Object obj) 
    {
        if (obj == this)
            return true;
        if (!(obj instanceof AOutPin))
            return false;
        AOutPin pin = (AOutPin) obj;
        // Both pins must have a source set before being compared.
        if (super.equals(obj) && d_attachedSource.equals(pin.d_attachedSource))
            return true;
        return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() 
    {
        int avoidCollision = 2088795266;
        // Combines the name hash with the source hash, so a source must be set here too.
        int hash = getName().hashCode() - avoidCollision;
        hash += d_attachedSource.hashCode();
        return hash;
    }

    /* (non-Javadoc)
     * @see eltabex.domain.signals.IOutPin#getAttachedSource()
     */
    public ISignalSource getAttachedSource()
    {
        return d_attachedSource;
    }
    
    public Object clone(ISignalSource newSource)
    {
        // clone() runs first so that subclass state is copied. The source is assigned afterwards.
        AOutPin clone = (AOutPin) clone(); //AOutPin impls. should override clone instead of this
        clone.d_attachedSource = newSource;
        return clone;
    }
    
    /* (non-javadoc)
     * @see eltabex.domain.IPyroObject#taskSetName(java.lang.String)
     */
    public Task taskSetName(String id)
    {
        //name changing is disallowed
        return new EmptyTask();
    }
    
    public void setSource(ISignalSource source)
    {
        d_attachedSource = source;
    }

    /**
     * Rethrows the given throwable unchanged, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so the throwable passes through unchanged.
        throw (T) thrown;
    }
}
