package eltabex.legacy.v28.domain.output;

import java.io.Serializable;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.managers.APyroUniqueMap;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.MeasurementReplacer;

import melvotra.util.AUndoableTask;
import melvotra.util.Task;

public class IsosurfaceMgr extends APyroUniqueMap<Isosurface> implements Serializable, IDirectDependent {
    static final long serialVersionUID = 1L;

    public IsosurfaceMgr() {
        super( false );
    }

    public Class<Isosurface> getType() {
        return Isosurface.class;
    }

    /**
     * Isosurfaces are never offered a make-unique action.
     */
    public boolean canMakeUnique( Isosurface rec ) {
        return false;
    }

    public Task taskMakeUnique( Isosurface rec ) {
        return null;
    }

    /**
     * True when at least one isosurface's measurement is mix-frac-only, and false for an empty
     * manager.
     */
    public boolean isMixFracOnly() {
        for ( Isosurface a : this ) {
            if ( a.getMeasurement().isMixFracOnly() )
                return true;
        }
        return false;
    }

    // implements IDirectDependent

    /**
     * Get the dependencies of the objects managed here.
     * 
     * @param deps an object containing a representation of the current dependencies
     * @return a boolean indicating whether or not the data has been altered
     * @see eltabex.domain.dependencies.DepSnapshot
     */
    public boolean takeDepSnapshot( DepSnapshot deps ) {
        boolean changed = false;
        for ( Isosurface iso : this ) {
            // The non-short-circuit |= makes sure every isosurface still records its dependency
            // after a change has been found; using || would skip the remaining adds.
            changed |= deps.add( this, iso.getMeasurement().getSource() );
        }
        return changed;
    }

    // implements IDirectDependent

    /**
     * Identifies "invalid" replacements of an old object with one of a set
     * of new objects.
     * 
     * @param old  the object to replace
     * @param repl the new replacements
     */
    public <T extends IPyroObject> void removeInvalidReplacements( T old, Set<T> repl ) {
        // Each call builds a new replacer bound to this manager and its domain. The domain must be
        // a PyroMod.
        MeasureReplacer mr = new MeasureReplacer();
        mr.removeInvalidReplacements( old, repl );
    }

    // implements IDirectDependent

    /**
     * Replaces all occurrences of the old object in the isosurface manager with
     * some other object.
     * 
     * @param old the old object to replace
     * @param repl the new object
     * @return the <code>Task</code> to accomplish the replacement
     */
    public Task taskReplaceDep( IPyroObject old, IPyroObject repl ) {
        MeasureReplacer mr = new MeasureReplacer();
        return mr.taskReplaceDep( old, repl );
    }

    /**
     * Replaces measurement source objects and validates measurements. The
     * replacement measurement must be of the same unit type and support
     * output type 32.
     */
    private class MeasureReplacer extends MeasurementReplacer {
        public MeasureReplacer() {
            super( IsosurfaceMgr.this.getDomain(), IsosurfaceMgr.this );
        }

        /**
         * @see MeasurementReplacer#monitorsMeasure
         */
        protected boolean monitorsMeasure( Measurement measure ) {
            // A measurement is monitored when any isosurface holds an equal measurement.
            if ( getIso( measure ) != null )
                return true;
            return false;
        }

        /**
         * @see MeasurementReplacer#canReplaceMeasure
         */
        protected boolean canReplaceMeasure( Measurement old, Measurement repl ) {
            // The replacement must keep the same unit type and support output type 32 for all
            // outputs, as the class comment requires.
            if ( old.getUnitType() == repl.getUnitType() && repl.canOutputAll( 32 ) )
                return true;
            return false;
        }

        /**
         * @see MeasurementReplacer#taskReplaceMsr
         */
        protected Task taskReplaceMsr( final Measurement oldMsr, final Measurement newMsr ) {
            // The isosurface is looked up now, before the task runs, because once the measurement
            // has been swapped a lookup by oldMsr no longer finds it.
            final Isosurface oldIso = getIso( oldMsr );
            // With no replacement, or when another isosurface already uses the new measurement,
            // the old isosurface is removed, so two isosurfaces never share a measurement.
            if ( newMsr == null || getIso( newMsr ) != null )
                return IsosurfaceMgr.this.taskRemove( oldIso, null );
            return new AUndoableTask() {
                public void undo() {
                    // Undo puts the old measurement back on the same isosurface object.
                    oldIso.setMeasurement( oldMsr );

                } ;

                public void run() {
                    oldIso.setMeasurement( newMsr );
                }
            };
        }

        /**
         * Returns the first isosurface whose measurement equals the given one, or null for a null
         * measurement.
         */
        private Isosurface getIso( Measurement measure ) {
            if ( measure == null )
                return null;
            for ( Isosurface iso : IsosurfaceMgr.this ) {
                if ( iso.getMeasurement().equals( measure ) )
                    return iso;
            }
            return null;
        }
    }
}
