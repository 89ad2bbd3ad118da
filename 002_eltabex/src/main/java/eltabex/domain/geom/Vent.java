package eltabex.domain.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.domain.ExSpec;
import eltabex.domain.GeomUtil;
import eltabex.domain.IGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.geom.PrimProps;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.scene3d.Rectifier;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.AUndoableTask;
import melvotra.util.AcceptAllFilter;
import melvotra.util.HashPool;
import melvotra.util.IObjectFilter;
import melvotra.util.Task;

/**
 * This class represents flow vents in FDS. The Vent's normal, fire spread, texture origin and
 * opening properties are stored per instance.
 */
public class Vent extends AFDSObject
{
    /*
     * Constants
     */
    static final long serialVersionUID = 1l;
    /** When set, this flag causes the FDSObject to be rendered as an outline. */
    public static final int OPTION_OUTLINE = 0x1;
    /**
     * Every option bit must be OR'd in here, or filterOptions drops it.
     */
    public static final int ALL_OPTIONS = OPTION_OUTLINE;
    public static final int DEF_OPTIONS = 0;

    /**
     * A helper property that simply gets and sets an option of a Vent.
     */
    public static class OptionProp extends FDSComposite.AObjectProp<Vent, Boolean>
    {
        private final int d_option;

        public OptionProp(int option)
        {
            super(Vent.class);
            d_option = option;
        }

        public void set(Vent obj, Boolean prop)
        {
            obj.setOptions(d_option, prop);
        }

        public Object get(Vent obj)
        {
            return obj.getOptions(d_option);
        }
    }

    /*
     * Fields
     */
    private AARectangle d_quad;
    private Vector3d d_normal;
    // the surface of the vent
    private Surface d_surf;
    // here the origin of the texture is described by the object.
    private TexOrigin d_texOrigin;
    // may be null
    private FireSpread d_fireSpread;
    // if this is non-null, this indicates that the vent will be an opening
    private OpenProps d_openProps;

    /*
     * Constructors
     */
    public Vent(String name, Surface mat)
    {
        // The default is a 1 by 1 rectangle at plane value 0.
        this(name, mat, new AARectangle((byte) 2, 0, 0, 0, 1, 1));
    }

    public Vent(String name, Surface mat, AARectangle geom)
    {
        super(name);
        d_quad = geom;
        d_surf = mat;
        // Only a VentGeom carries a normal, so a plain rectangle starts with none. Fire spread
        // starts null even when a VentGeom is passed.
        d_normal = (geom instanceof VentGeom) ? ((VentGeom) geom).normal : null;
        d_fireSpread = null;
        d_texOrigin = TexOrigin.defaultWorld();
        setOptions(DEF_OPTIONS, true);
    }

    public static IObjectFilter<Surface> getSurfaceFilter()
    {
        return (IObjectFilter) new AcceptAllFilter();
    }

    private static int filterOptions(int options)
    {
        return options & ALL_OPTIONS;
    }

    // options
    /**
     * See the constants in this class for info.
     */
    public void setOptions(int options, boolean set)
    {
        // Bits outside ALL_OPTIONS are masked off, so this cannot change the other flags held by
        // the base class.
        setFlags(filterOptions(options), set);
    }

    public boolean getOptions(int options)
    {
        return testFlags(filterOptions(options));
    }

    public int getSetOptions()
    {
        // Only option bits are reported, not the other flags set on the object.
        return filterOptions(super.getSetFlags());
    }

    // normal
    public void setNormal(Vector3d normal)
    {
        d_normal = normal;
        changedEvt();
    }

    public Vector3d getNormal()
    {
        return d_normal;
    }

    public TexOrigin getTextureOrigin()
    {
        return d_texOrigin;
    }

    public void setTextureOrigin(TexOrigin origin)
    {
        d_texOrigin = origin;
        changedEvt();
    }

    // getter for how far from the center the normal's end point should be placed.
    public double getNormalDistFromCenter()
    {
        Unit longUnit = Geometry.LU;
        AABox bounds = new AABox();
        this.getGeom().getBoundingBox(bounds);
        return getNormalDistFromCenter(bounds);
    }

