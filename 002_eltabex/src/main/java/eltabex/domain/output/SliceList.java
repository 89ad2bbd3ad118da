/*
 * Holds slices in order and keeps them consistent when a measurement they show is replaced or
 * removed. Slices are never made unique, and each is described by its toString. takeDepSnapshot
 * records each slice's measurement source as a dependency. A MeasureReplacer, created per call
 * from the current domain, finds the affected slices through getSlicesFor and returns a task that
 * removes them or switches them to the new measurement.
 */
package eltabex.domain.output;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.managers.APyroList;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.MeasurementReplacer;
import eltabex.domain.tasks.AReplaceRefTask;

import melvotra.util.Task;

/**
 * A list of slices.
 *
 */
public class SliceList extends APyroList<Slice>
    implements Serializable, IDirectDependent {
    
    
    /**
     * UID
     */
	static final long serialVersionUID = 1L;
	
	
	public SliceList() { 
	    super(true);
	}
	
	
	/* From APyroList */
	
    
    @Override
    public Class<Slice> getType() {
        return Slice.class;
    }
    
    /**
     * Unique-making is unsupported for slices, which is why taskMakeUnique has no task to return.
     */
    @Override
    public boolean canMakeUnique(Slice pyroObject) {
        return false;
    }
    
    @Override
    public Task taskMakeUnique(Slice pyroObject) {
        return null;
    }
    
    @Override
    public String describeObject(Slice pyroObject) {
        // For a PlanarSlice this gives the axis letter, the formatted location and the
        // measurement's description.
        return pyroObject.toString(); 
    }
    
    
	/* From IDirectDependent */
	

    /* (non-Javadoc)
     * @see eltabex.domain.dependencies.IDirectDependent#takeDepSnapshot()
     */
    public boolean takeDepSnapshot(DepSnapshot deps) {
        boolean result = false;
        for(Slice slice : this) {
            // The |= operator keeps evaluating deps.add for each slice, so no source is skipped.
            // The result is true when at least one add returned true, and false for an empty list.
            result |= deps.add(this, slice.getMeasurement().getSource());
        }
        return result;
    }

    
    /* (non-Javadoc)
     * @see eltabex.domain.dependencies.IDirectDependent#removeInvalidReplacements(eltabex.domain.IPyroObject, java.util.Set)
     */
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // A fresh replacer picks up the domain the list belongs to at the time of the call.
        MeasureReplacer replacer = new MeasureReplacer();
        replacer.removeInvalidReplacements(old, objs);
    }

    /* (non-Javadoc)
     * @see eltabex.domain.dependencies.IDirectDependent#taskReplaceDep(eltabex.domain.IPyroObject, eltabex.domain.IPyroObject)
     */
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        MeasureReplacer replacer = new MeasureReplacer();
        return replacer.taskReplaceDep(old, replacement);
    }
    

    private class MeasureReplacer extends MeasurementReplacer {
        
        /**
         * Constructor
         */
        public MeasureReplacer() {
            // Hands the base replacer this list as the dependent being updated.
            super(SliceList.this.getDomain(), 
                    SliceList.this);
        }
        
        /**
         * Returns on the first slice whose measurement equals m; an empty list yields false.
         */
        protected boolean monitorsMeasure(Measurement m) {
            for(Slice slice : SliceList.this) {
                if(slice.getMeasurement().equals(m))
                    return true;
            }
            return false;
        }
        
        protected Task taskReplaceMsr(Measurement oldMsr, Measurement newMsr) {
            // Matching slices are fixed when the task is built, not when it runs.
            final List<Slice> slices = SliceList.this.getSlicesFor(oldMsr);
            // With no replacement measurement, the affected slices are deleted from the list
            // instead.
            if(newMsr == null) { 
                return SliceList.this.taskRemoveAll(slices, null);
            } else { 
                return new AReplaceRefTask<Measurement>(oldMsr, newMsr) { 
                    protected void set(Measurement obj) { 
                        // Each setMeasurement fires changedEvt unconditionally, so updates are
                        // paused for the whole loop and resumed afterwards.
                        SliceList.this.pauseUpdates();
                        for(Slice slice : slices) { 
                            slice.setMeasurement(obj);
                        }
                        SliceList.this.resumeUpdates();
                    }
                };
            }
        } //end method
        
    } //end inner class

    
    /**
     * Returns a list of all slices records for the given measurement.
     * 
     * @param m the measurement for which we are interested in slices.
     */
    public List<Slice> getSlicesFor(Measurement m) {
        // Returns a new list, possibly empty, of slices whose measurement equals m.
        List<Slice> slices = new ArrayList<Slice>();
        for(Slice s : this) {
            if(s.getMeasurement().equals(m)) {
                slices.add(s);
            }
        }
        return slices;
    }

	
	/**
	 * True if at least one slice's measurement is mix-fraction-only; no slices means false.
	 */
	public boolean isMixFracOnly() {
	    for(Slice s : this) {
	        if(s.getMeasurement().isMixFracOnly())
	            return true;
	    }
	    return false;
	}

}
