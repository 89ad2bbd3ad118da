/*
 * Describes a tracer particle set by its display colour and output settings, defaulting to black
 * with a default Output. It reports itself massless and never invokes mixture fraction.
 */
package eltabex.domain.particle;

import java.awt.Color;

import melvotra.util.theUtil;

public class TracerPartDesc implements IParticleDesc {
    static final long serialVersionUID = 1;

    public final Color d_color;
    public final Output d_output;
    public TracerPartDesc() {
        this(Color.BLACK, new Output());
    }
    public TracerPartDesc(Color f_color, Output f_output) {
        d_color=f_color; 
        d_output=f_output;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TracerPartDesc)) return false;
        TracerPartDesc o = (TracerPartDesc)other;
        // Colour is compared through theUtil rather than by calling equals on it. Output's equals
        // is called directly, so output must be non-null.
        return (theUtil.equal(d_color,o.d_color) &&
                d_output.equals(o.d_output));
    }
    @Override
	public int hashCode() {
        int h = -1725694289;
        h+=theUtil.hashCode(d_color);
        h+=d_output.hashCode();
        return h;
    }

    @Override
    public boolean isMassless() {
        return true;
    }
    
    @Override
	public boolean invokesMixFrac() {
    	return false;
    }
}
