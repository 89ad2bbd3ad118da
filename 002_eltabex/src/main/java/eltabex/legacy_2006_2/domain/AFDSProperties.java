package eltabex.legacy_2006_2.domain;

public abstract class AFDSProperties implements IFDSProperties {
    /**
     * this method is not guaranteed to produce a true result if two AFDSFaceProps
     * are truly equivalent.
     * For example, colors can be described in different ways (RGB, palette, etc)
     * but this method does not check for that.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof AFDSFaceProps)) {
            return false;
        }
        
        AFDSFaceProps other = (AFDSFaceProps)obj;
        // Material and color may each be null, and two nulls count as equal. Events are compared
        // as the per-type list vectors, so the same lists in a different order are not equal.
        if (this.isSelected() == other.isSelected()
        && this.isVisible() == other.isVisible() 
        && this.isSawtoothed() == other.isSawtoothed() 
        && this.isThickened() == other.isThickened()
        && this.permitsHoles() == other.permitsHoles()
        && (this.getMaterial() != null ? this.getMaterial().equals(other.getMaterial()) : other.getMaterial() == null)
        && (this.getColor() != null ? this.getColor().equals(other.getColor()) : other.getColor() == null)
        && this.getEventsSeparatedByType().equals(other.getEventsSeparatedByType()))
            
        {
            return true;
        }
        
        return false;
    }
}
