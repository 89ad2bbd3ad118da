package eltabex.domain.signals;

/**
 * An instance of this class accepts a connection from a {@link IIntegerOutPin}.
 * 
 */
public class OneIntInPin extends AOneInPin implements IIntegerInPin
{
    static final long serialVersionUID = 1L;

    public OneIntInPin(ISignalSink sink)
    {
        super(sink);
    }

    public boolean isCompatible(IOutPin pin2)
    {
        // Only integer output pins are accepted. canConnect in AOneInPin also refuses when a pin
        // is already held.
        return pin2 instanceof IIntegerOutPin;
    }

    /**
     * Instances are equal if the superclass' implementation is equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof OneIntInPin) || !super.equals(obj))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() 
    {
        final int classHash = 2749355;
        int hash = super.hashCode() + classHash;
        return hash;
    }
}
