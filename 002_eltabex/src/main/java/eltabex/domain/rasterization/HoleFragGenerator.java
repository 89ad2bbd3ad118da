/*
 * Supplies rasterization behaviour for holes: it widens each geometry by a tiny margin before
 * rasterization, builds a new hole fragment from the rasterized geometry and its per-face
 * properties, and produces translucent display properties. A generator's identity in equals and
 * hashCode is the hole's signal source and its evac value. The signal source is the first
 * connection of the hole's input pin, compared by reference. Two generators whose holes share both
 * values compare equal. generateFrag copies the name, selection, visibility, signal connection and
 * evac from the source hole onto every fragment it creates.
 */
package eltabex.domain.rasterization;

import java.awt.Color;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.domain.GeomUtil;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IHole;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.geom.PrimProps;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;

/** Rasterization provider for holes.
*/
public class HoleFragGenerator implements IFragGenerator<IHole>
{
    /**
     * Read again on every equals and hashCode call, so a change to this hole's connections or evac
     * changes the generator's identity.
     */
    public final IHole src;
    
    public HoleFragGenerator(IHole src) {
        this.src = src;
    }
    
    /**
     * Matches equals: the signal source is compared there with ==, so it is hashed with
     * identityHashCode, and a hole with no connection contributes 0 for it.
     */
    public int hashCode() {
        return System.identityHashCode(getSignalSource(src)) + src.getEvac().hashCode();
    }
    
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof HoleFragGenerator) {
            HoleFragGenerator hash = (HoleFragGenerator)obj;
            
            if (getSignalSource(src) == getSignalSource(hash.src) &&
                src.getEvac().equals(hash.src.getEvac())) 
            {
                return true;
            }
        }
        return false;
    }
    
    public IGeom transformGeom(IGeom geom) {
        // We add a little margin to the geometry to make sure that rasterization intersects all
        // necessary cells, no matter how large or small the model geom is and no matter
        // how large or small the cells are.
        double incAmount = 1e-6;
        // A box gets the margin directly on its corners, keeping its swizzle; for example min.x 0
        // becomes -0.000001 and max.x 2 becomes 2.000001.
        if (geom instanceof AABoxGeom) { // avoid Matrix4d etc. if possible
            AABoxGeom box = (AABoxGeom)geom;
            return new AABoxGeom(new Point3d(box.min.x - incAmount, 
                                             box.min.y - incAmount, 
                                             box.min.z - incAmount),
                                 new Point3d(box.max.x + incAmount, 
                                             box.max.y + incAmount, 
                                             box.max.z + incAmount),
                                 box.swizzle);
        }
        AABox bb = geom.getBoundingBox(new AABox());
        Point3d center = bb.getCenter();
        
        // The scale factor grows each non-zero extent by 2*incAmount about the center. For example,
        // a width of 2 gives a scale of 2.000002/2 = 1.000001. A zero extent keeps a scale of 1.
        double sx = bb.getWidth() == 0 ? 1 : (bb.getWidth() +  incAmount*2) / bb.getWidth();
        double sy = bb.getDepth() == 0 ? 1 : (bb.getDepth() +  incAmount*2) / bb.getDepth();
        double sz = bb.getHeight() == 0 ? 1 : (bb.getHeight() + incAmount*2) / bb.getHeight();
        
        // The product is translate(center)·scale·translate(-center), so a point is moved to the
        // origin, scaled, then moved back; the center stays fixed while each face moves outward by
        // incAmount.
        Matrix4d matrix = Util.translateMat(center.x, center.y, center.z);
        matrix.mul(Util.scaleMat(sx, sy, sz));
        matrix.mul(Util.translateMat(-center.x, -center.y, -center.z));
        return geom.transform(matrix);
    }
    
    /**
     * A null color falls back to Hole.DEF_COLOR unchanged; any other color keeps its RGB but its
     * alpha is replaced with 0x66 (102 of 255), whatever alpha it had.
     */
    public PrimProps generateDisplayProps(FaceProps fprops) {
        Color c = fprops.color;
        
        if (c == null) {
            c = Hole.DEF_COLOR;
        } else {
            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 0x66);
        }
        
        return new PrimProps(c);
    }
    
    public IOutPin getSignalSource() {
        return getSignalSource(src);
    }
    
    /**
     * Takes the first pin in the connection set's iteration order, or null when the input pin has
     * no connections.
     */
    private IOutPin getSignalSource(ISignalSink sink) {
        Set<? extends IOutPin> srcs = sink.getInputPin().getConnections();
        return srcs.isEmpty() ? null : srcs.iterator().next();
    }

    /**
     * A single FaceProps gives the whole fragment one color. Otherwise geom.getNumPrims(1) sets
     * how many entries are read from faceProps, one color each, and a uniform result collapses to
     * a one-element array.
     */
    public IHole generateFrag(IGeom geom, FaceProps[] faceProps) {
        Hole hole = new Hole(src.getName(), geom);
        Color[] colors;
        if (faceProps.length == 1) {
            colors = new Color[] { faceProps[0].color };
        } else {
            int numFaces = geom.getNumPrims(1);
            colors = new Color[numFaces];
            for(int m = 0; m < numFaces; m++) {
                FaceProps prop = faceProps[m];
                colors[m] = prop.color;
            }
            if (GeomUtil.isUniform(colors)) {
                colors = new Color[] { colors[0] };
            }
        }
        hole.setColors(colors);
        hole.setSelected(src.isSelected());
        hole.setVisible(src.isVisible());
        
        // The fragment's input pin is connected to the same output pin that feeds the source hole,
        // so both react to the same signal.
        IOutPin srcPin = getSignalSource();
        if (srcPin != null) {
            hole.getInputPin().connect(srcPin);
        }
        
        hole.setEvac(src.getEvac());
        
        return hole;
    }    

}
