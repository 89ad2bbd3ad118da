/*
 * Base for a named statistic of one measurement over a geometry, holding the measurement, a set of
 * integer statistic codes, the geometry and a visibility flag, and firing change events on edits.
 * The geometry is limited to points, axis-aligned boxes and rectangles, or a grid geometry, and
 * getGeom converts boxes and rectangles into block and aligned-rectangle forms. As a dependent it
 * tracks the measurement's source and any grid, and answers their removal or replacement with a
 * task from the domain's statistic manager or a geometry swap.
 */
package eltabex.domain.output;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.measure.IMsrProducer;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.PrimProps;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.BlockGeom;
import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * This class represents the base class for statistics of a measurement
 * taken over a geometry.
 */
public abstract class AMsrStat extends NamedPyroObject implements IMeasurementStat, IDirectDependent {

    static final long serialVersionUID= 1L;

    private final Measurement d_msr;
    private Set<Integer> d_stats;
    private IGeom d_geom;
    private boolean d_visible;

    public AMsrStat(String name, Measurement measurement, Collection<Integer> stats, IGeom geom) {
        super(name);
        d_msr= measurement;
        // Copied so later changes to the caller's collection do not reach this statistic.
        d_stats= new HashSet<Integer>(stats);
        // Checked only when assertions are on; setGeom, by contrast, quietly ignores an invalid
        // geometry.
        assert isValidGeom(geom);
        d_geom= geom;
        d_visible= true;
    }

    /**
     * Compares measurement, statistics and geometry; the name and visibility play no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof AMsrStat)) { return false; }
        AMsrStat stat= (AMsrStat) obj;
        if (d_msr.equals(stat.d_msr) &&
            d_stats.equals(stat.d_stats) &&
            d_geom.equals(stat.d_geom)) {
            return true;
        }
        return false;
    }

    @Override
    @SneakyThrows
    public Object clone() {
        AMsrStat clone= (AMsrStat) super.clone();
        // super.clone copies fields shallowly, so without a fresh set the clone and the original
        // would share one stats set and setStats on either would change both.
        clone.d_stats= new HashSet<Integer>(d_stats);
        return clone;
    }
    
    public void setVisible(boolean visible) {
        // Skips the visibility event when nothing changes.
        if (d_visible == visible) { return; }
        d_visible= visible;
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }
    
    public boolean isVisible() {
        return d_visible;
    }

    public abstract Set<Measurement> getValidMeasurements(Measurements msrs);

    public Measurement getMeasurement() {
        return d_msr;
    }

    public void setStats(Collection<Integer> stats) {
        d_stats.clear();
        d_stats.addAll(stats);
        changedEvt();
    }
    
    public Set<Integer> getStats() {
        return Collections.unmodifiableSet(d_stats);
    }

    public static boolean isValidGeom(IGeom geom) {
        // A null geometry fails every instanceof test and is rejected.
        if (geom instanceof Point ||
            geom instanceof AABoxGeom ||
            geom instanceof AARectangle ||
            geom instanceof StatGeom.GridGeom) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * An AARectangle copy whose getDOG reports IDOG.ALIGNED; getGeom wraps plain rectangles in it.
     */
    private static class RestrictedRect extends AARectangle {
        static final long serialVersionUID= 1L;
        public RestrictedRect(AARectangle baseRect) {
            super(baseRect.d_plane, baseRect.d_planeVal,
                  baseRect.d_minx, baseRect.d_miny,
                  baseRect.d_maxx, baseRect.d_maxy);
        }
        public IDOG getDOG() {
            return IDOG.ALIGNED;
        }
    }

    public IGeom getGeom() {
        if (d_geom instanceof BlockGeom) {
            return d_geom;
        } else if (d_geom instanceof AABoxGeom) {
            // In this branch a new BlockGeom is built from the box's min, max and swizzle on every
            // call, so the caller does not receive the stored box.
            AABoxGeom g= (AABoxGeom) d_geom;
            return new BlockGeom(g.min, g.max, g.swizzle);
        } else if (d_geom instanceof RestrictedRect) {
            return d_geom;
        } else if (d_geom instanceof AARectangle) {
            return new RestrictedRect((AARectangle) d_geom);
        } else {
            return d_geom;
        }
    }

    public void setGeom(IGeom geom) {
        if (!isValidGeom(geom)) { return; }
        d_geom= geom;
        changedEvt();
    }

    /**
     * Both use the same blue; boxes are drawn at 0.3 alpha, points fully opaque.
     */
    private static final Color s_boxColor= new Color(0.2f, 0.2f, 1.0f, 0.3f);
    private static final Color s_pointColor= new Color(0.2f, 0.2f, 1.0f, 1.0f);
    
    public IGeomSrc.DisplayGeom getDisplayGeom(IGeomSrc.DisplayProps drawProps) {
        Color c= (d_geom instanceof Point) ? s_pointColor : s_boxColor;
        PrimProps props= (d_geom instanceof Point) ?
                        PrimProps.pointPrimProps(c) :
                        new PrimProps(c);
        return new IGeomSrc.DisplayGeom(d_geom, props);
    }

    /**
     * @see eltabex.domain.dependencies.IDirectDependent#takeDepSnapshot(eltabex.domain.dependencies.DepSnapshot)
     */
    public boolean takeDepSnapshot(DepSnapshot deps) {
        // Always depends on the measurement's source, and also on the grid when the geometry is a
        // grid geometry; true if any add reports true.
        boolean result= deps.add(this, d_msr.getSource());
        if (d_geom instanceof StatGeom.GridGeom) {
            result|= deps.add(this, ((StatGeom.GridGeom) d_geom).grid);
        }
        return result;
    }

    /**
     * @see eltabex.domain.dependencies.IDirectDependent#removeInvalidReplacements(eltabex.domain.IPyroObject, java.util.Set)
     */
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // When a measurement producer is being replaced, every non-null candidate is removed, so
        // only removal (null) stays allowed; other kinds of old object leave the candidates alone.
        if (old instanceof IMsrProducer) {
            for (Iterator<T> it= objs.iterator(); it.hasNext(); ) {
                T obj= it.next();
                if (obj == null) { continue; }
                it.remove();
            }
            return;
        }
    }

    /**
     * @see eltabex.domain.dependencies.IDirectDependent#taskReplaceDep(eltabex.domain.IPyroObject, eltabex.domain.IPyroObject)
     */
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        if (old instanceof IMsrProducer) {
            assert (replacement == null);
            // Without a domain there is no statistic manager, and an empty task is returned.
            if (getDomain() != null) {
                return getDomain().getMsrStatMgr().taskRemove(this, null);
            }
        } else if (old instanceof Grid) {
            if (replacement == null && getDomain() != null) {
                return getDomain().getMsrStatMgr().taskRemove(this, null);
            } else {
                // A real grid replacement keeps the statistic and points its geometry at a grid
                // geometry over the new grid.
                return new AReplaceRefTask<Grid>(old, replacement) {
                    @Override
                    protected void set(Grid obj) {
                        setGeom(new StatGeom.GridGeom(obj));
                    }
                };
            }
        }
        return EmptyTask.INSTANCE;
    }
    
    public boolean isMixFracOnly() {
        return d_msr.isMixFracOnly();
    }
    
}
