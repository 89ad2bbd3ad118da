/*
 * Holds profile records and keeps them consistent when a measurement they use is replaced or
 * removed. takeDepSnapshot registers each profile's measurement source as a dependency of this
 * list. A dependency change goes through a MeasureReplacer built fresh on each call from the
 * list's current domain. That replacer finds the matching profiles and returns a task that either
 * removes them or points them at the new measurement. getProfilesFor supplies the matching
 * profiles.
 */
package eltabex.domain.output;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.managers.APyroUniqueMap;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.MeasurementReplacer;
import eltabex.domain.tasks.AReplaceRefTask;

import melvotra.util.Task;

/**
 * A list of profile records.
 *
 */
public class ProfList extends APyroUniqueMap<ProfRec>
    implements Serializable, IDirectDependent {
    
    
    /**
     * UID
     */
	static final long serialVersionUID = 1L;
	
	
	public ProfList() { 
	    super(false);
	}
	
    /* (non-Javadoc)
     * @see eltabex.domain.managers.APyroList#getType()
     */
    @Override
    public Class<ProfRec> getType() {
        return ProfRec.class;
    }
    

    /* (non-Javadoc)
     * @see eltabex.domain.dependencies.IDirectDependent#takeDepSnapshot()
     */
    public boolean takeDepSnapshot(DepSnapshot deps) {
        boolean result = false;
        for(ProfRec prof : this) {
            // The |= operator still evaluates deps.add for every profile, so every source is
            // registered. The result is true if any call returned true; an empty list gives false.
            result |= deps.add(this, prof.getQuantity().getSource());
        }
        return result;
    }

    
    /* (non-Javadoc)
     * @see eltabex.domain.dependencies.IDirectDependent#removeInvalidReplacements(eltabex.domain.IPyroObject, java.util.Set)
     */
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // A new replacer is made per call so it uses the domain the list belongs to at that
        // moment.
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
            // Passes this list as the dependent whose measurements the base replacer should
            // consider.
            super(ProfList.this.getDomain(), 
                    ProfList.this);
        }
        
        /**
         * Stops at the first profile whose quantity equals m; false if none do, including when the
         * list is empty.
         */
        protected boolean monitorsMeasure(Measurement m) {
            for(ProfRec prof : ProfList.this) {
                if(prof.getQuantity().equals(m))
                    return true;
            }
            return false;
        }
        
        protected Task taskReplaceMsr(Measurement oldMsr, Measurement newMsr) {
            // The matching profiles are collected when the task is created, so running the task
            // later acts on this fixed list.
            final List<ProfRec> profs = ProfList.this.getProfilesFor(oldMsr);
            // A null replacement means the measurement is going away, so its profiles are removed
            // rather than retargeted.
            if(newMsr == null) { 
                return ProfList.this.taskRemoveAll(profs, null);
            } else { 
                return new AReplaceRefTask<Measurement>(oldMsr, newMsr) { 
                    protected void set(Measurement obj) { 
                        // Updates are paused around the loop because each setQuantity that changes
                        // a value fires its own changedEvt.
                        ProfList.this.pauseUpdates();
                        for(ProfRec prof : profs) { 
                            prof.setQuantity(obj);
                        }
                        ProfList.this.resumeUpdates();
                    }
                };
            }
        } //end method
        
    } //end inner class

    
    /**
     * Returns a list of all profile records for the given measurement.
     * 
     * @param m the measurement for which we are interested in profiles.
     */
    public List<ProfRec> getProfilesFor(Measurement m) {
        // Builds a new list, empty when nothing matches; the match uses equals on the quantity,
        // not identity.
        List<ProfRec> profs = new ArrayList<ProfRec>();
        for(ProfRec prof : this) {
            if(prof.getQuantity().equals(m)) {
                profs.add(prof);
            }
        }
        return profs;
    }

	
	/**
	 * True as soon as one profile's quantity is mix-fraction-only; false for an empty list.
	 */
	public boolean isMixFracOnly() {
	    for(ProfRec prof : this) {
	        if(prof.getQuantity().isMixFracOnly())
	            return true;
	    }
	    return false;
	}

}
