/*
 * Models a flat rectangular vent as a single axis-aligned quad, plus a material, an optional
 * normal vector and a selection flag. The constructors and setActualGeometry flatten a box along
 * one axis and build the quad with Prism.getFaceForBox. The bounding corners are always recomputed
 * from that quad. translate, scale, rotate and mirror reshape the quad and fire OBJECT_CHANGED so
 * listeners redraw. getInputRecords turns the current state into a VENT record, with XB bounds, an
 * IOR code taken from the normal, SURF_ID, colour and visibility. getGeometry hands the quad, and
 * a line for the normal if one is set, to a renderer.
 */
package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.Line;
import eltabex.legacy_2006_2.geom.PrimProps;
import eltabex.legacy_2006_2.geom.Prism;
import eltabex.legacy_2006_2.geom.Quad;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.scene3d.Point3D;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.util.ATask;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * The vent serves as its own and only face: each constructor puts this object into d_faces, and
 * the IFace methods answer for that single face.
 */
public class Vent extends AbstractFDSObject implements IFace {
    static final long serialVersionUID = 1;

    /**
     * Direction codes used as the IOR value. The sign gives the direction along the axis, and the
     * magnitude gives the axis: 1 for x, 2 for y, 3 for z. NORMAL_AUTO (0) means no explicit
     * normal, and IOR is then omitted.
     */
    public final static int NORMAL_AUTO = 0;

    public final static int NORMAL_XPOS = 1;

    public final static int NORMAL_XNEG = -1;

    public final static int NORMAL_YPOS = 2;

    public final static int NORMAL_YNEG = -2;

    public final static int NORMAL_ZPOS = 3;

    public final static int NORMAL_ZNEG = -3;

    /**
     * The vent's shape. getMinPoint and getMaxPoint derive the bounding corners from this quad
     * each time, so it is the only stored geometry.
     */
    private Quad d_quad;

    private Material d_material;

    /**
     * Null means automatic orientation; getFDSNormal then reports NORMAL_AUTO and getGeometry
     * draws no normal line.
     */
    private UnitPoint3D d_normal = null;

    /**
     * Transient, so the selection state is not carried through Java serialization.
     */
    private transient boolean d_selected;

    public final static int NUM_FACES = 1;

    /**
     * Creates a degenerate vent with both corners at the origin. All three extents are equal, so
     * the x-flat branch of the main constructor builds the quad.
     */
    public Vent(Material mat) {
        this(new UnitPoint3D(0, 0, 0, Geometry.GEOM_LENGTH_UNIT),
             new UnitPoint3D(0, 0, 0, Geometry.GEOM_LENGTH_UNIT), null, mat);
    }

    public Vent(String name, Material mat) {
        this(new UnitPoint3D(0, 0, 0, Geometry.GEOM_LENGTH_UNIT),
             new UnitPoint3D(0, 0, 0, Geometry.GEOM_LENGTH_UNIT), name, mat);
    }

    /**
     * The corners must be ordered per axis and at least one axis must have zero extent. The first
     * flat axis found in the order x, y, z picks the face index 0, 2 or 4 passed to getFaceForBox.
     * A box that is flat in no axis throws IllegalArgumentException.
     */
    public Vent(UnitPoint3D minPoint, UnitPoint3D maxPoint, String name,
                Material mat) {
        super(name);
        assert (
                  minPoint.xu().compareTo(maxPoint.xu()) <= 0 &&
                  minPoint.yu().compareTo(maxPoint.yu()) <= 0 &&
                  minPoint.zu().compareTo(maxPoint.zu()) <= 0);
        Unit u = Geometry.GEOM_LENGTH_UNIT;

        if (minPoint.xu().equals(maxPoint.xu())) {
            d_quad = Prism.getFaceForBox(minPoint.getValue(u),
                                         maxPoint.getValue(u),
                                         0, null);
        } else if (minPoint.yu().equals(maxPoint.yu())) {
            d_quad = Prism.getFaceForBox(minPoint.getValue(u),
                                         maxPoint.getValue(u),
                                         2, null);
        } else if (minPoint.zu().equals(maxPoint.zu())) {
            d_quad = Prism.getFaceForBox(minPoint.getValue(u),
                                         maxPoint.getValue(u),
                                         4, null);
        } else {
            throw new IllegalArgumentException(
                "Vent must be flat (i.e minX=maxX or minY=maxY or minZ=maxZ");
        }

        d_material = mat;

        d_faces = new Vector(NUM_FACES);
        d_faces.add(this);
    }


