package eltabex.domain.signals;

import eltabex.Intl;

/**
 * An output pin which can connect to a double-precision floating point.
 * 
 */
public class DoubleOutPin extends AOutPin implements IDoubleOutPin
{
    static final long serialVersionUID = 1L;

    /** 
     * The unit type of the values produced by this pin.
     */
    private final /*immutable*/ int d_unitType;

    /**
     * Constructor. Creates an out pin named "OUT" with the given unit type.
     * @param src The {@link ISignalSource} this pin is attached to.
     * @param type The type of the output pin.
     */
    public DoubleOutPin(ISignalSource src, int type)
    {
        // The default name is the localized "OUT". Util.getPin finds pins by this exact name.
        this(src, Intl.__("OUT"), type); //$NON-NLS-1$
    }
    
    /**
     * Constructor.
     * @param src The {@link ISignalSource} this pin is attached to.
     * @param name The user-visible name of the pin.
     * @param type The type of the output pin.
     */
    public DoubleOutPin(ISignalSource src, String name, int type)
    {
        super(src, name);
        d_unitType = type;
    }
    
    public int getUnitType()
    {
        return d_unitType;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof DoubleOutPin) || !super.equals(obj))
            return false;
        // Unit type takes part in equality, so pins with the same name and source but different
        // unit types are unequal.
        if (d_unitType != ((DoubleOutPin) obj).d_unitType)
            return false;
        return true;
    }
    
    @Override
    public int hashCode()
    {
        int classHash = 409402;
        // The unit type is added so the hash follows what equals compares.
        return super.hashCode() + classHash + d_unitType;
    }
}