    // a quarter of the largest extent of the bounds
    public static double getNormalDistFromCenter(AABox bounds)
    {
        Point3d min = bounds.getMin();
        Point3d max = bounds.getMax();
        double xdiff = Math.abs(max.x - min.x);
        double ydiff = Math.abs(max.y - min.y);
        double zdiff = Math.abs(max.z - min.z);
        // start largest near zero as a limit case when dealing with a plane
        double largest = Double.MIN_VALUE;
        if (xdiff > largest)
            largest = xdiff;
        if (ydiff > largest)
            largest = ydiff;
        if (zdiff > largest && zdiff > 0)
            largest = zdiff;
        // Example: extents 4 x 2 x 0 give 1.0. A box with zero size in every axis gives 0, because
        // a quarter of Double.MIN_VALUE rounds to 0.
        return 0.25f * largest;
    }

    // open-related methods
    public void setOpenProps(OpenProps props)
    {
        d_openProps = props;
        changedEvt();
    }

    public OpenProps getOpenProps()
    {
        return d_openProps;
    }

    public Surface getSurface()
    {
        return d_surf;
    }

    public void setSurface(Surface surf)
    {
        // Assigning the same surface raises no change event.
        if (d_surf == surf)
            return;
        d_surf = surf;
        changedEvt();
    }

    public IFDSObjProps getFragGenerator()
    {
        return null;
    }

    public static class VentGeom extends AARectangle
    {
        public final Vector3d normal;
        public final FireSpread fireSpread;

        public VentGeom(Vent vent)
        {
            // This is a snapshot of the vent. The normal vector and fire spread are shared by
            // reference, not copied.
            this(vent.d_quad, vent.d_normal, vent.d_fireSpread);
        }

        public VentGeom(AARectangle rect, Vector3d normal, FireSpread spread)
        {
            super(rect.d_plane, rect.d_planeVal, rect.d_minx, rect.d_miny, rect.d_maxx, rect.d_maxy);
            this.normal = normal;
            this.fireSpread = spread;
        }

        @Override
        public IGeom optimize(HashPool<Point3d> pool)
        {
            // Returning this keeps the result a VentGeom, so the normal and fire spread are kept.
            return this;
        }

        @Override
        public IDOG getDOG()
        {
            return IDOG.ALIGNED;
        }

        @Override
        public IGeom transform(Matrix4d xform)
        {
            AABox bounds = new AABox();
            super.getBoundingBox(bounds);

            // only the transformed bounding box is kept, so rotation isn't supported
            Point3d newMin = Util3D.xform(xform, bounds.getMin());
            Point3d newMax = Util3D.xform(xform, bounds.getMax());
            // A mirroring transform can leave newMin above newMax, so the corners are put in order
            // before the rectangle is built.
            Rectifier.rectify(newMin, newMax);

            Vector3d newNormal = normal;
            if (normal != null)
            {
                newNormal = Util3D.xform(xform, normal);
                // The transform may scale the normal, so it is brought back to unit length.
                newNormal.normalize();
            }

            FireSpread newFireSpread = fireSpread;
            if (fireSpread != null)
            {
                // The fire-spread source moves with the geometry, and its rate is unchanged.
                UnitPoint3D newFSOrigin = Geometry.xform(xform, fireSpread.d_source);
                newFireSpread = new FireSpread(newFSOrigin, fireSpread.d_spreadRate);
            }

            return new VentGeom(AARectangle.construct(newMin, newMax), newNormal, newFireSpread);
        }

        @Override
        public int getNumPrims(int types)
        {
            int count = 0;
            // one face, plus the normal line if there is one
            if ((types & 1) != 0)
                count += 1;
            if ((types & 2) != 0 && normal != null)
                count += 1;
            return count;
        }