    /**
     * Uses the given quad directly as d_quad, with no flatness check. clone relies on this
     * constructor after copying the quad itself.
     */
    public Vent(Quad quad, String name, Material mat) {
        super(name);
        d_quad = quad;
        d_material = mat;

        d_faces = new Vector(NUM_FACES);
        d_faces.add(this);
    }

    /**
     * Unlike the constructor, this accepts a box of any thickness and collapses it onto the
     * mid-plane of its thinnest axis. Ties go to x, then y. For example, min (0,0,0) and max
     * (2,0.2,3) give yDiff 0.2, so y becomes 0.1 on both corners and face index 2 is used.
     */
    public void setActualGeometry(UnitPoint3D minPoint, UnitPoint3D maxPoint) {
        Unit u = Geometry.GEOM_LENGTH_UNIT;
        double xMin = minPoint.x(u);
        double xMax = maxPoint.x(u);
        double yMin = minPoint.y(u);
        double yMax = maxPoint.y(u);
        double zMin = minPoint.z(u);
        double zMax = maxPoint.z(u);

        assert (xMin <= xMax &&
                yMin <= yMax &&
                zMin <= zMax) : "Vent mins and maxes must be correctly specified";

        double xDiff = xMax - xMin;
        double yDiff = yMax - yMin;
        double zDiff = zMax - zMin;
        assert (xDiff >= 0 && yDiff >= 0 && zDiff >= 0);

        // Picks the smallest of the three extents; the equality tests below then find which axis
        // it came from.
        double smallestDiff = xDiff;
        if (yDiff < smallestDiff) {
            smallestDiff = yDiff;
        }
        if (zDiff < smallestDiff) {
            smallestDiff = zDiff;
        }

        // Flatten the vent along its thinnest dimension
        int faceIndex;
        if (smallestDiff == xDiff) {
            xMin = xMax = (xMax + xMin) * 0.5;
            faceIndex = 0;
        } else if (smallestDiff == yDiff) {
            yMin = yMax = (yMax + yMin) * 0.5;
            faceIndex = 2;
        } else {
            zMin = zMax = (zMax + zMin) * 0.5;
            faceIndex = 4;
        }

        d_quad = Prism.getFaceForBox(new Point3D(xMin, yMin, zMin),
                                     new Point3D(xMax, yMax, zMax),
                                     faceIndex, null);
        // Listeners are told after d_quad has been replaced, so anything they read sees the new
        // bounds.
        fireDomainEvent(this,
                        new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }


    public void setNormal(UnitPoint3D normal) {
        d_normal = normal;
        fireDomainEvent(this,
                        new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }

    public UnitPoint3D getNormal() {
        return d_normal;
    }

    /**
     * Always returns three entries: NORMAL_AUTO plus the negative and positive codes of the axis
     * in which the vent has zero extent, checked in the order x, y, z. A vent flat in z, from
     * (0,0,1) to (2,3,1), yields {0, -3, 3}.
     */
    protected int[] getPossibleNormalValues() {
        UnitPoint3D min = getMinPoint();

        UnitPoint3D max = getMaxPoint();

        int[] possibleValues = new int[3];

        possibleValues[0] = NORMAL_AUTO;

        if (min.xu().equals(max.xu())) {
            possibleValues[1] = NORMAL_XNEG;
            possibleValues[2] = NORMAL_XPOS;
        } else if (min.yu().equals(max.yu())) {
            possibleValues[1] = NORMAL_YNEG;
            possibleValues[2] = NORMAL_YPOS;
        } else {
            possibleValues[1] = NORMAL_ZNEG;
            possibleValues[2] = NORMAL_ZPOS;
        }

        return possibleValues;
    }

    /**
     * Accepts a code only if it is among the three values from getPossibleNormalValues, so a code
     * for an axis lying in the vent's plane is rejected.
     */
    public boolean isFDSNormalValid(int normal) {

        boolean match = false;

        int[] possible = getPossibleNormalValues();
        for (int m = 0; m < possible.length; m++) {
            if (possible[m] == normal) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a direction code to a unit axis vector stored in d_normal; NORMAL_AUTO clears it. A
     * code matching no case leaves d_normal unchanged, but the change event still fires.
     */
    public void setFDSNormal(int normal) {
        assert (isFDSNormalValid(normal));
        Unit u = Geometry.GEOM_LENGTH_UNIT;
        switch (normal) {
        case NORMAL_XPOS:
            d_normal = new UnitPoint3D(Geometry.VEC3D_XPOS, u);
            break;
        case NORMAL_XNEG:
            d_normal = new UnitPoint3D(Geometry.VEC3D_XNEG, u);
            break;
        case NORMAL_YPOS:
            d_normal = new UnitPoint3D(Geometry.VEC3D_YPOS, u);
            break;
        case NORMAL_YNEG:
            d_normal = new UnitPoint3D(Geometry.VEC3D_YNEG, u);
            break;
        case NORMAL_ZPOS:
            d_normal = new UnitPoint3D(Geometry.VEC3D_ZPOS, u);
            break;
        case NORMAL_ZNEG:
            d_normal = new UnitPoint3D(Geometry.VEC3D_ZNEG, u);
            break;
        case NORMAL_AUTO:
            d_normal = null;
            break;
        }

        fireDomainEvent(this,
                        new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }

    /**
     * Reverses setFDSNormal. A free vector, such as one left by rotate, is passed through
     * getClosestAxis and then compared with the six axis vectors. Any result that matches none of
     * them is reported as NORMAL_AUTO.
     */
    public int getFDSNormal() {
        if (d_normal == null) {
            return NORMAL_AUTO;
        }

        Vector3d normal = d_normal.getVector3dValue(Geometry.GEOM_LENGTH_UNIT);

        normal = getClosestAxis(normal);

        if (normal.equals(Geometry.VEC3D_XNEG)) {
            return NORMAL_XNEG;
        }
        if (normal.equals(Geometry.VEC3D_XPOS)) {
            return NORMAL_XPOS;
        }
        if (normal.equals(Geometry.VEC3D_YNEG)) {
            return NORMAL_YNEG;
        }
        if (normal.equals(Geometry.VEC3D_YPOS)) {
            return NORMAL_YPOS;
        }
        if (normal.equals(Geometry.VEC3D_ZNEG)) {
            return NORMAL_ZNEG;
        }
        if (normal.equals(Geometry.VEC3D_ZPOS)) {
            return NORMAL_ZPOS;
        }

        return NORMAL_AUTO;
    }

    /**
     * Sets the drawn length of the normal line to a quarter of the vent's largest extent. A 2 by 3
     * vent flat in z gives 3 * 0.25 = 0.75.
     */
    public double getNormalDistFromCenter() {
        Unit u = Geometry.GEOM_LENGTH_UNIT;
        Point3d
        min = getMinPoint().getPoint3dValue(u),
        max = getMaxPoint().getPoint3dValue(u);

        double
        xdiff = Math.abs(max.x - min.x),
        ydiff = Math.abs(max.y - min.y),
        zdiff = Math.abs(max.z - min.z);
        // Starting from the smallest positive double rather than zero keeps the result above zero
        // even when every extent is zero.
        double largest = Double.MIN_VALUE;
        if (xdiff > largest) {
            largest = xdiff;
        }
        if (ydiff > largest) {
            largest = ydiff;
        }
        if (zdiff > largest && zdiff > 0) {
            largest = zdiff;
        }

        return largest * .25;
    }

    /**
     * Builds the copy from a cloned quad, then imprint copies colour, events, detector flags and
     * normal, so the two vents share no mutable quad or normal.
     */
    public Object clone() {
        Vent clone = null;
        clone = new Vent((Quad) d_quad.clone(), super.getName(),
                         super.getMaterial());
        clone.imprint(this);
        return clone;
    }

    /**
     * Ignores anything that is not a Vent. The pause/resume pair wraps the copy, so setMaterial
     * and setColor do not each notify listeners; a single OBJECT_CHANGED is delivered at the end.
     */
    protected void imprint(Object baseObject) {
        if (!(baseObject instanceof Vent)) {
            return;
        }
        pauseUpdates(this, false);

        Vent obj = (Vent) baseObject;
        d_quad = (Quad) obj.d_quad.clone();
        setMaterial(obj.getMaterial());

        setColor(obj.getColor());

        // The event lists are replaced in place and deep-copied, so later edits to one vent's
        // activation events do not affect the other.
        Vector<ActivationEventList> existingEvents = obj.getEventsSeparatedByType();
        Vector<ActivationEventList> cloneEvents = getEventsSeparatedByType();
        cloneEvents.clear();

        for (ActivationEventList eventList :existingEvents) {
            cloneEvents.add((ActivationEventList)eventList.clone());
        }

        // Both detector slots, 0 and 1, are copied.
        setCanBeTriggeredByAnyHeatDetector(obj.getCanBeTriggeredByAnyHeatDetector(0), 0);
        setCanBeTriggeredByAnyHeatDetector(obj.getCanBeTriggeredByAnyHeatDetector(1), 1);

        // The normal is cloned rather than shared, because other code replaces or mutates d_normal
        // independently on each vent.
        if (obj.d_normal != null) {
            d_normal = (UnitPoint3D) obj.d_normal.clone();
        } else {
            d_normal = null;
        }

        resumeUpdates(this,
                      new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }

    /**
     * Undo record for a geometry edit. run snapshots the current corners and normal before the
     * edit; undo restores them. The inner d_normal shadows the vent's own field and stays null
     * when the vent had no normal, so undo then clears the normal again.
     */
    private class SaveGeomTask extends ATask {
        private UnitPoint3D d_min, d_max, d_normal;

        public SaveGeomTask(int est) {
            super(est, true);
        }

        /**
         * Updates are paused around the two setters, so the restore is reported together rather
         * than as two separate changes.
         */
        public void undo() {
            pauseUpdates(Vent.this);
            setActualGeometry(d_min, d_max);
            setNormal(d_normal);
            resumeUpdates(Vent.this);
        }

        public void run() {
            d_min = (UnitPoint3D) getMinPoint().clone();
            d_max = (UnitPoint3D) getMaxPoint().clone();
            if (getNormal() != null) {
                d_normal = (UnitPoint3D) getNormal().clone();
            }
        }
    }

    protected Task taskSaveGeometry() {
        return new SaveGeomTask(0);
    }

    /**
     * Moves the quad in place by the delta converted to the geometry length unit; the shape and
     * normal are unchanged.
     */
    protected void translate(UnitPoint3D delta) {
        Unit u = Geometry.GEOM_LENGTH_UNIT;

        d_quad.translate(delta.x(u), delta.y(u), delta.z(u));


        fireDomainEvent(this,
                        new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }

    /**
     * Scales both bounding corners about base, then rebuilds through setActualGeometry, which
     * flattens the result again on its thinnest axis. Negative factors are excluded by the
     * assertion, so the corners keep their order.
     */
    protected void scale(UnitPoint3D base, Tuple3d scale) {
        assert (scale.x >= 0 && scale.y >= 0 && scale.z >= 0);

        Unit lu = Geometry.GEOM_LENGTH_UNIT;
        Point3d base3d = base.getPoint3dValue(lu);
        Point3d
        ptMin = getMinPoint().getPoint3dValue(lu),
        ptMax = getMaxPoint().getPoint3dValue(lu);

        scalePoint(ptMin, base3d, scale);
        scalePoint(ptMax, base3d, scale);
        setActualGeometry(new UnitPoint3D(ptMin, lu), new UnitPoint3D(ptMax, lu));
    }

    /**
     * Rotates the two bounding corners about base, not all four quad corners. rectifyPoints then
     * turns them back into an ordered, flat box. A stored normal is rotated by the same matrix, so
     * it may no longer lie on an axis until getFDSNormal snaps it.
     */
    protected void rotate(UnitPoint3D base, Vector3d rotAxis, UnitDouble amount) {
        Unit lu = Geometry.GEOM_LENGTH_UNIT;

        Point3d base3d = base.getPoint3dValue(lu);
        Matrix3d rot = getRotateMat(rotAxis, amount);

        Point3d
        min = getMinPoint().getPoint3dValue(lu),
        max = getMaxPoint().getPoint3dValue(lu);

        rotatePoint(min, base3d, rot);
        rotatePoint(max, base3d, rot);

        rectifyPoints(min, max);

        Vector3d normal = null;
        if (getNormal() != null) {
            normal = getNormal().getVector3dValue(lu);
            rot.transform(normal);
        }

        // Pausing here lets the geometry change and the normal change reach listeners together,
        // not as two separate events.
        pauseUpdates(this);
        setActualGeometry(new UnitPoint3D(min, lu), new UnitPoint3D(max, lu));
        if (normal != null) {
            setNormal(new UnitPoint3D(normal, lu));
        }
        resumeUpdates(this);
    }

    /**
     * After the inherited rectifyPoints, the axis with the least extent is collapsed by moving min
     * onto max. This keeps the box flat after a rotation that turned it off its original plane.
     */
    protected void rectifyPoints(Point3d min, Point3d max) {
        super.rectifyPoints(min, max);

        double
        xdiff = max.x - min.x,
        ydiff = max.y - min.y,
        zdiff = max.z - min.z;
        double smallestDim = xdiff;
        if (ydiff < smallestDim) {
            smallestDim = ydiff;
        }
        if (zdiff < smallestDim) {
            smallestDim = zdiff;
        }

        if (smallestDim == xdiff) {
            min.x = max.x;
        } else if (smallestDim == ydiff) {
            min.y = max.y;
        } else if (smallestDim == zdiff) {
            min.z = max.z;
        }

    }

    /**
     * Reflects each quad corner across the plane at the given coordinate: plane 0 is x, plane 1 is
     * y, and otherwise z. Both branches of each corner compute 2*value - coord; for example, value
     * 5 with x 3 gives 7, and value 5 with x 8 gives 2.
     */
    protected void mirror(int plane, UnitDouble value) {
        Unit u = Geometry.GEOM_LENGTH_UNIT;
        Point3d corner0, corner1, corner2, corner3;
        Vector3d quadNormal = d_quad.getNormal();

        if (plane == 0) {
            if (value.getValue(u) > d_quad.getPoint(0).x) {
                corner0 = new Point3d(value.getValue(u) +
                                      (value.getValue(u) - d_quad.getPoint(0).x),
                                      d_quad.getPoint(0).
                        y, d_quad.getPoint(0).z);
            } else {
                corner0 = new Point3d(value.getValue(u) -
                                      (d_quad.getPoint(0).x - value.getValue(u)),
                                      d_quad.getPoint(0).
                        y, d_quad.getPoint(0).z);
            }

            if (value.getValue(u) > d_quad.getPoint(1).x) {
                corner1 = new Point3d(value.getValue(u) +
                                      (value.getValue(u) - d_quad.getPoint(1).x),
                                      d_quad.getPoint(1).
                        y, d_quad.getPoint(1).z);
            } else {
                corner1 = new Point3d(value.getValue(u) -
                                      (d_quad.getPoint(1).x - value.getValue(u)),
                                      d_quad.getPoint(1).
                        y, d_quad.getPoint(1).z);
            }

            if (value.getValue(u) > d_quad.getPoint(2).x) {
                corner2 = new Point3d(value.getValue(u) +
                                      (value.getValue(u) - d_quad.getPoint(2).x),
                                      d_quad.getPoint(2).
                        y, d_quad.getPoint(2).z);
            } else {
                corner2 = new Point3d(value.getValue(u) -
                                      (d_quad.getPoint(2).x - value.getValue(u)),
                                      d_quad.getPoint(2).
                        y, d_quad.getPoint(2).z);
            }

            if (value.getValue(u) > d_quad.getPoint(3).x) {
                corner3 = new Point3d(value.getValue(u) +
                                      (value.getValue(u) - d_quad.getPoint(3).x),
                                      d_quad.getPoint(3).
                        y, d_quad.getPoint(3).z);
            } else {
                corner3 = new Point3d(value.getValue(u) -
                                      (d_quad.getPoint(3).x - value.getValue(u)),
                                      d_quad.getPoint(3).
                        y, d_quad.getPoint(3).z);
            }

            // Equal x on corners 0 and 2 means the quad lies in a plane of constant x, so a
            // reflection in x flips which way it faces. A stored normal is negated to match.
            if (corner0.x == corner2.x) {
                quadNormal.negate();
                if (d_normal != null) {
                    Vector3d normal = d_normal.getValue(u).getV3d();
                    normal.negate();
                    d_normal = new UnitPoint3D(normal, u);
                }
            }
        } else if (plane == 1) {
            if (value.getValue(u) > d_quad.getPoint(0).y) {
                corner0 = new Point3d(d_quad.getPoint(0).x,
                                      value.getValue(u) +
                                      (value.getValue(u) - d_quad.getPoint(0).y),
                                      d_quad.getPoint(0).
                        z);
            } else {
                corner0 = new Point3d(d_quad.getPoint(0).x,
                                      value.getValue(u) -
                                      (d_quad.getPoint(0).y - value.getValue(u)),
                                      d_quad.getPoint(0).
                        z);
            }

            if (value.getValue(u) > d_quad.getPoint(1).y) {
                corner1 = new Point3d(d_quad.getPoint(1).x,
                                      value.getValue(u) +
                                      (value.getValue(u) - d_quad.getPoint(1).y),
                                      d_quad.getPoint(1).
                        z);
            } else {
                corner1 = new Point3d(d_quad.getPoint(1).x,
                                      value.getValue(u) -
                                      (d_quad.getPoint(1).y - value.getValue(u)),
                                      d_quad.getPoint(1).
                        z);
            }

            if (value.getValue(u) > d_quad.getPoint(2).y) {
                corner2 = new Point3d(d_quad.getPoint(2).x,
                                      value.getValue(u) +
                                      (value.getValue(u) - d_quad.getPoint(2).y),
                                      d_quad.getPoint(2).
                        z);
            } else {
                corner2 = new Point3d(d_quad.getPoint(2).x,
                                      value.getValue(u) -
                                      (d_quad.getPoint(2).y - value.getValue(u)),
                                      d_quad.getPoint(2).
                        z);
            }

            if (value.getValue(u) > d_quad.getPoint(3).y) {
                corner3 = new Point3d(d_quad.getPoint(3).x,
                                      value.getValue(u) +
                                      (value.getValue(u) - d_quad.getPoint(3).y),
                                      d_quad.getPoint(3).
                        z);
            } else {
                corner3 = new Point3d(d_quad.getPoint(3).x,
                                      value.getValue(u) -
                                      (d_quad.getPoint(3).y - value.getValue(u)),
                                      d_quad.getPoint(3).
                        z);
            }

            // Same test for the y reflection: a quad lying in a plane of constant y faces the
            // other way after mirroring, so its stored normal is negated.
            if (corner0.y == corner2.y) {
                quadNormal.negate();
                if (d_normal != null) {
                    Vector3d normal = d_normal.getValue(u).getV3d();
                    normal.negate();
                    d_normal = new UnitPoint3D(normal, u);
                }
            }
        } else {
            if (value.getValue(u) > d_quad.getPoint(0).y) {
                corner0 = new Point3d(d_quad.getPoint(0).x,
                                      d_quad.getPoint(0).y,
                                      value.getValue(u) +
                                      (value.getValue(u) - d_quad.getPoint(0).z));
            } else {
                corner0 = new Point3d(d_quad.getPoint(0).x,
                                      d_quad.getPoint(0).y,
                                      value.getValue(u) -
                                      (d_quad.getPoint(0).z - value.getValue(u)));
            }

            if (value.getValue(u) > d_quad.getPoint(1).y) {
                corner1 = new Point3d(d_quad.getPoint(1).x,
                                      d_quad.getPoint(1).y,
                                      value.getValue(u) +
                                      (value.getValue(u) - d_quad.getPoint(1).z));
            } else {
                corner1 = new Point3d(d_quad.getPoint(1).x,
                                      d_quad.getPoint(1).y,
                                      value.getValue(u) -
                                      (d_quad.getPoint(1).z - value.getValue(u)));
            }

            if (value.getValue(u) > d_quad.getPoint(2).y) {
                corner2 = new Point3d(d_quad.getPoint(2).x,
                                      d_quad.getPoint(2).y,
                                      value.getValue(u) +
                                      (value.getValue(u) - d_quad.getPoint(2).z));
            } else {
                corner2 = new Point3d(d_quad.getPoint(2).x,
                                      d_quad.getPoint(2).y,
                                      value.getValue(u) -
                                      (d_quad.getPoint(2).z - value.getValue(u)));
            }

            if (value.getValue(u) > d_quad.getPoint(3).y) {
                corner3 = new Point3d(d_quad.getPoint(3).x,
                                      d_quad.getPoint(3).y,
                                      value.getValue(u) +
                                      (value.getValue(u) - d_quad.getPoint(3).z));
            } else {
                corner3 = new Point3d(d_quad.getPoint(3).x,
                                      d_quad.getPoint(3).y,
                                      value.getValue(u) -
                                      (d_quad.getPoint(3).z - value.getValue(u)));
            }

            // Same test for the z reflection; the stored normal is negated when the quad lies in a
            // plane of constant z.
            if (corner0.z == corner2.z) {
                quadNormal.negate();
                if (d_normal != null) {
                    Vector3d normal = d_normal.getValue(u).getV3d();
                    normal.negate();
                    d_normal = new UnitPoint3D(normal, u);
                }
            }
        }

        // The reflected corners form a new quad in the same corner order. Reflection reverses the
        // winding relative to the mirrored axis.
        d_quad = new Quad(corner0, corner1, corner2, corner3, null);
        fireDomainEvent(this,
                        new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }


    /**
     * Yields exactly one element, this vent, through a fresh Vector each call.
     */
    public Iterator getVentIterator() {
        Vector v = new Vector();
        v.add(this);
        return v.iterator();
    }


    public String getFDSType() {
        return "VENT";
    }

    /**
     * Emits XB as xmin, xmax, ymin, ymax, zmin, zmax in the geometry length unit. IOR is emitted
     * only when the normal maps to an axis code. If the vent has activation events, the records
     * built from rec by getEventInputRecords are added instead of rec itself.
     */
    public void getInputRecords(Collection<FDSInputRecord> recs) {
        FDSInputRecord rec = new FDSInputRecord();
        rec.setType("VENT");

        Vector coords = new Vector(6);
        UnitPoint3D min = getMinPoint();
        UnitPoint3D max = getMaxPoint();
        Point3D
        minPoint = min.getValue(Geometry.GEOM_LENGTH_UNIT),
        maxPoint = max.getValue(Geometry.GEOM_LENGTH_UNIT);

        coords.add(new Double(minPoint.x));
        coords.add(new Double(maxPoint.x));
        coords.add(new Double(minPoint.y));
        coords.add(new Double(maxPoint.y));
        coords.add(new Double(minPoint.z));
        coords.add(new Double(maxPoint.z));
        rec.setValue("XB", coords);

        int normal = getFDSNormal();
        if (normal != Vent.NORMAL_AUTO) {
            rec.setValue("IOR", new Integer(normal));
        }

        rec.setValue("SURF_ID", d_material.getName());
        Color c = getColor();
        if (c != null) {
            // getRGBComponents gives floats in 0..1, copied to doubles for the RGB value.
            float[] rgb = c.getRGBComponents(null);
            Vector color = new Vector(3);
            color.add(new Double(rgb[0]));
            color.add(new Double(rgb[1]));
            color.add(new Double(rgb[2]));
            rec.setValue("RGB", color);
        }

        if (!isVisible()) {
            rec.setValue("COLOR", "INVISIBLE");
        }

        rec.setComment(getName());

        Collection eventRecords = getEventInputRecords(rec);
        if (eventRecords.size() != 0) {
            recs.addAll(eventRecords);
        } else {
            recs.add(rec);
        }
    }

    /**
     * Gives attribute names keyed 0 and 1 for each event type. For type 0, a material named
     * exactly OPEN uses T_OPEN and T_CLOSE; any other material uses T_ACTIVATE and T_DEACTIVATE.
     * Type 1 uses the heat pair, and any other type gets an empty map.
     */
    public Map getEventInputRecordMap(int eventType) {
        TreeMap recordMap = new TreeMap();
        if (eventType == 0) {
            if ("OPEN".equals(d_material.getName())) {
                recordMap.put(new Integer(0),
                              "T_OPEN");
                recordMap.put(new Integer(1),
                              "T_CLOSE");
            } else {
                recordMap.put(new Integer(0),
                              "T_ACTIVATE");
                recordMap.put(new Integer(1),
                              "T_DEACTIVATE");
            }
        } else if (eventType == 1) {
            recordMap.put(new Integer(0),
                          "HEAT_ACTIVATE");
            recordMap.put(new Integer(1),
                          "HEAT_DEACTIVATE");
        }
        return recordMap;
    }

    /**
     * Builds a throwaway Geometry holding only the quad, so the result is the component-wise
     * minimum of the quad's corners, wrapped in the length unit. Each call allocates anew.
     */
    public UnitPoint3D getMinPoint() {
        Geometry g = new Geometry();
        g.addQuad(d_quad);
        Point3D minPoint = g.getMinPoint();
        return new UnitPoint3D(minPoint.x, minPoint.y, minPoint.z,
                               Geometry.GEOM_LENGTH_UNIT);
    }

    /**
     * Same as getMinPoint but returns the component-wise maximum of the quad's corners.
     */
    public UnitPoint3D getMaxPoint() {
        Geometry g = new Geometry();
        g.addQuad(d_quad);
        Point3D maxPoint = g.getMaxPoint();
        return new UnitPoint3D(maxPoint.x, maxPoint.y, maxPoint.z,
                               Geometry.GEOM_LENGTH_UNIT);
    }

    public Quad getActualGeometry() {
        return d_quad;
    }

    /**
     * Adds a copy of the quad, carrying the vent's material and colour, so renderer changes to its
     * properties leave d_quad alone. With a normal set, it also adds a black line from the box
     * centre along the normal, scaled by getNormalDistFromCenter. For a 2 by 3 vent at z=1 with
     * normal (0,0,1), that line runs from (1,1.5,1) to (1,1.5,1.75).
     */
    public void getGeometry(Geometry g) {
        Quad q1 = (Quad) d_quad.clone();
        q1.setProps(new PrimProps(getMaterial(), getColor()));
        g.addQuad(q1);
        UnitPoint3D normalU = getNormal();
        if (normalU != null) {
            Unit u = Geometry.GEOM_LENGTH_UNIT;
            Vector3d normal = normalU.getVector3dValue(u);

            UnitPoint3D
            min = getMinPoint(),
            max = getMaxPoint();
            Point3d mid = new Point3d();
            mid.add(min.getPoint3dValue(u), max.getPoint3dValue(u));
            mid.scale(0.5f);

            // The normal is used as stored, without normalising; a non-unit normal lengthens or
            // shortens the drawn line accordingly.
            Point3d normalEndpoint = new Point3d(normal);
            normalEndpoint.scale(getNormalDistFromCenter());
            normalEndpoint.add(mid);

            g.addLine(new Line(mid,
                               normalEndpoint,
                               normal,
                               new PrimProps(null, Color.BLACK)));
        }
    }


    public int getNumFaces() {
        return NUM_FACES;
    }

    public void setMaterial(Material mat) {
        d_material = mat;
        fireDomainEvent(this,
                        new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }

    public Material getMaterial() {
        return d_material;
    }

    /**
     * A vent has one face, so the index is ignored and the shared material is replaced.
     */
    public void setMaterial(int faceIndex, Material mat) {
        d_material = mat;
        fireDomainEvent(this,
                        new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }

    /**
     * The index is ignored, since the single material covers every face.
     */
    public Material getMaterial(int faceIndex) {
        return d_material;
    }

    public boolean isUniformMaterial() {
        return true;
    }

    public void setSelected(boolean selected) {
        d_selected = selected;
        fireDomainEvent(this,
                        new FDSObjectDomainEvent(this, PyroDomainEvent.SELECTION_CHANGED));
    }

    public boolean isSelected() {
        return d_selected;
    }

    public boolean isRasterizable() {
        return false;
    }

    public boolean isSolid() {
        return false;
    }

    /**
     * Joins the four corners with the normal, which prints as null when unset, and the material
     * name. Two vents with the same shape, orientation and material give the same string, whatever
     * their names or events.
     */
    public String getPropertyHashString() {
        String s = "";
        s += d_quad.getPoint(0).x + "," + d_quad.getPoint(0).y + "," +
            d_quad.getPoint(0).z + ";";
        s += d_quad.getPoint(1).x + "," + d_quad.getPoint(1).y + "," +
            d_quad.getPoint(1).z + ";";
        s += d_quad.getPoint(2).x + "," + d_quad.getPoint(2).y + "," +
            d_quad.getPoint(2).z + ";";
        s += d_quad.getPoint(3).x + "," + d_quad.getPoint(3).y + "," +
            d_quad.getPoint(3).z + ";";
        s += d_normal + ";";
        s += d_material.getName();

        return s;
    }

    /**
     * Two vents are equal when quad, material, per-type event lists, name and normal all match.
     * Name and normal are compared so that two nulls count as equal. Colour, visibility and
     * selection are not compared.
     */
    public boolean equals(Object obj) {
        if (! (obj instanceof Vent)) {
            return false;
        }
        Vent v = (Vent) obj;

        Vector allEventsThis = getEventsSeparatedByType();
        Vector allEventsThat = v.getEventsSeparatedByType();

        if (d_quad.equals(v.d_quad) &&
            d_material.equals(v.d_material) &&
            allEventsThis.equals(allEventsThat) &&
            (getName() == null ? v.getName() == null : getName().equals(v.getName())) &&
            (d_normal == null ? v.d_normal == null : d_normal.equals(v.d_normal))) {
            return true;
        }
        return false;

    }

    public UnitPoint3D[] getVerts() {
        return null;
    }


    public FDSObject getAttachedObj() {
        return this;
    }

    public IFDSFragGenerator getFDSFragGenerator() {
        return null;
    }

    public IFDSFragGenerator getInteriorFragGenerator() {
        return null;
    }


    public String getTypeDescription() {
        return "Vent";
    }

}
