/*
 * Supplies rasterization behaviour for obstructions: geometry passes through unchanged, and each
 * fragment is a new obstruction carrying per-face surfaces and colors. The fragment also gets the
 * source's name, flags, options, texture origin, signal connection, bulk density and evac.
 * Equality and hashing combine five values: set options, signal source identity, texture origin,
 * bulk density and evac. Generators whose sources agree on all five compare equal.
 */
package eltabex.domain.rasterization;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.geom.PrimProps;

import melvotra.geometry.objs.IGeom;
import melvotra.util.theUtil;

/** Rasterization provider for obstructions.
*/
public class ObstFragGenerator implements IFragGenerator<IObstruction>
{
    /**
     * Consulted on every equals and hashCode call, so the generator's identity follows later
     * changes to this obstruction.
     */
    public final IObstruction src;
    
    public ObstFragGenerator(IObstruction src) {
        this.src = src;
    }
    
    /**
     * Sums the same five values that equals compares; the signal source uses identityHashCode to
     * match the == test there.
     */
    public int hashCode() {
        return src.getSetOptions() + 
               System.identityHashCode(getSignalSource(src)) +
               src.getTextureOrigin().hashCode() +
               theUtil.hashCode(src.getBulkDensity()) +
               src.getEvac().hashCode();
    }
    
    // XXX do we really need source signal to be different?
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof ObstFragGenerator) {
            ObstFragGenerator hash = (ObstFragGenerator)obj;
            
            if (src.getSetOptions() == hash.src.getSetOptions() && 
                getSignalSource(src) == getSignalSource(hash.src) &&
                src.getTextureOrigin().equals(hash.src.getTextureOrigin()) &&
                theUtil.equal(src.getBulkDensity(), hash.src.getBulkDensity()) &&
                src.getEvac().equals(hash.src.getEvac())) 
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Unlike the hole provider, no margin is added; rasterization sees the model geometry as
     * given.
     */
    public IGeom transformGeom(IGeom geom) {
        return geom;
    }
    
    public IObstruction getOriginatingObj() {
        return src;
    }
    
    public int getOptions() {
        return src.getSetOptions();
    }
    
    public TexOrigin getTextureOrigin() {
        return src.getTextureOrigin();
    }
    
    public IOutPin getSignalSource() {
        return getSignalSource(src);
    }
    
    /**
     * Returns the first connection in iteration order, or null when nothing is connected.
     */
    private IOutPin getSignalSource(ISignalSink sink) {
        Set<? extends IOutPin> srcs = sink.getInputPin().getConnections();
        return srcs.isEmpty() ? null : srcs.iterator().next();
    }
    
    public IObstruction generateFrag(IGeom geom, FaceProps[] faceProps) {
        Color colors[];
        Surface surfs[];
        
        // One FaceProps applies to the whole fragment. Otherwise surfaces and colors are read per
        // face, and each array collapses to one entry independently when uniform, so a fragment
        // can have one surface but per-face colors.
        if (faceProps.length == 1) {
            colors = new Color[] { faceProps[0].color };
            surfs  = new Surface[] { faceProps[0].surface };
        } else {
            final int numFaces = geom.getNumPrims(1);
            assert faceProps.length == numFaces;
            
            colors = new Color[numFaces];
            surfs  = new Surface[numFaces];
            
            for (int m = 0; m < numFaces; m++) {
                FaceProps prop = faceProps[m];
                surfs[m] = prop.surface;
                colors[m] = prop.color;
            }
            if (GeomUtil.isUniform(surfs)) {
                surfs = new Surface[] { surfs[0] };
            }
            if (GeomUtil.isUniform(colors)) {
                colors = new Color[] { colors[0] };
            }     
        }
        Obstruction obstruction = new Obstruction(src.getName(), geom, surfs);
        obstruction.setColors(colors);
        obstruction.setSelected(src.isSelected());
        obstruction.setVisible(src.isVisible());
        // The two calls set every bit present in the source options to true and every other bit,
        // taken from the complement, to false. The fragment's options then match the source
        // exactly, whatever the new Obstruction started with.
        obstruction.setOptions(src.getSetOptions(), true);
        obstruction.setOptions(~ src.getSetOptions(), false);
        obstruction.setTextureOrigin(src.getTextureOrigin());
        
        IOutPin signalSrc = getSignalSource();
        if (signalSrc != null) {
            obstruction.getInputPin().connect(signalSrc);
        }
        
        obstruction.setBulkDensity(src.getBulkDensity());
        obstruction.setEvac(src.getEvac());
        
        return obstruction;
    }
    
    /**
     * Combines the face's surface and color with the source texture origin; the color's alpha is
     * left as is.
     */
    public PrimProps generateDisplayProps(FaceProps fprops) {
        return new PrimProps(fprops.surface, src.getTextureOrigin(), fprops.color);
    }
}
