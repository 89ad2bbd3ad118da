/*
 * Holds one measurement and a set of integer statistic codes for an output statistic, and keeps it
 * in the dependency graph. takeDepSnapshot registers the measurement's source as a dependency.
 * When that source is replaced, removeInvalidReplacements strips every non-null candidate, so the
 * only option left is deletion, and taskReplaceDep returns a task that removes this stat from the
 * domain's manager. The display and geometry methods do nothing. Subclasses choose the admissible
 * measurements and may add further dependencies.
 */
package eltabex.legacy.v30.domain.output;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import eltabex.domain.IGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.measure.IMsrProducer;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.IMeasurementStat;

import melvotra.geometry.objs.IGeom;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * Provides a base for gas and solid boundary measurement statistics.
 * 
 */
public abstract class AMsrStat
                    extends NamedPyroObject
                    implements IMeasurementStat, IDirectDependent {

    //**************************************************
    // Object Implementation
    //**************************************************
    
    static final long serialVersionUID = 1L;
    
    private final Measurement d_msr;
    private final Set<Integer> d_stats;

    //**************************************************
    // Public API
    //**************************************************

    public AMsrStat(String name, Measurement msr, Collection<Integer> stats) {
        super(name);
        d_msr = msr;
        // The codes are copied into a new HashSet, so duplicates collapse, and later edits to the
        // caller's collection do not reach this stat.
        d_stats = new HashSet<Integer>(stats);
    }

    @Override
    public IGeomSrc.DisplayGeom getDisplayGeom(IGeomSrc.DisplayProps drawProps) {
        // The stat has no drawable geometry; every display request returns null, setVisible is
        // ignored and isVisible stays true.
        return null;
    }

    @Override
    public void setVisible(boolean visible) {  }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public IGeom getGeom() {
        return null;
    }

    @Override
    public void setGeom(IGeom geom) {  }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (! (obj instanceof AMsrStat))
            return false;
        AMsrStat stat = (AMsrStat) obj;
        // Only the measurement and the statistic codes decide equality; the name is not compared.
        if (! d_msr.equals(stat.d_msr))
            return false;
        if (! d_stats.equals(stat.d_stats))
            return false;
        return true;
    }
    
    //**************************************************
    // IMeasurementStat API
    //**************************************************

    @Override
    public Measurement getMeasurement() {
        return d_msr;
    }

    @Override
    public void setStats(Collection<Integer> stats) {
        d_stats.clear();
        d_stats.addAll(stats);
        // The set is refilled in place, not reassigned, so the final field keeps its identity;
        // changedEvt fires only after the new contents are in.
        changedEvt();
    }

    @Override
    public Set<Integer> getStats() {
        // The returned view is read-only, so any change has to go through setStats, which fires
        // changedEvt.
        return Collections.unmodifiableSet(d_stats);
    }

    public abstract Set<Measurement> getValidMeasurements(Measurements msrs);

    @Override
    public boolean takeDepSnapshot(DepSnapshot deps) {
        // The measurement's source is what this stat depends on, so replacing or deleting that
        // source reaches removeInvalidReplacements and taskReplaceDep.
        return deps.add(this, d_msr.getSource());
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(
            T old, Set<T> objs) {
        if (old instanceof IMsrProducer) {
            // For a replaced measurement producer, every non-null candidate is dropped, so at most
            // null (deletion) remains.
            for(Iterator<T> it = objs.iterator(); it.hasNext(); ) {
                if (it.next() != null)
                    it.remove();
            }
        }
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        if (old instanceof IMsrProducer) {
            // After the filtering above, null is the only replacement that can arrive here.
            assert replacement == null;
            // A stat with no domain has no manager to be removed from, so it falls through to the
            // empty task.
            if (getDomain() != null)
                // Delete when left with no valid measurement to monitor
                return getDomain().getMsrStatMgr().taskRemove(
                        this, null);
        }
        return EmptyTask.INSTANCE;
    }
    
    @Override
    public boolean isMixFracOnly() {
        return d_msr.isMixFracOnly();
    }
    
}
