/*
 * Helps an owner that monitors measurements swap one dependency for another. A dependency is
 * either a single Measurement or an IMsrProducer that supplies several. Subclasses decide which
 * measurements are monitored and build the task that replaces one of them. For a producer, each
 * monitored measurement is matched to the replacement producer's measurement with the same ID.
 * removeInvalidReplacements prunes a candidate set with these rules, and taskReplaceDep builds a
 * composite task of per-measurement replacements.
 */
package eltabex.domain.measure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.IDirectDependent;

import melvotra.util.CompositeTask;
import melvotra.util.Task;

public abstract class MeasurementReplacer {
	private final PyroMod d_domain;
	private final IDirectDependent d_owner;
	
	
	public MeasurementReplacer(PyroMod domain, IDirectDependent owner) {
		d_domain = domain;
		d_owner = owner;
	}

	
/** Abstract and overridable methods **/
	
	protected boolean canReplaceMeasure(Measurement old, Measurement repl) {
		return true;
	}
	
	protected abstract boolean monitorsMeasure(Measurement msr);
	
	protected abstract Task taskReplaceMsr(Measurement oldMsr, Measurement newMsr);
	
	
/** Utility methods **/
	
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		Measurement msr;

        if (old instanceof Measurement) {
            eltabex.util.Util.removeAllNotOfType(objs, Measurement.class, false);
            for (Iterator<?> objit = objs.iterator(); objit.hasNext();) {
                msr = (Measurement)objit.next();
                // Null candidates are not checked, so they stay in the set.
                if ((msr != null) && !canReplaceMeasure(((Measurement)old), msr))  objit.remove();
            }
        } else {
            assert old instanceof IMsrProducer;
            eltabex.util.Util.removeAllNotOfType(objs, IMsrProducer.class, false);
            // Only the measurements this replacer monitors on the old producer count; its other
            // measurements need no counterpart.
            List<Measurement> msrs = getMonitoredMsrs((IMsrProducer)old), equiv;
            IMsrProducer prod;
            
            for (Iterator<?> objit = objs.iterator(); objit.hasNext();) {
                prod = (IMsrProducer)objit.next();
                // A null candidate is left in the set, as in the measurement branch.
                if (prod == null) continue;
                
                equiv = getEquivMsrs(msrs, prod);
                // A producer missing any one of the monitored IDs cannot stand in and is dropped.
                if (equiv == null) {
                    objit.remove();
                    continue;
                }
                
                // equiv lines up with msrs by index. For example, monitored IDs [3, 7] are checked
                // against the candidate's measurements 3 and 7, and one refusal drops the
                // candidate. With no monitored measurements, every producer stays.
                for (int m = 0; m < msrs.size(); m++) {
                    if (!canReplaceMeasure(msrs.get(m), equiv.get(m))) {
                        objit.remove();
                        break;
                    }
                }
            }
        }
	}
	
	/** Returns a task to replace the given old object with the given replacement */
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
		return new CompositeTask<PyroMod>(d_domain) {
			// The measurement lists are worked out when the composite starts running, not when
			// taskReplaceDep is called.
			protected void queueBeginRuntimeTasks() {
				if (!(old instanceof Measurement)) {
					List<Measurement> oldMsrs = getMonitoredMsrs((IMsrProducer) old);
					// A null replacement, or one lacking an equivalent ID, leaves newMsrs null, so
					// every monitored measurement is replaced with null.
					List<Measurement> newMsrs = (replacement != null) ? getEquivMsrs(oldMsrs, replacement) : null;
					
					for (int m=0; m<oldMsrs.size(); m++) {
						Measurement oldMsr = oldMsrs.get(m);
						Measurement newMsr = newMsrs!=null ? newMsrs.get(m) : null;
						
						// One replacement task is queued for each monitored measurement, in the
						// producer's order.
						addTask(taskReplaceMsr(oldMsr, newMsr));
					}
				}
				else {
					// a measurement
					assert monitorsMeasure((Measurement) old);
					assert replacement==null || replacement instanceof Measurement;
					
					addTask(taskReplaceMsr((Measurement) old, (Measurement) replacement));
				}
			}
		};
	}
	
	
	protected static List<Measurement> getEquivMsrs(List<Measurement> oldMsrs, Object potReplacement) {
		// A potential replacement that is not an IMsrProducer causes a ClassCastException here.
		IMsrProducer prod = (IMsrProducer) potReplacement;
		List<Measurement> equiv = new ArrayList<Measurement>(oldMsrs.size());
		for (Measurement oldMsr : oldMsrs) {
			Measurement newMsr = prod.getMeasurement(oldMsr.getID());
			// The first missing ID ends the search; a partial list is never returned.
			if (newMsr == null)  return null;  // the replacement lacks an equivalent measurement
			equiv.add(newMsr);
		}
		return equiv;
	}
	
	protected List<Measurement> getMonitoredMsrs(IMsrProducer prod) {
		List<? extends ObjectMsr> all = prod.getMeasurements();
		List<Measurement> result = new ArrayList<Measurement>(all.size());
		for (ObjectMsr om : all) {
			// Each ObjectMsr is tested and stored as a Measurement, keeping the producer's order.
			if (monitorsMeasure(om))  result.add(om);
		}
		return result;
	}

}
