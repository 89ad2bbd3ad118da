/*
 * Immutable capabilities of one measurement kind: display name, unit type, quantity type,
 * output-type flags and a mixture-fraction-only flag, which the four-argument constructor sets to
 * false.
 */
package eltabex.domain.measure;

public class MsrCaps
{   
    public final String name;
    public final int unitType;
    public final int quantityType;
    public final int outputTypes;
    public final boolean mixFracOnly;

    public MsrCaps(String name, int unitType, int quantityType, int outputTypes)
    {
        this(name, unitType, quantityType, outputTypes, false);
    }
    
    public MsrCaps(String name, int unitType, int quantityType, int outputTypes, boolean mixFracOnly)
    {
        this.name =  name;
        this.unitType = unitType;
        this.quantityType = quantityType;
        this.outputTypes = outputTypes;
        this.mixFracOnly = mixFracOnly;
    }
}
