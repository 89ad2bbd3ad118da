/*
 * Keeps the model's isosurfaces as a set and ties each to the measurement it draws. Dependency
 * snapshots record every isosurface's measurement source. On replacement, the inner replacer
 * accepts only measurements with the same unit type that can output code 32, then either moves the
 * isosurface onto the new measurement with an undoable task or removes it. Lookups by content scan
 * with equals.
 */
package eltabex.domain.output;

import java.io.Serializable;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.managers.APyroSet;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.MeasurementReplacer;

import melvotra.util.AUndoableTask;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Task;

public class IsosurfaceMgr extends APyroSet<Isosurface> implements Serializable, IDirectDependent {

    static final long serialVersionUID= 1L;

    public Class<Isosurface> getType() {
        return Isosurface.class;
    }

    @Override
    protected Set<Isosurface> createSet() {
        return new LinkedIdentityHashSet<Isosurface>();
    }

    /**
     * Returns the first stored isosurface equal to the argument in measurement and contours, or
     * null.
     */
    public Isosurface getExisting(Isosurface pyroObject) {
        for (Isosurface iso : this) {
            if (iso.equals(pyroObject)) { return iso; }
        }
        return null;
    }

    /**
     * Duplicates cannot be made unique, and taskMakeUnique accordingly returns null rather than a
     * task.
     */
    public boolean canMakeUnique(Isosurface pyroObject) {
        return false;
    }

    public Task taskMakeUnique(Isosurface pyroObject) {
        return null;
    }

    public boolean isMixFracOnly() {
        // True as soon as any isosurface's measurement reports isMixFracOnly; an empty manager
        // gives false.
        for (Isosurface iso : this) {
            if (iso.getMeasurement().isMixFracOnly()) { return true; }
        }
        return false;
    }

    /**
     * @see eltabex.domain.dependencies.IDirectDependent#takeDepSnapshot(eltabex.domain.dependencies.DepSnapshot)
     */
    public boolean takeDepSnapshot(DepSnapshot deps) {
        boolean result= false;
        for (Isosurface iso : this) {
            // One dependency per isosurface on its measurement's source; true if any add reports
            // true.
            result|= deps.add(this, iso.getMeasurement().getSource());
        }
        return result;
    }

    /**
     * @see eltabex.domain.dependencies.IDirectDependent#removeInvalidReplacements(eltabex.domain.IPyroObject, java.util.Set)
     */
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        MeasureReplacer replacer= new MeasureReplacer();
        replacer.removeInvalidReplacements(old, objs);
    }

    /**
     * @see eltabex.domain.dependencies.IDirectDependent#taskReplaceDep(eltabex.domain.IPyroObject, eltabex.domain.IPyroObject)
     */
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        MeasureReplacer replacer= new MeasureReplacer();
        return replacer.taskReplaceDep(old, replacement);
    }

    private class MeasureReplacer extends MeasurementReplacer {

        public MeasureReplacer() {
            super(IsosurfaceMgr.this.getDomain(), IsosurfaceMgr.this);
        }

        @Override
        protected boolean monitorsMeasure(Measurement m) {
            // A measurement counts as monitored when some isosurface uses it.
            return getIso(m) != null;
        }

        @Override
        protected boolean canReplaceMeasure(Measurement old, Measurement repl) {
            return (old.getUnitType() == repl.getUnitType() &&
                    repl.canOutputAll(32));
        }

        @Override
        protected Task taskReplaceMsr(final Measurement oldMsr, final Measurement newMsr) {
            // Captured now, so run and undo act on this isosurface even if lookups change later.
            final Isosurface oldIso= getIso(oldMsr);
            // With no new measurement, or one another isosurface already uses, moving would leave
            // a null measurement or two isosurfaces on one, so the old isosurface is removed
            // instead.
            if (newMsr == null || getIso(newMsr) != null) {
                return IsosurfaceMgr.this.taskRemove(oldIso, null);
            }
            return new AUndoableTask() {
                // Both directions go through setMeasurement, which fires the change event.
                public void undo() {
                    oldIso.setMeasurement(oldMsr);
                }
                
                public void run() {
                    oldIso.setMeasurement(newMsr);
                }
                
            };
        }
        
    }

    public Isosurface getIso(Measurement m) {
        // A null measurement matches nothing; otherwise the first isosurface whose measurement
        // equals m wins.
        if (m == null) { return null; }
        for (Isosurface iso : this) {
            if (iso.getMeasurement().equals(m)) { return iso; }
        }
        return null;
    }

    public String describeObject(Isosurface pyroObject) {
        return pyroObject.getMeasurement().getDescription();
    }

}
