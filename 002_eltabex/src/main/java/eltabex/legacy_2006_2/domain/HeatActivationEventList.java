package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.util.Task;
import eltabex.legacy_2006_2.melvotra.util.VectorFromArray;

/**
 * The heat detector events of an object, and whether any detector may trigger it (per action).
 */
public class HeatActivationEventList extends AbstractActivationEventList implements ActivationEventList {
	static final long serialVersionUID = 1L;

	private List<HeatActivationEvent> d_events = new ArrayList<HeatActivationEvent>();
	private boolean[] d_anyDetector = new boolean[2];

	public HeatActivationEventList(Set<PyroMod> domains) {
		super(1, domains);
	}

	public void setCanBeTriggeredByAny(boolean canBeTriggeredByAny, int action) {
		d_anyDetector[action] = canBeTriggeredByAny;
	}

	public boolean getCanBeTriggeredByAny(int action) {
		return d_anyDetector[action];
	}

	public Collection getAllEvents() {
		return d_events;
	}

	public int size() {
		return d_events.size();
	}

	private boolean addEvent(HeatActivationEvent evt) {
		if (d_events.contains(evt))
			return false;
		ADomainObject.addDomains(evt, getDomains());
		return d_events.add(evt);
	}

	private boolean removeEvent(HeatActivationEvent evt) {
		ADomainObject.removeDomains(evt, getDomains());
		return d_events.remove(evt);
	}

	/** One record per event, each naming its detector under the key the map gives its action. */
	public Collection getInputRecords(FDSInputRecord baseRecord, Map recordMap) {
		Vector<FDSInputRecord> recs = new Vector<FDSInputRecord>();
		for (HeatActivationEvent evt : d_events) {
			FDSInputRecord rec = (FDSInputRecord) baseRecord.clone();
			for (String key : new String[] { "T_OPEN", "T_CLOSE", "T_ACTIVATE", "T_DEACTIVATE", "T_CREATE", "T_REMOVE" })
				rec.removeValue(key);
			rec.setValue((String) recordMap.get(Integer.valueOf(evt.getAction())),
					((HeatDetector) evt.getCriteria()).getUniqueID());
			recs.add(rec);
		}
		return recs;
	}

	public Object clone() {
		HeatActivationEventList clone = (HeatActivationEventList) super.clone();
		clone.d_events = new ArrayList<HeatActivationEvent>();
		clone.d_anyDetector = d_anyDetector.clone();
		for (HeatActivationEvent evt : d_events)
			clone.addEvent((HeatActivationEvent) evt.clone());
		return clone;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof HeatActivationEventList))
			return false;
		HeatActivationEventList l = (HeatActivationEventList) obj;
		return d_events.equals(l.d_events) && d_anyDetector[0] == l.d_anyDetector[0]
				&& d_anyDetector[1] == l.d_anyDetector[1];
	}

	public int hashCode() {
		return d_events.size();
	}

	public Task taskAddEvent(ActivationEvent evt) {
		return new AAddTask<HeatActivationEvent>(getDomains(), new VectorFromArray<HeatActivationEvent>((HeatActivationEvent) evt)) {
			protected boolean add(HeatActivationEvent obj) {
				return addEvent(obj);
			}

			protected boolean remove(HeatActivationEvent obj) {
				return removeEvent(obj);
			}
		};
	}

	public Task taskRemoveEvent(ActivationEvent evt) {
		return new ARemoveTask<HeatActivationEvent>(getDomains(), new VectorFromArray<HeatActivationEvent>((HeatActivationEvent) evt)) {
			protected boolean add(HeatActivationEvent obj) {
				return addEvent(obj);
			}

			protected boolean remove(HeatActivationEvent obj) {
				return removeEvent(obj);
			}
		};
	}
}
