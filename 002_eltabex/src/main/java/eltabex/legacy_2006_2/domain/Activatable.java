package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Map;

import eltabex.legacy_2006_2.io.FDSInputRecord;

/**
 * An object switched on or off by activation events: at given times (event type 0) or when heat
 * detectors trigger (type 1). Action 0 activates, 1 deactivates.
 */
public interface Activatable {
	public boolean addEvent(ActivationEvent evt);
	public boolean removeEvent(ActivationEvent evt);
	public ActivationEventList getEventsOfType(int type);
	public ActivationEvent[] getAllEvents();
	public void setCanBeTriggeredByAnyHeatDetector(boolean canBeTriggeredByAny, int action);
	public boolean getCanBeTriggeredByAnyHeatDetector(int action);
	public Collection getEventInputRecords(FDSInputRecord baseRecord);
	public String getPropertyHashString();

	/** The record keywords for activating (key 0) and deactivating (key 1) by events of the type. */
	public Map getEventInputRecordMap(int eventType);
}
