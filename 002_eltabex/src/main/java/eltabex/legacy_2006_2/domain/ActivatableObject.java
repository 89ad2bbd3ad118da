package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;

public abstract class ActivatableObject extends ADomainObject<PyroMod> implements Activatable, Cloneable, Serializable {
    private static final long serialVersionUID = 8389673050790027763L;
    
    private Vector<ActivationEventList> d_vAllEvents;
	private boolean d_bCanBeActivatedByAnyHeatDetector;
	private boolean d_bCanBeDeactivatedByAnyHeatDetector;

    /** Creates a new instance of ActivatableObject */
    public ActivatableObject() {
        d_vAllEvents = new Vector<ActivationEventList>();
        d_bCanBeActivatedByAnyHeatDetector = false;
        d_bCanBeDeactivatedByAnyHeatDetector = false;
    }
    
    /**
     * Event lists are cloned one by one, so the copy and the original never share a list.
     */
    public Object clone() {
    	ActivatableObject clone = (ActivatableObject) super.clone();
    	clone.d_vAllEvents = new Vector<ActivationEventList>(d_vAllEvents.size());
		for(ActivationEventList o : d_vAllEvents) {
			clone.d_vAllEvents.add((ActivationEventList)o.clone());
		}
        return clone;
    }
    
    /**
     * Fix serialization problems: re-init the event vector and return booleans to false
     */
    protected void fixSerializable() {
        // A null vector marks an instance restored without its event fields, and the heat-detector
        // flags are reset only in that case.
        if (d_vAllEvents == null) {
            d_vAllEvents = new Vector<ActivationEventList>();
            d_bCanBeActivatedByAnyHeatDetector = false;
            d_bCanBeDeactivatedByAnyHeatDetector = false;
        }
    }
    
    
    /**
     * Each event list must share this object's domains, so changes are passed down.
     */
    public void addDomain(PyroMod domain) {
    	super.addDomain(domain);
    	for (ActivationEventList list:d_vAllEvents) {
    		list.addDomain(domain);
    	}
    }
    
