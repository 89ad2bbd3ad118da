package eltabex.domain.signals;

/**
 * This class implements a multi-input connection that accepts {@link ILogicOutPin}s. 
 *
 */
public class MultiLogicInPin extends AMultiInPin implements ILogicInPin
{
    static final long serialVersionUID = 1L;

    public MultiLogicInPin(ISignalSink sink, int numPossibleConnections)
    {
        super(sink, numPossibleConnections);
    }

    /**
     * Accepts any ILogicOutPin, up to the maximum given at construction. The limit is applied by
     * AMultiInPin.canConnect.
     */
    public boolean isCompatible(IOutPin pin2)
    {
        return pin2 instanceof ILogicOutPin;
    }

    /**
     * Instances are equal if the superclass' implementation is equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof MultiLogicInPin) || !super.equals(obj))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() 
    {
        final int classHash = -1718401905;
        int hash = super.hashCode() + classHash;
        return hash;
    }
}
