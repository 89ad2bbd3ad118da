package eltabex.domain.output;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.MeasurementReplacer;

import melvotra.util.AUndoableTask;
import melvotra.util.Task;

/**
 * This class represents the base class for a measurement set, which is a
 * set of measurements output by an object.
 */
public abstract class AMeasurementSet extends APyroObject implements IDirectDependent {

    static final long serialVersionUID= 1L;

    /**
     * A LinkedHashSet keeps insertion order and drops duplicate measurements.
     */
    private final Set<Measurement> d_measurements= new LinkedHashSet<Measurement>();

    public AMeasurementSet(Measurement... measurements) {
        setMeasurements(measurements);
    }
    
    /**
     * @return An integer code indicating the types of objects this set can
     * output. This value should be constant for a subclass.
     */
    public abstract int getOutputType();

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AMeasurementSet)) { return false; }
        AMeasurementSet p= (AMeasurementSet) o;
        // Compares only the measurement sets. Order and the concrete subclass are ignored, so
        // subclass fields never affect equality.
        return p.d_measurements.equals(d_measurements);
    }

    /** Clears any old measurements and sets the measurements in this
     * measurement set to the provided list of measurements.
     */
    public void setMeasurements(Measurement... measurements) {
        setMeasurements(Arrays.asList(measurements));
    }
    
    /** Clears any old measurements and sets the measurements in this
     * measurement set to the provided list of measurements.
     */
    public void setMeasurements(Collection<Measurement> measurements) {
        // The set is cleared before the copy. Passing the view from getMeasurements() would leave
        // this set empty.
        d_measurements.clear();
        d_measurements.addAll(measurements);
        changedEvt();
    }

    /**
     * @return The set of measurements in this set. This method returns an
     * unmodifiable view, not a copy, of the underlying set.
     */
    public Set<Measurement> getMeasurements() {
        return Collections.unmodifiableSet(d_measurements);
    }

    public boolean isEnabled() {
        // A set with no measurements counts as disabled.
        return !d_measurements.isEmpty();
    }


    /**
     * @see eltabex.domain.dependencies.IDirectDependent#takeDepSnapshot(eltabex.domain.dependencies.DepSnapshot)
     */
    public boolean takeDepSnapshot(DepSnapshot deps) {
        boolean result= false;
        for (Measurement m : d_measurements) {
            // Uses |= rather than || so every source is registered. The result is true if any add
            // reported a change.
            result|= deps.add(this, m.getSource());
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
            // A replacer is built per call so that it sees the domain the set currently belongs
            // to.
            super(AMeasurementSet.this.getDomain(), AMeasurementSet.this);
        }

        @Override
        protected boolean monitorsMeasure(Measurement m) {
            return d_measurements.contains(m);
        }

        @Override
        protected boolean canReplaceMeasure(Measurement old, Measurement repl) {
            // The replacement must support every output type this subclass reports.
            return repl.canOutputAll(getOutputType());
        }

        @Override
        protected Task taskReplaceMsr(final Measurement oldMsr, final Measurement newMsr) {
            return new AUndoableTask() {
                // Records whether run actually inserted newMsr. Undo then leaves it alone if it
                // was already in the set beforehand.
                boolean d_added;
                public void undo() {
                    if (d_added) { d_measurements.remove(newMsr); }
                    // oldMsr is re-added at the end, so its position in iteration order may change
                    // after undo.
                    d_measurements.add(oldMsr);
                    changedEvt();
                }
                
                public void run() {
                    d_measurements.remove(oldMsr);
                    // A null replacement just drops the old measurement.
                    if (newMsr != null) {
                        d_added= d_measurements.add(newMsr);
                    }
                    changedEvt();
                }
                
            };
        }
        
    }

    public boolean isMixFracOnly() {
        for (Measurement m : d_measurements) {
            if (m.isMixFracOnly()) { return true; }
        }
        return false;
    }

}
