/*
 * Represents one MULT array and applies it to objects with an axis-aligned box geometry, producing
 * moved and possibly resized copies. Each copy's lower bound moves by offset plus the lower step
 * times the index, and its upper bound by offset plus the upper step times the index. Copies come
 * either from one N range (sequential) or from nested I, J and K ranges. Other geometry is
 * returned unchanged. With zero copies the result is null, with one copy the clone itself, and
 * otherwise an FDSComposite named after the original.
 */
package eltabex.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import lombok.SneakyThrows;

import org.jscience.physics.units.Unit;

import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.geom.Geometry;
import eltabex.util.Rectifier;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class Multiplier
{
    
    private final String d_id;
    
    private final UnitPoint3D d_offset;
    
    /**
     * Each pair holds the per-index step for the lower bound and for the upper bound along one
     * axis.
     */
    private final UnitDouble[] d_sx;
    private final UnitDouble[] d_sy;
    private final UnitDouble[] d_sz;
    
    /**
     * Inclusive lower and upper grid indices; null in sequential mode.
     */
    private final int[] d_i;
    private final int[] d_j;
    private final int[] d_k;
    
    /**
     * Inclusive lower and upper N indices; null in grid mode.
     */
    private final int[] d_n;
    
    public Multiplier(final String id, final UnitPoint3D offset,
            final UnitDouble[] sx, final UnitDouble[] sy,
            final UnitDouble[] sz, final UnitDouble sx1,
            final UnitDouble sy1, final UnitDouble sz1, final int[] i,
            final int[] j, final int[] k, final int[] n)
    {
        this.d_id = id;
        this.d_offset = offset;
        this.d_sx = sx;
        this.d_sy = sy;
        this.d_sz = sz;
        // applySingleScalar writes into the arrays passed in, so the caller's arrays are changed
        // too.
        applySingleScalar(sx1, this.d_sx);
        applySingleScalar(sy1, this.d_sy);
        applySingleScalar(sz1, this.d_sz);
        // An N range of exactly 0..0 selects grid mode; any other N range, even 1..1, selects
        // sequential mode and discards I, J and K.
        if ((n[0] == 0) && (n[1] == 0))
        {
            this.d_i = i;
            this.d_j = j;
            this.d_k = k;
            this.d_n = null;
        }
        else
        {
            this.d_n = n;
            this.d_k = null;
            this.d_j = null;
            this.d_i = null;
        }
    }
    
    /**
     * A nonzero single step overrides both steps, e.g. DX = 0.5 makes sx {0.5, 0.5} whatever DXB
     * held. A zero single step keeps the pair as given.
     */
    private static void applySingleScalar(final UnitDouble scalar,
            final UnitDouble[] s)
    {
        if (scalar.getValueNoUnit() != 0)
            s[0] = s[1] = scalar;
    }
    
    public String getID()
    {
        return this.d_id;
    }
    
    /**
     * 
     * @return true if the multiplier is not a triple for-loop, but instead is
     *         applied once for each N from N_LOWER to N_UPPER, with the offset
     *         growing with N.
     */
    public boolean isSequential()
    {
        // Sequential mode is marked only by d_n being non-null, which the constructor decides.
        if (this.d_n != null)
            return true;
        
        return false;
    }
    
    /**
     * 
     * @return The number of times that the object will be copied for a group it
     *         is applied to.
     */
    public int getNumCopies()
    {
        // In grid mode this is the product of the three ranges, e.g. I 0..2, J 0..1, K 0..0 gives
        // 3 * 2 * 1 = 6.
        if (isSequential())
            return count(this.d_n);
        return count(this.d_i) * count(this.d_j) * count(this.d_k);
    }
    
    private static int count(final int[] v)
    {
        // Inclusive count clamped at zero: 0..3 gives 4, while 2..1 gives 0 instead of a negative
        // number.
        return Math.max(0, v[1] - v[0] + 1);
    }
    
    private double[] getScale(final UnitDouble[] scale, final Unit unit)
    {
        return new double[]
        { scale[0].getValue(unit), scale[1].getValue(unit) };
    }
    
    public FDSObject applyTo(final FDSObject obj)
    {
        // Only box geometry is multiplied; anything else is passed back as the same object.
        final IGeom geom = obj.getGeom();
        if (geom instanceof AABoxGeom == false)
            return obj;
        
        final int numCopies = getNumCopies();
        // Callers must handle null, which means the object produces no copies.
        if (numCopies == 0)
            return null;
        
        // Bounds, offset and steps are all converted to the geometry length unit so the arithmetic
        // uses plain doubles.
        final Unit unit = Geometry.LU;
        
        final AABox bounds = geom.getBoundingBox(new AABox());
        
        final Point3d offset = this.d_offset.getPoint3dValue(unit);
        
        final double[] sx = getScale(this.d_sx, unit);
        final double[] sy = getScale(this.d_sy, unit);
        final double[] sz = getScale(this.d_sz, unit);
        
        final ArrayList<FDSObject> objs = new ArrayList<FDSObject>(numCopies);
        
        if (isSequential())
            /*
             * Offset the bounds based on DX0, DY0, DZ0 and the scales, and
             * then copy N_UPPER - N_LOWER + 1 times.
             */
            for (int n = this.d_n[0]; n <= this.d_n[1]; ++n)
            {
                // Example: bounds x 1..2, offset 0, sx {0.5, 0.5}, n = 2 gives x1 = 1 + 1 = 2 and
                // x2 = 2 + 1 = 3, a moved copy of the same width.
                final double x1 = bounds.getMinX() + offset.x + (sx[0] * n);
                final double x2 = bounds.getMaxX() + offset.x + (sx[1] * n);
                final double y1 = bounds.getMinY() + offset.y + (sy[0] * n);
                final double y2 = bounds.getMaxY() + offset.y + (sy[1] * n);
                final double z1 = bounds.getMinZ() + offset.z + (sz[0] * n);
                final double z2 = bounds.getMaxZ() + offset.z + (sz[1] * n);
                
                final Point3d min = new Point3d(x1, y1, z1);
                final Point3d max = new Point3d(x2, y2, z2);
                
                append(objs, numCopies, obj, min, max, String.format("[%d]", n));
            }
        
        else
            for (int k = this.d_k[0]; k <= this.d_k[1]; ++k)
            {
                final double z1 = bounds.getMinZ() + offset.z + (sz[0] * k);
                final double z2 = bounds.getMaxZ() + offset.z + (sz[1] * k);
                for (int j = this.d_j[0]; j <= this.d_j[1]; ++j)
                {
                    final double y1 = bounds.getMinY() + offset.y + (sy[0] * j);
                    final double y2 = bounds.getMaxY() + offset.y + (sy[1] * j);
                    for (int i = this.d_i[0]; i <= this.d_i[1]; ++i)
                    {
                        final double x1 = bounds.getMinX() + offset.x
                                + (sx[0] * i);
                        final double x2 = bounds.getMaxX() + offset.x
                                + (sx[1] * i);
                        
                        final Point3d min = new Point3d(x1, y1, z1);
                        final Point3d max = new Point3d(x2, y2, z2);
                        
                        append(objs, numCopies, obj, min, max, String.format(
                                "[%d,%d,%d]", i, j, k));
                    }
                }
            }
        
        // A single copy is returned directly rather than wrapped, and append keeps the original
        // name in that case.
        if (objs.size() == 1)
            return objs.get(0);
        
        final FDSComposite group = new FDSComposite(obj.getName());
        group.taskAddAll(objs).run();
        return group;
    }
    
    /**
     * SneakyThrows lets a checked exception from clone propagate without appearing in the method
     * signature.
     */
    @SneakyThrows
    private static void append(final List<FDSObject> objs,
            final int totalNumCopies, final FDSObject baseObj,
            final Point3d newMin, final Point3d newMax, final String postFix)
    {
        // With unequal lower and upper steps a computed lower corner can pass the upper one, e.g.
        // sx {1, 0} at index 3 on x 0..2 gives x1 = 3 and x2 = 2.
        Rectifier.rectify(newMin, newMax);
        
        // Each copy is a clone of the base object whose box geometry is then replaced, so the base
        // object itself is not changed.
        final FDSObject clone = (FDSObject)baseObj.clone();
        clone.setGeom(new AABoxGeom(newMin, newMax, 0));
        
        /*
         * If the object will not be nested in a composite, then keep the
         * previous name.
         */
        if (totalNumCopies > 1)
            clone.taskSetName(clone.getName() + postFix).run();
        
        objs.add(clone);
    }
    
}