        @Override
        public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform,
                double errorTol)
        {
            super.explode(prims, parentXform, errorTol);
            // if we have a normal, add it as a line segment.
            if (normal != null)
            {
                AABox bb = super.getBoundingBox(new AABox());
                Point3d mid = Util3D.getMidPoint(bb.getMin(), bb.getMax());
                Point3d normalEndpoint = new Point3d(normal);
                // The segment's length is a quarter of the largest extent only when the normal has
                // unit length. setNormal does not normalize it, but transform does.
                normalEndpoint.scale(Vent.getNormalDistFromCenter(bb));
                normalEndpoint.add(mid);
                prims.add(new LineSeg(mid, normalEndpoint));
            }
            return prims;
        }
    }

    public IGeomSrc.DisplayGeom getDisplayGeom(IGeomSrc.DisplayProps drawProps)
    {
        VentGeom geom = getGeom();
        Color color = getColors()[0];

        // note that we don't use the DisplayProps.
        PrimProps faceProps = new PrimProps(getSurface(), d_texOrigin, color);

        // one prop for the face, plus a line prop for the normal when there is one
        PrimProps[] props =
                (geom.getNumPrims(7) == 1) ? new PrimProps[] { faceProps }
                        : new PrimProps[] { faceProps, PrimProps.linePrimProps(Color.BLACK) };

        // make a basic geometry for the Vent
        IGeomSrc.DisplayGeom dispGeom = new IGeomSrc.DisplayGeom(geom, props);
        // see if I should muck with it
        if (getOptions(OPTION_OUTLINE))
            dispGeom = GeomUtil.convertToOutline(dispGeom);
        return dispGeom;
    }

    public VentGeom getGeom()
    {
        // A new VentGeom is built on every call, so replacing its geometry does not change the
        // vent until setGeom is called.
        return new VentGeom(this);
    }

    public void setGeom(IGeom quad0)
    {
        if (quad0 instanceof VentGeom)
        {
            VentGeom vg = (VentGeom) quad0;
            d_quad = new AARectangle(vg.d_plane, vg.d_planeVal, vg.d_minx, vg.d_miny, vg.d_maxx,
                    vg.d_maxy);
            d_normal = vg.normal;
            d_fireSpread = vg.fireSpread;
            changedEvt();
        }
        // a plain rectangle keeps the current normal and fire spread
        else if (quad0 instanceof AARectangle)
        {
            // clampFireSpread raises its own change event through setFireSpread. Pausing groups it
            // with the event below.
            pauseUpdates();
            d_quad = (AARectangle) quad0;
            // make sure the fire-spread origin didn't get left on a totally different plane
            clampFireSpread();
            changedEvt();
            resumeUpdates();
        }
    }

    // clamps the fire spread origin to the rectangle of the vent
    private void clampFireSpread()
    {
        // do nothing if firespread is null
        if (d_fireSpread == null)
            return;

        Unit u = d_fireSpread.d_source.getUnit();
        Point3d o = d_fireSpread.d_source.getPoint3dValue(u);
        AABox bb = new AABox();
        this.getGeom().getBoundingBox(bb);
        Point3d min = bb.getMin();
        Point3d max = bb.getMax();

        // Each coordinate is pulled into the vent's bounding box, which is flat along the
        // rectangle's plane. On a vent at z = 2 spanning x 0..1, a source at (3, 0.5, 5) becomes
        // (1, 0.5, 2).
        if (o.x < min.x)
            o.x = min.x;
        else if (o.x > max.x)
            o.x = max.x;

        if (o.y < min.y)
            o.y = min.y;
        else if (o.y > max.y)
            o.y = max.y;

        if (o.z < min.z)
            o.z = min.z;
        else if (o.z > max.z)
            o.z = max.z;

        // A new FireSpread is built rather than editing the old one. The spread rate is kept.
        setFireSpread(new FireSpread(new UnitPoint3D(o, u), d_fireSpread.d_spreadRate));
    }

    // fire spread
    public void setFireSpread(FireSpread spread)
    {
        d_fireSpread = spread;
        changedEvt();
    }

    public FireSpread getFireSpread()
    {
        return d_fireSpread;
    }

    public static boolean isValidFireSpreadSurf(Surface surf)
    {
        // surf must be non-null. Only a burner surface, or a layered surface whose reaction is a
        // Fuel.ManualReac, qualifies.
        if (surf.getSurfDesc() instanceof BurnerSurfDesc)
            return true;
        if (surf.getSurfDesc() instanceof LayeredSurfDesc)
        {
            LayeredSurfDesc desc = (LayeredSurfDesc) surf.getSurfDesc();
            return desc.d_iReac instanceof Fuel.ManualReac;
        }
        return false;
    }

    public boolean takeDepSnapshot(DepSnapshot deps)
    {
        // get all the parents' dependencies
        boolean result = super.takeDepSnapshot(deps);
        // The surface is always a dependency. Species become dependencies only while the vent is
        // an opening.
        result |= deps.add(this, d_surf);
        // get the openprops if we have 'em
        if (d_openProps != null)
            result |= deps.add(this, d_openProps.species.keySet());
        return result;
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
    {
        // When the surface is being replaced, the candidates are narrowed to Surfaces. When a
        // species is being replaced, they are narrowed to ExSpecs.
        if (old == d_surf)
        {
            Util.removeAllNotOfType(objs, Surface.class, true);
        }
        else if (old instanceof ExSpec)
        {
            Util.removeAllNotOfType(objs, ExSpec.class, false);
        }
    }

    public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement)
    {
        if (old instanceof Surface)
            return new AReplaceRefTask<Surface>(old, replacement)
            {
                protected void set(Surface obj)
                {
                    setSurface(obj);
                }
            };
        else if (old instanceof ExSpec)
        {
            // Species dependencies are only recorded when open props exist, so an ExSpec reference
            // implies they are set.
            assert d_openProps != null;
            return new AUndoableTask()
            {
                private OpenProps d_props;

                public void run()
                {
                    // The prior props are saved here and restored as a whole by undo.
                    d_props = Vent.this.d_openProps;
                    // make a map without the old species
                    Map<ExSpec, UnitDouble> newSpecs =
                            new IdentityHashMap<ExSpec, UnitDouble>(Vent.this.d_openProps.species);
                    // replace it with the new one or remove it
                    if (replacement != null)
                    {
                        // how a replacement works: if there was a duplicate, the mass is added.
                        UnitDouble oldMassFrac = Vent.this.d_openProps.species.get(old);
                        // get the new mass fraction
                        UnitDouble newMassFrac = Vent.this.d_openProps.species.get(replacement);
                        // add to the new mass fraction if need be
                        if (newMassFrac != null)
                        {
                            oldMassFrac = newMassFrac.add(oldMassFrac);
                        }
                        newSpecs.put((ExSpec) replacement, oldMassFrac);
                    }
                    // make sure we remove the old
                    newSpecs.remove(old);
                    // set the vent's new props
                    Vent.this.setOpenProps(new OpenProps(Vent.this.d_openProps.temp,
                            Vent.this.d_openProps.pressure, newSpecs));
                }

                public void undo()
                {
                    // The saved reference is cleared once the props are restored.
                    OpenProps props = d_props;
                    d_props = null;
                    Vent.this.setOpenProps(props);
                }
            };
        }
        else
            return super.taskReplaceDep(old, replacement);
    }

    /*
     * This class is not immutable. The species map can be modified by anyone who has access to
     * it.
     */
    /** This class contains properties pertinent to a Vent that is to be treated like an opening. */
    public static class OpenProps implements Serializable
    {
        static final long serialVersionUID = 1l;
        /**
         * The species map is Collections.EMPTY_MAP, which is immutable, so DEFAULT.species cannot
         * be added to. Temperature is null and pressure is zero.
         */
        public static final OpenProps DEFAULT = new OpenProps(null,
                new TimeBasedValue<UnitDouble>(new UnitDouble(0.0, SIUS.unit(UnitSystem.PRESSURE)),
                        TimeFunction.newDefault()), Collections.EMPTY_MAP);
        public final UnitDouble temp;
        /**
         * This map is not copied, so edits made through it show up in every holder of this
         * OpenProps.
         */
        public final Map<ExSpec, UnitDouble> species;
        public final TimeBasedValue<UnitDouble> pressure;

        public OpenProps(UnitDouble temp, TimeBasedValue<UnitDouble> pressure,
                Map<ExSpec, UnitDouble> species)
        {
            this.temp = temp;
            this.species = species;
            this.pressure = pressure;
        }
    }

    // basic DOM stuff, inherited from FDSComposite

    public static final FDSComposite.IObjectProp fireSpreadProp =
            new FDSComposite.AObjectProp<Vent, FireSpread>(Vent.class)
            {
                public void set(Vent obj, FireSpread prop)
                {
                    obj.setFireSpread(prop);
                }

                public Object get(Vent obj)
                {
                    return obj.getFireSpread();
                }
            };

    public static final FDSComposite.IObjectProp texOriginProp =
            new FDSComposite.AObjectProp<Vent, TexOrigin>(Vent.class)
            {
                public void set(Vent obj, TexOrigin prop)
                {
                    obj.setTextureOrigin(prop);
                }

                public Object get(Vent obj)
                {
                    return obj.getTextureOrigin();
                }
            };

    public static final FDSComposite.IObjectProp surfProp =
            new FDSComposite.AObjectProp<Vent, Surface>(Vent.class)
            {
                public void set(Vent obj, Surface prop)
                {
                    obj.setSurface(prop);
                }

                public Object get(Vent obj)
                {
                    return obj.getSurface();
                }
            };
}
