/*
 * PartCloud describes a particle cloud: an axis-aligned box region, a particle reference, a
 * strategy for the initial droplet count, a density and a static flag. It displays as a fixed
 * translucent box and supplies no rasterization fragments. The initial droplet count is either a
 * constant or a droplet density multiplied by the box volume. The particle is tracked as a
 * dependency, and replacing it with null removes the cloud from its parent. Static property
 * descriptors bind the getters and setters for composite editing.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.IGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.particle.Particle;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.geom.PrimProps;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.BlockGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitDouble;
import melvotra.util.Task;

public class PartCloud extends AFDSObject implements IDirectDependent {
    static final long serialVersionUID = 1L;
    /**
     * The one color used for display and returned by getColors; its alpha of 0.2 makes the box
     * translucent.
     */
    private static final Color s_defColor = new Color(0.7f, 0.7f, 0.9f, 0.2f);

    private AABoxGeom        d_geom;
    private Particle         d_particle;
    private IDropletCount    d_initDropCount;
    private UnitDouble       d_density;
    private boolean          d_isStatic;

    public PartCloud()
    {
        // The default cloud is a zero-size box at the origin with no particle.
        this(Intl.__("Particle Cloud"),
             null,
             new AABoxGeom(GeomConstants.PNT3D_ORIGIN,
                              GeomConstants.PNT3D_ORIGIN,
                              0));
    }

    public PartCloud(String   desc,
                     Particle part,
                     AABoxGeom geom)
    {
        super(desc);

        d_geom          = geom;
        d_particle      = part;
        // New clouds count droplets by density and start with a density of 1.0 in SI density
        // units.
        d_initDropCount = new DropDensityCount();
        d_density       = SIUS.newud(1.0, UnitSystem.DENSITY);
        d_isStatic      = false;
    }

    public Particle getParticle()
    {
        return(d_particle);
    }

    public void setParticle(Particle part)
    {
        d_particle = part;
        changedEvt();
    }

    public IDropletCount getInitDrops()
    {
        return(d_initDropCount);
    }

    public void setInitDrops(IDropletCount numInitDrops)
    {
        d_initDropCount = numInitDrops;
        changedEvt();
    }

    public UnitDouble getDensity()
    {
        return(d_density);
    }

    public void setDensity(UnitDouble mass)
    {
        d_density = mass;
        changedEvt();
    }

    public boolean isStatic()
    {
        return(d_isStatic);
    }

    public void setStatic(boolean isStatic)
    {
        d_isStatic = isStatic;
        changedEvt();
    }

    /**
     * Equality compares the static flag, density, droplet-count strategy and particle, with the
     * particle compared null-safely. Geometry and description are not compared.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PartCloud))
            return(false);

        PartCloud partCloud = (PartCloud)obj;
        
        if (d_isStatic == partCloud.isStatic()           &&
            d_density.equals(partCloud.getDensity())     &&
            d_initDropCount.equals(partCloud.getInitDrops()) &&
            Objects.equals(d_particle, partCloud.getParticle()))
            return true;

        return false;
       
    }

    /**
     * Colors are fixed, so this setter ignores its arguments.
     */
    public void setColors(Color... c)
    {}

    public Color[] getColors()
    {
        return(new Color[] {s_defColor});
    }

    /**
     * Null means the cloud produces no rasterization fragments.
     */
    public IFDSObjProps getFragGenerator()
    {
        return(null);
    }

    public boolean takeDepSnapshot(DepSnapshot deps)
    {
        boolean result = super.takeDepSnapshot(deps);

        // The only dependency added here is the particle, and only when one is set.
        if (d_particle != null)
            result |= deps.add(this, d_particle);

        return(result);
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T          old,
                                                                  Set<T>     objs)
    {
        // Matches the current particle by identity and limits its replacements to Particle
        // instances.
        if (old == d_particle)
            Util.removeAllNotOfType(objs, Particle.class, false);
        else
            super.removeInvalidReplacements(old, objs);
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        if (!(old instanceof Particle))
            return(super.taskReplaceDep(old, replacement));

        Particle pold  = (Particle)old,
                 prepl = (Particle)replacement;

        // Replacing the particle with null removes the whole cloud when it has a parent; without a
        // parent, the particle reference is simply set to null.
        if ( (prepl == null)
          && (getParent() != null))
            return(getParent().taskRemove(this, null));

        return(new AReplaceRefTask<Particle>(old, replacement) {
           protected void set(Particle obj) { setParticle(obj); }
        });
    }

    public IGeomSrc.DisplayGeom getDisplayGeom(IGeomSrc.DisplayProps drawProps)
    {
        return(new IGeomSrc.DisplayGeom(getGeom(), new PrimProps[] { new PrimProps(s_defColor) } ));
    }

    /**
     * Returns the stored box if it is already a BlockGeom; otherwise wraps its min and max in a
     * new BlockGeom.
     */
    public AABoxGeom getGeom()
    {
        return(d_geom instanceof BlockGeom ? d_geom :
               new BlockGeom(d_geom.min, d_geom.max, (short)0));
    }

    public void setGeom(IGeom geom)
    {
        // Geometry that is not an AABoxGeom is ignored silently, with no change event.
        if (!(geom instanceof AABoxGeom))
            return;

        d_geom = (AABoxGeom)geom.optimize(Geometry.P3D_POOL);

        changedEvt();
    }

    /**
     * Volume is the product of the stored box extents, in SI volume units. Example: 2 by 3 by 0.5
     * gives 3.
     */
    public UnitDouble getVolume()
    {
        double delX = d_geom.max.x-d_geom.min.x;
        double delY = d_geom.max.y-d_geom.min.y;
        double delZ = d_geom.max.z-d_geom.min.z;

        return(new UnitDouble(delX*delY*delZ, SIUS.unit(UnitSystem.VOLUME)));
    }

