package eltabex.legacy.v30.domain.output;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.StatGeom;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.tasks.SetReplacementTask;

import melvotra.util.IdentityHashSet;
import melvotra.util.Task;

/**
 * Represents a statistic over a single solid phase measurement.
 * 
 */
public class SolidMsrStat extends AMsrStat {

    //**************************************************
    // Object Implementation
    //**************************************************

    static final long serialVersionUID = 1L;
    
    /**
     * An identity set holds two distinct but equal Surface objects as separate members.
     */
    private final Set<Surface> d_surfaces;
    private Grid d_grid;

    //**************************************************
    // Public API
    //**************************************************

    public SolidMsrStat(String name, Measurement msr, Grid grid) {
        // No surfaces means statistics cover the whole grid, and no stat ids are selected.
        this(name, msr, grid, Collections.<Surface>emptyList(), Collections.<Integer>emptyList());
    }
    
    public SolidMsrStat(String name, Measurement msr, Grid grid,
            Collection<Surface> surfs, Collection<Integer> stats) {
        super(name, msr, stats);
        d_surfaces = new IdentityHashSet<Surface>(surfs);
        d_grid = grid;
    }

    @Override
    public boolean equals(Object obj) {
        // Either stat's grid may be null in this comparison; surfaces are compared as
        // identity sets.
        if (obj != this
                && ! (obj instanceof SolidMsrStat 
                        && super.equals(obj)
                        && (((SolidMsrStat) obj).d_grid == null
                                ? d_grid == null
                                : ((SolidMsrStat) obj).d_grid.equals(d_grid))
                        && ((SolidMsrStat) obj).d_surfaces.equals(
                                d_surfaces)))
            return false;
        else
            return true;
    }

    public void setGrid(Grid grid) {
        d_grid = grid;
        // Listeners are notified even when the same grid is set again.
        changedEvt();
    }
    
    public Grid getGrid() {
        return d_grid;
    }

    @Override
    public Set<Measurement> getValidMeasurements(Measurements msrs) {
        return msrs.getQuantities(1, 1);
    }
    
    /**
     * Returns an immutable view of the Surfaces filtering the grid for statistics;
     * an empty set indicates that statistics are computed over the entire grid.
     * 
     * @return an immutable view of the Surfaces filtering the grid.
     */
    public Set<Surface> getSurfaces() {
        return Collections.unmodifiableSet(d_surfaces);
    }    
    
    /**
     * Sets the Surfaces filtering the grid for statistics;
     * an empty set indicates that statistics are computed over the entire grid.
     * 
     * @param surfs list of Surfaces on which measurements are taken
     */
    public void setSurfaces(Collection<Surface> surfs) {
        d_surfaces.clear();
        d_surfaces.addAll(surfs);
        changedEvt();        
    }

    @Override
    public boolean takeDepSnapshot(DepSnapshot deps) {
        boolean result = super.takeDepSnapshot(deps);
        // The |= chain runs every registration: measurement source, each surface and the grid.
        result |= deps.add(this, d_surfaces);
        result |= deps.add(this, d_grid);
        return result;
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(
        T old, Set<T> objs) {
        // Unlike gas stats, null is not vetoed for a grid, so a grid can be deleted and
        // taskReplaceDep removes this stat.
        super.removeInvalidReplacements(old, objs);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        if (old instanceof Surface) {
            // A removed or replaced surface is updated inside the surface set in place.
            return new SetReplacementTask<Surface>(this, d_surfaces, old, replacement);
        } else if (old instanceof Grid) {
            // Without a domain, a null replacement falls through to the reference task below.
            if (replacement == null && getDomain() != null)
                // Delete when left without a critical reference
                return getDomain().getMsrStatMgr().taskRemove(
                        this, null);
            return new AReplaceRefTask<Grid>(old, replacement) {
                @Override
                protected void set(Grid obj) {
                    SolidMsrStat.this.setGrid(obj);
                }
            };
        } else {
            return super.taskReplaceDep(old, replacement);
        }
    }

    //**************************************************
    // Converter
    //**************************************************

    public eltabex.domain.output.SolidMsrStat convert() {
        // The grid is wrapped as a grid geometry for the current stat type.
        return new eltabex.domain.output.SolidMsrStat(getName(), getMeasurement(), 
                new StatGeom.GridGeom(d_grid), d_surfaces, getStats());
    }
    
}
