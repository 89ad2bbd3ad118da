/*
 * Output pin for logic signals that OneLogicInPin and MultiLogicInPin accept through ILogicOutPin.
 * Whether it latches is decided by its attached source.
 */
package eltabex.domain.signals;

import eltabex.Intl;

public class LogicOutPin extends AOutPin implements ILogicOutPin
{
    static final long serialVersionUID = 1L;

    public LogicOutPin(ISignalSource source)
    {
        this(source, Intl.__("OUT")); //$NON-NLS-1$
    }

    public LogicOutPin(ISignalSource source, String name)
    {
        super(source, name);
    }
    
    /* (non-Javadoc)
     * @see eltabex.domain.signals.ILogicOutPin#latches()
     */
    public boolean latches()
    {
        // Passes this pin to the source, so the answer can differ between pins on the same source;
        // sources that are not ILatchable never latch.
        if (getAttachedSource() instanceof ILatchable)
            return ((ILatchable) getAttachedSource()).latches(this);
        return false;
    }

    /* (non-javadoc)
     * @see eltabex.domain.signals.AOutPin#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof LogicOutPin) || !super.equals(obj))
            return false;
        return true;
    }
    
    /* (non-javadoc)
     * @see eltabex.domain.signals.AOutPin#hashCode()
     */
    @Override
    public int hashCode()
    {
        // The class constant keeps this hash apart from an IntOutPin with the same name and
        // source.
        int classHash = 7562493;
        return super.hashCode() + classHash;
    }
}
