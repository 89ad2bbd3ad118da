/*
 * Holds a texture-origin point and a flag saying whether the point is measured from an object's
 * bounding-box minimum or from the world origin. getWorld resolves an object-relative point into
 * world space, and toWorld wraps that result in a new world-space origin. equals and hashCode
 * compare both fields.
 */
package eltabex.domain.geom;

import java.io.Serializable;

import eltabex.domain.IGeomSrc;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitPoint3D;
import melvotra.util.theUtil;

/**
 * <p>
 * This class is a way to store texture origins.  It knows if the origin is specified in
 * world or local object space.</p>
 */
public class TexOrigin implements Serializable
{
    static final long serialVersionUID = 1l;
    public static final UnitPoint3D DEF_LOC = Geometry.UP3D_ZERO;
    // world and local, identity system
    public static final TexOrigin DEF_WORLD = new TexOrigin(DEF_LOC, false);
    public static final TexOrigin DEF_LOCAL = new TexOrigin(DEF_LOC, true);

    private final UnitPoint3D d_loc;
    private final boolean d_relativeToObj;

    public TexOrigin(UnitPoint3D loc, boolean relToObj)
    {
        d_loc = loc;
        d_relativeToObj = relToObj;
    }

    public static TexOrigin defaultWorld()
    {
        // Returns the shared constant, so every call gives the same instance.
        return DEF_WORLD;
    }

    public static TexOrigin defaultLocal()
    {
        return DEF_LOCAL;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof TexOrigin))
            return false;
        TexOrigin to = (TexOrigin) obj;
        if (d_relativeToObj == to.d_relativeToObj && d_loc.equals(to.d_loc))
            return true;
        else
            return false;
    }

    public int hashCode()
    {
        // Uses the same two fields that equals compares, so equal origins hash alike.
        return theUtil.hashCode(d_relativeToObj) + d_loc.hashCode();
    }

    // if this is a local transformation, make it a world transform instead.
    public TexOrigin toWorld(IGeomSrc obj)
    {
        // A world origin is returned as is, and obj is never consulted.
        if (!d_relativeToObj)
            return this;
        return new TexOrigin(getWorld(obj), false);
    }

    public UnitPoint3D getLocal()
    {
        return d_loc;
    }

    public UnitPoint3D getWorld(IGeomSrc obj)
    {
        return getWorld(obj.getGeom());
    }

    public UnitPoint3D getWorld(IGeom obj)
    {
        // Example: a local point (1,2,0) on an object whose bounds minimum is (3,0,5) resolves to
        // (4,2,5).
        if (d_relativeToObj)
        {
            AABox bounds = new AABox();
            obj.getBoundingBox(bounds);
            // The bounds minimum is wrapped in Geometry.LU so that both operands carry units
            // before adding.
            return d_loc.add(new UnitPoint3D(bounds.getMin(), Geometry.LU));
        }
        else
            return d_loc;
    }

    public boolean isRelativeToObj()
    {
        return d_relativeToObj;
    }
}
