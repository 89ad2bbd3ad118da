/*
 * Models a statistic over one gas-phase measurement, placed by an optional geometry that is a box,
 * a rectangle or a grid. A grid geometry is also a dependency: takeDepSnapshot adds it, a grid can
 * only be replaced and not deleted, and the replacement task swaps in a new GridGeom. convert
 * builds the current domain GasMsrStat from the measurement, the converted geometry and the
 * statistic codes. Each geometry holder compares and hashes by its single wrapped value and gives
 * bounds in Geometry.LU units.
 */
package eltabex.legacy.v30.domain.output;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.StatGeom;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.units.UnitAABox;
import melvotra.units.UnitPoint3D;
import melvotra.util.Task;

/**
 * Represents a statistic over a single gas phase measurement.
 * 
 */
public class GasMsrStat extends AMsrStat {

    //**************************************************
    // Object Implementation
    //**************************************************

    static final long serialVersionUID = 1L;

    /**
     * Typed by the nested IGeom interface below. It is not set by the constructor, so it stays
     * null until a Grid replacement task assigns it.
     */
    private IGeom d_geom;

    //**************************************************
    // Public API
    //**************************************************

    public GasMsrStat(String name, Measurement msr,
            Collection<Integer> stats) {
        super(name, msr, stats);
    }

    @Override
    public Set<Measurement> getValidMeasurements(Measurements msrs) {
        // The query arguments differ from SolidMsrStat, which asks for getQuantities(1, 1).
        return msrs.getQuantities(1, 0);
    }

    @Override
    public boolean takeDepSnapshot(DepSnapshot deps) {
        boolean result = super.takeDepSnapshot(deps);
        // Only a grid geometry adds a dependency; box and rectangle geometries hold no domain
        // object. The |= keeps a true result from the measurement snapshot.
        if (d_geom instanceof GridGeom) {
            result |= deps.add(
                    this, ((GridGeom) d_geom).grid);
        }
        return result;
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(
            T old, Set<T> objs) {
        // Removing null takes deletion out of the options, so a grid can only be swapped for
        // another grid. Non-null candidates are left alone.
        if (old instanceof Grid) {
            // Only veto; Grid replacement handled by taskReplaceDep()
            objs.remove(null);
        } else {
            super.removeInvalidReplacements(old, objs);
        }
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        if (old instanceof Grid) {
            // The anonymous task's set method writes d_geom directly, so it fires no changedEvt,
            // unlike setStats.
            return new AReplaceRefTask<Grid>(old, replacement) {
                @Override
                protected void set(Grid obj) {
                    GasMsrStat.this.d_geom = new GridGeom(obj);
                }
            };
        } else {
            return super.taskReplaceDep(old, replacement);
        }
    }

    //**************************************************
    // Converter
    //**************************************************

    public eltabex.domain.output.GasMsrStat convert() {
        // Calls d_geom.convert(), so it needs a geometry to have been set.
        return new eltabex.domain.output.GasMsrStat(getName(), getMeasurement(), d_geom.convert(), getStats());
    }    

    //**************************************************
    // Support Types
    //**************************************************

    /**
     * Describes measured bounds for a point gas property (ex, temperature, mass fraction).
     *
     */
    public static class VolumeGeom implements IGeom, Serializable {

        //**************************************************
        // Object Implementation
        //**************************************************

        static final long serialVersionUID = 1L;

        /**
         * Public and final: the box is fixed when the holder is made and can be read without an
         * accessor.
         */
        public final UnitAABox box;
        
        public VolumeGeom(UnitAABox box) {
            this.box = box;
        }

        @Override
        public int hashCode() {
            return box.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // This is true for the same reference, or for another VolumeGeom with an equal box.
            // That matches hashCode, which uses only the box.
            if (obj != this
                    && ! (obj instanceof VolumeGeom 
                            && ((VolumeGeom) obj).box.equals(box)))
                return false;
            else
                return true;
        }

        //**************************************************
        // IGeom/AGeom Implementation
        //**************************************************

        @Override
        public UnitAABox getBounds() {
            return box;
        }

        @Override
        public AABoxGeom convert() {
            // The box value is taken in eltabex.geom.Geometry.LU units.
            return new AABoxGeom(box.getValue(eltabex.geom.Geometry.LU));
        }

    }

    /**
     * Describes measured bounds for an area gas property (ex, temperature, mass fraction).
     *
     */
    public static class AreaGeom implements IGeom, Serializable {

        //**************************************************
        // Object Implementation
        //**************************************************

        static final long serialVersionUID = 1L;

        /**
         * The rectangle has no units of its own; getBounds passes it to GeomUtil to get unit
         * bounds.
         */
        public final AARectangle rect;
        
        public AreaGeom(AARectangle rect) {
            this.rect = rect;
        }

        @Override
        public int hashCode() {
            return rect.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != this
                    && ! (obj instanceof AreaGeom 
                            && ((AreaGeom) obj).rect.equals(rect)))
                return false;
            else
                return true;
        }

        //**************************************************
        // IGeom/AGeom Implementation
        //**************************************************

        @Override
        public UnitAABox getBounds() {
            return GeomUtil.getUnitBounds(rect);
        }

        @Override
        public AARectangle convert() {
            // The same rectangle object is returned, not a copy.
            return rect;
        }

    }

    /**
     * Describes measured bounds for a grid integral gas property (ex, heat flux).
     *
     */
    public static class GridGeom implements IGeom, Serializable {

        //**************************************************
        // Object Implementation
        //**************************************************

        static final long serialVersionUID = 1L;

        /**
         * The grid is compared and hashed through its own equals and hashCode, and is handed
         * unchanged to StatGeom.GridGeom on conversion.
         */
        public final Grid grid;
        
        public GridGeom(Grid grid) {
            this.grid = grid;
        }

        @Override
        public int hashCode() {
            return grid.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != this
                    && ! (obj instanceof GridGeom 
                            && ((GridGeom) obj).grid.equals(grid)))
                return false;
            else
                return true;
        }

        //**************************************************
        // IGeom/AGeom Implementation
        //**************************************************

        @Override
        public UnitAABox getBounds() {
            // This reduces the grid to its centre point. For example, min (0,0,0) and max (2,4,6)
            // give centre (1,2,3), and the box has min = max = (1,2,3).
            Point3d center = Util3D.getMidPoint(
                    grid.getMinPoint().getPoint3dValue(Geometry.LU),
                    grid.getMaxPoint().getPoint3dValue(Geometry.LU));
            UnitPoint3D mid = new UnitPoint3D(center, Geometry.LU);
            return new UnitAABox(mid, mid);
        }

        @Override
        public StatGeom.GridGeom convert() {
            return new StatGeom.GridGeom(grid);
        }

    }

    //**************************************************
    // AGeom Support
    //**************************************************

    public interface IGeom {
        /**
         * Unit-bearing bounding box of the measured region.
         */
        public UnitAABox getBounds();
        /**
         * Maps the holder to the current geometry type: an AABoxGeom, the rectangle itself, or a
         * StatGeom.GridGeom.
         */
        public melvotra.geometry.objs.IGeom convert();
    }

}