//----- inner classes -------------------------------------------------------------------------------------------------

    public static interface IDropletCount extends Serializable {
        int getNumDrops(PartCloud cloud);
    }

    /**
     * A fixed count that ignores the cloud; the no-argument constructor uses 100.
     */
    public static class ConstDropletCount implements IDropletCount {
        static final long serialVersionUID = 1l;

        public final int d_dropCount;

        public ConstDropletCount()
        {
            this(100);
        }

        public ConstDropletCount(int count)
        {
            d_dropCount = count;
        }

        public int getNumDrops(PartCloud cloud)
        {
            return(d_dropCount);
        }

        public boolean equals(Object obj)
        {
            if (!(obj instanceof ConstDropletCount))
                return(false);

            ConstDropletCount cdc = (ConstDropletCount)obj;

            if (d_dropCount == cdc.d_dropCount)
                return(true);

            return(false);
        }
    }

    public static class DropDensityCount implements IDropletCount {
        static final long serialVersionUID = 1l;

        public final UnitDouble d_density;

        public DropDensityCount()
        {
            this(SIUS.newud(10.0, UnitSystem.DROPLET_DENSITY));
        }

        public DropDensityCount(UnitDouble density)
        {
            d_density = density;
        }

        /**
         * Rounds volume times droplet density, both in SI units. Example: a volume of 3 with the
         * default density of 10 gives 30 drops.
         */
        public int getNumDrops(PartCloud cloud)
        {
            double volume   = cloud.getVolume().getValue(SIUS.unit(UnitSystem.VOLUME)),
                   dropDens = d_density.getValue(SIUS.unit(UnitSystem.DROPLET_DENSITY));

            return((int)Math.round(volume*dropDens));
        }

        public boolean equals(Object obj)
        {
            if (!(obj instanceof DropDensityCount))
                return(false);

            DropDensityCount ddc = (DropDensityCount)obj;

            return(d_density.equals(ddc.d_density));
        }
    }

    /**
     * Descriptors that let composite editing read and write cloud fields through the setters, so
     * each write fires a change event.
     */
    public static final FDSComposite.IObjectProp massDensProp
            = new FDSComposite.AObjectProp<PartCloud,UnitDouble>(PartCloud.class) {
                public void set(PartCloud obj, UnitDouble prop) { obj.setDensity(prop); };
                public Object get(PartCloud obj) { return(obj.getDensity()); }
          };
    public static final FDSComposite.IObjectProp initDropsProp
            = new  FDSComposite.AObjectProp<PartCloud,IDropletCount>(PartCloud.class) {
            public void set(PartCloud obj, IDropletCount prop) { obj.setInitDrops(prop); };
            public Object get(PartCloud obj) { return(obj.getInitDrops()); }
          };
    public static final FDSComposite.IObjectProp partProp
            = new FDSComposite.AObjectProp<PartCloud,Particle>(PartCloud.class) {
            public void set(PartCloud obj, Particle prop) { obj.setParticle(prop); };
            public Object get(PartCloud obj) { return(obj.getParticle()); };
            // Particles are compared by identity, not by equals.
            public boolean equal(Particle obj1, Particle obj2) { if (obj1 == obj2) return true; return false; };
          };
    public static final FDSComposite.IObjectProp staticProp
            = new FDSComposite.AObjectProp<PartCloud,Boolean>(PartCloud.class) {
            public void set(PartCloud obj, Boolean prop) {obj.setStatic(prop);};
            public Object get(PartCloud obj) { return(obj.isStatic()); }
         };
}
