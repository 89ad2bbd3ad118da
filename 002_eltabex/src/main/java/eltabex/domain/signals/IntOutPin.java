/*
 * Output pin for integer signals that adds no state to the name and source kept by AOutPin.
 * OneIntInPin accepts it through IIntegerOutPin, and equality needs both sides to be IntOutPin.
 */
package eltabex.domain.signals;

import eltabex.Intl;

public class IntOutPin extends AOutPin implements IIntegerOutPin
{
    static final long serialVersionUID = 1L;

    public IntOutPin(ISignalSource source)
    {
        this(source, Intl.__("OUT")); //$NON-NLS-1$
    }

    public IntOutPin(ISignalSource source, String name)
    {
        super(source, name);
    }

    /* (non-javadoc)
     * @see eltabex.domain.signals.AOutPin#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof IntOutPin) || !super.equals(obj))
            return false;
        return true;
    }
    
    /* (non-javadoc)
     * @see eltabex.domain.signals.AOutPin#hashCode()
     */
    @Override
    public int hashCode()
    {
        // The hash adds a class constant to the name-and-source hash.
        int classHash = 702015;
        return super.hashCode() + classHash;
    }
}
