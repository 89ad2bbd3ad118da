package eltabex.domain.rasterization;

import java.awt.Color;

import eltabex.domain.boundcond.surf.Surface;

import melvotra.util.theUtil;

/** This class holds the set of properties that identifies a unique set that can be applied to
    one or more faces of a rasterized <code>IHole</code> or <code>IEntity</code>.
*/
public class FaceProps
{
    public final Surface surface;   // may be null
    public final Color color;
    
    public FaceProps(Color color) {
        this(null, color);
    }
    
    public FaceProps(Surface surf, Color color) {
        this.surface = surf;
        this.color = color;
    }
    
    /**
     * Surface is matched by identity in equals, so its hash uses identityHashCode. Two distinct
     * Surface objects with equal content give different FaceProps keys.
     */
    public int hashCode() {
        return theUtil.hashCode(color) + System.identityHashCode(surface);
    }
    
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof FaceProps) {
            FaceProps props = (FaceProps)obj;
            // Color is compared by value, but surface only by reference.
            if (theUtil.equal(color, props.color) && surface == props.surface) {
                return true;
            }
        }
        return false;
    }
}
