package eltabex.domain.signals;

/**
 * This class implements a simple input connection that accepts a single {@link ILogicOutPin}. 
 * 
 */
public class OneLogicInPin extends AOneInPin implements ILogicInPin
{
    static final long serialVersionUID = 1L;

    public OneLogicInPin(ISignalSink sink)
    {
        super(sink);
    }

    /**
     * Only logic output pins are accepted. AOneInPin allows at most one connection at a time.
     */
    public boolean isCompatible(IOutPin pin2)
    {
        return pin2 instanceof ILogicOutPin;
    }

    /* (non-javadoc)
     * @see eltabex.domain.signals.AOneInPin#equals(java.lang.Object)
     */
    @Override 
    public boolean equals(Object obj)
    {
        if (!(obj instanceof OneLogicInPin) || !super.equals(obj))
            return false;
        return true;
    }

    /* (non-javadoc)
     * @see eltabex.domain.signals.AOneInPin#hashCode()
     */
    @Override
    public int hashCode() 
    {
        final int classHash = 10040452;
        int hash = super.hashCode() + classHash;
        return hash;
    }
}
