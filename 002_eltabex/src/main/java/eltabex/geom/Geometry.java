package eltabex.geom;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitPoint3D;
import melvotra.util.HashPool;

/**
 * Basic geometry structures, processing functions, and policies
 */
public class Geometry implements Serializable {
    /**
     * Fixed so that instances serialized earlier keep deserializing; changing it makes them fail
     * with InvalidClassException.
     */
    static final long serialVersionUID = 1;

    /**
     * Length Unit for Internal Representation and Computation
     */
    public static final Unit LU = SI.METER;

    /**
     * Angular Unit for Internal Representation and Computation
     */
    public static final Unit AU = SI.RADIAN;


    /**
     * The global static 'identity', default UnitPoint3D
     */
    public static final UnitPoint3D UP3D_ZERO = new UnitPoint3D(0, 0, 0, LU);


    /**
     * A global pool of shared Point3d instances
     */
    public static final HashPool<Point3d> P3D_POOL = new HashPool<Point3d>();





    /**
     * Returns a new UP3D constructed by transforming the given UP3D by the given Matrix4d
     */
    public static UnitPoint3D xform(Matrix4d xform, UnitPoint3D p) {
        // The matrix is applied to the point in meters, so its translation terms are meters. The
        // result goes back to the point's own unit: (1000, 0, 0) mm moved by +1 in x gives 2 m,
        // returned as (2000, 0, 0) mm.
        Point3d p3d = p.getPoint3dValue(LU);
        xform.transform(p3d);
        Converter converter = LU.getConverterTo(p.getUnit());
        return new UnitPoint3D(
            converter.convert(p3d.x), converter.convert(p3d.y), converter.convert(p3d.z),
            p.getUnit());
    }



}