    public void removeDomain(PyroMod domain) {
    	super.removeDomain(domain);
    	for (ActivationEventList list:d_vAllEvents) {
    		list.removeDomain(domain);
    	}
    }
    
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof ActivatableObject) {
			if ((((ActivatableObject)obj).d_vAllEvents.equals(d_vAllEvents))&&
			(((ActivatableObject)obj).d_bCanBeActivatedByAnyHeatDetector==d_bCanBeActivatedByAnyHeatDetector)&&
			(((ActivatableObject)obj).d_bCanBeDeactivatedByAnyHeatDetector==d_bCanBeDeactivatedByAnyHeatDetector))
			{
				return true;
			}
			return false;
		}   
		return false;
	}
	
    
    /** Adds the specified event.  If an event of the same type is already
     * attached, then the event is added to that event list.
     */
    public boolean addEvent(ActivationEvent evt) {
        ActivationEventList events = null;
        for (int m=0;m<d_vAllEvents.size();m++) {
			events = d_vAllEvents.get(m);
			if (events.getEventType()==evt.getEventType()) {
				events.taskAddEvent(evt).run();			    
				return true;
			}
		}
		
		//correct list was not found; create one & add it
		events=AbstractActivationEventList.createNewList(evt.getEventType(), getDomains());
		events.taskAddEvent(evt).run();
		d_vAllEvents.add(events);
		
		//a new heat list (type 1) inherits the trigger-by-any settings for
		//activation (0) and deactivation (1)
		if (evt.getEventType() == 1) {
			((HeatActivationEventList)events).setCanBeTriggeredByAny(d_bCanBeActivatedByAnyHeatDetector,0);
			((HeatActivationEventList)events).setCanBeTriggeredByAny(d_bCanBeDeactivatedByAnyHeatDetector,1);
		}
		
        return true;
    }
    
    /** If the original event is found, this method returns with a value of
     * true.
     */
    public boolean removeEvent(ActivationEvent evt) {
        ActivationEventList events = null;
        for (int m=0;m<d_vAllEvents.size();m++) {
			events = d_vAllEvents.get(m);
			if (events.getEventType()==evt.getEventType()) {
				events.taskRemoveEvent(evt).run();
				//delete the obsolete container.
				if (events.size() == 0)
					d_vAllEvents.remove(m);
				return true;
			}
		}

		return false;
    }
    
    public void removeAllEvents() {
        d_vAllEvents.clear();
    }
    
    /** Removes the container which holds events of the specified type.
     */
    public void removeEvents(int type) {
        ActivationEventList events = null;
        for (int m=0;m<d_vAllEvents.size();m++) {
			events = d_vAllEvents.get(m);
			if (events.getEventType()==type) {
				d_vAllEvents.remove(m);
			}
		}
    }
    
    /** Returns the cluster of events of the specified type.  If no event exists
     * of that type, a new, empty ActivationEventList of that type is returned.
     * This instance is not added to this object's lists.
     */
    public ActivationEventList getEventsOfType(int type) {
        ActivationEventList events = null;
        for (int m=0;m<d_vAllEvents.size();m++) {
			events = d_vAllEvents.get(m);
			if (events.getEventType()==type) {
				return events;
			}
		}
		
		//no events have been added.  create an empty list of specified type
		//and return it.
		return AbstractActivationEventList.createNewList(type, getDomains());
    }
    
    public ActivationEvent[] getAllEvents() {
        Vector allEvents = new Vector();
        ActivationEventList events = null;
        for (int m=0;m<d_vAllEvents.size();m++) {
			events = d_vAllEvents.get(m);
			allEvents.addAll(events.getAllEvents());
		}
		
		return (ActivationEvent[])allEvents.toArray(new ActivationEvent[allEvents.size()]);
    }
    
    /** the Vector holds one ActivationEventList per event type.
     */
    public Vector getEventsSeparatedByType() {
    	return d_vAllEvents;        
    }
    
    /** Sets whether any heat detector can activate (action 0) or deactivate
     * (action 1) this object.
     */
    public void setCanBeTriggeredByAnyHeatDetector(boolean canBeTriggeredByAny, int action) {
		HeatActivationEventList heatEvents = (HeatActivationEventList) getEventsOfType(1);
		heatEvents.setCanBeTriggeredByAny(canBeTriggeredByAny, action);
		if (action == 0)
    		d_bCanBeActivatedByAnyHeatDetector = canBeTriggeredByAny;
    	else
    		d_bCanBeDeactivatedByAnyHeatDetector = canBeTriggeredByAny;
    }
    
    public boolean getCanBeTriggeredByAnyHeatDetector(int action) {
    	if (action == 0)
    		return d_bCanBeActivatedByAnyHeatDetector;
    	else
	    	return d_bCanBeDeactivatedByAnyHeatDetector;
    }
	
    /**
	 * guarantees that the event vector is initialized
	 */
	public void initEvents() {
		if (d_vAllEvents == null)
			d_vAllEvents = new Vector<ActivationEventList>();
	}
	
     /** Builds the input records for this object's events from the base record.
      * A trigger by any heat detector is written as a separate record with the
      * value "ALL".
     */
    public Collection getEventInputRecords(FDSInputRecord baseRecord) {
        Vector col = new Vector();
		Map heatRecordMap = getEventInputRecordMap(1);
        
		// Each "ALL" record is emitted before the per-event records. Its clone then drops that key
		// so "ALL" does not leak into later records. With both flags set, the first record has
		// activate=ALL, the second has only deactivate=ALL, and the event records get neither.
		if (getCanBeTriggeredByAnyHeatDetector(0)) {
			String activateString = (String) heatRecordMap.get(new Integer(0));
			baseRecord.setValue(activateString, "ALL");
			col.add(baseRecord);
			baseRecord = (FDSInputRecord) baseRecord.clone();
			baseRecord.removeValue(activateString);
		}
		if (getCanBeTriggeredByAnyHeatDetector(1)) {
			String deactivateString = (String) heatRecordMap.get(new Integer(1));
			baseRecord.setValue(deactivateString, "ALL");
			col.add(baseRecord);
			baseRecord = (FDSInputRecord) baseRecord.clone();
			baseRecord.removeValue(deactivateString);
		}
		
        ActivationEventList events = null;
        Vector allEvents = getEventsSeparatedByType();
        for(int m=0;m<allEvents.size();m++) {
			events = (ActivationEventList) allEvents.get(m);
			col.addAll(events.getInputRecords(baseRecord, getEventInputRecordMap(events.getEventType())));
		}
        return col;
    }
}
