/*
 * Immutable bundle of everything needed to draw one primitive: texture origin, boundary surface,
 * color, line width and point size. The shorter constructors chain into the five-argument one,
 * filling nulls and a default width and size of 1.0. The two factories build point and line
 * presets. equals and hashCode cover all five fields, so instances can act as keys.
 */
package eltabex.geom;

import java.awt.Color;
import java.io.Serializable;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.TexOrigin;

import melvotra.util.theUtil;

/**
 * Immutable value class to store all properties needed to render
 * a primitive (triangle, point, line, etc.)
 * subclass, add extra fields as needed
 */
public class PrimProps implements Serializable, Cloneable{
    /**
     * Fixed at 1 so serialized instances stay readable while the field set is unchanged.
     */
    static final long serialVersionUID = 1;

    /**
     * the 2D texture instance to apply to this primitive
     */
    public final TexOrigin d_texOrigin;
    /**
     * the BC to apply to this triangle
     */
    public final Surface d_surf;

    public final Color d_color;
    public final float d_lineWidth;
    public final float d_pointSize;

    /** default */
    public PrimProps(Color c) {
        this(null, null, c);
    }

    public PrimProps(Surface mat, TexOrigin texOrigin, Color c) {
        this(mat, texOrigin, c, 1.0f, 1.0f);
    }

    public PrimProps(Surface mat, TexOrigin texOrigin, Color c, float lineWidth, float pointSize){
        d_texOrigin = texOrigin;
        d_surf = mat;
        d_color = c;
        d_lineWidth = lineWidth;
        d_pointSize = pointSize;
    }

    public static PrimProps pointPrimProps(Color c){
        // Point preset: point size 10, line width 1, no surface or texture.
        return new PrimProps(null, null, c, 1, 10);
    }

    public static PrimProps linePrimProps(Color c){
        // Line preset: line width 2, point size 1, no surface or texture.
        return new PrimProps(null, null, c, 2, 1);
    }

    public boolean equals(Object o) {
        if(!(o instanceof PrimProps))
            return false;
        PrimProps sp = (PrimProps) o;
        // The identity check short-circuits the comparison. Because floats are compared with !=,
        // two distinct instances holding NaN widths are never equal, while an instance always
        // equals itself.
        if (sp != this) {
            if (!theUtil.equal(d_texOrigin, sp.d_texOrigin) ||
                    !theUtil.equal(d_surf, sp.d_surf) ||
                    !theUtil.equal(d_color, sp.d_color) ||
                    d_lineWidth != sp.d_lineWidth ||
                    d_pointSize != sp.d_pointSize
                    )
                return false;        
        }
        return true;
    }

    public int hashCode() {
        // Sums the hash of each of the five fields; null surface or color adds 0.
        return theUtil.hashCode(d_texOrigin) +
               (d_surf != null ? d_surf.hashCode() : 0) +
               (d_color != null ? d_color.hashCode() : 0) +
                theUtil.hashCode(d_lineWidth) +
                theUtil.hashCode(d_pointSize);
    }



    public Object clone() {
        try {
            // The class implements Cloneable, so Object.clone does not throw here and the null
            // branch only satisfies the checked exception. The copy is shallow: texture, surface
            // and color references are shared, which suits an immutable class.
            return super.clone();
        } catch (CloneNotSupportedException yacns) {
            return null;
        }

    }

}
