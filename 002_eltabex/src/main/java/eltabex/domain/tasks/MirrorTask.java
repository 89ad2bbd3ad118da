/*
 * Mirrors objects across up to three axis-aligned planes. A single matrix is built in the
 * constructor, and TransformTask receives it for every iteration through getXFormForIteration.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Matrix4d;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.geom.Geometry;

import melvotra.geometry.Util;
import melvotra.units.UnitDouble;

public class MirrorTask extends TransformTask
{
    private final Matrix4d d_xform = new Matrix4d();

    public MirrorTask(PyroMod mediator, Collection<? extends IGeomSrc> objects, int mode, int n,
        UnitDouble xPlane, UnitDouble yPlane, UnitDouble zPlane)
    {
        super(mediator, objects, mode, n);

        // Each non-null plane multiplies in one reflection, z first, then y, then x. Each
        // reflection takes that axis as the normal and the negated plane position in Geometry.LU.
        // With all three planes null the matrix stays the identity.
        d_xform.setIdentity();
        if (zPlane != null)
            d_xform.mul(Util.mirrorMat(0, 0, 1, -zPlane.getValue(Geometry.LU)));

        if (yPlane != null)
            d_xform.mul(Util.mirrorMat(0, 1, 0, -yPlane.getValue(Geometry.LU)));

        if (xPlane != null)
            d_xform.mul(Util.mirrorMat(1, 0, 0, -xPlane.getValue(Geometry.LU)));
    }

    protected Matrix4d getXFormForIteration(int i)
    {
        return d_xform;
    }
}
