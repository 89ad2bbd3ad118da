package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Map;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.util.Task;

/** The activation events of one type held by an object. */
public interface ActivationEventList extends ADomainObject.IDomainOwner<PyroMod> {
	public int getEventType();
	public Collection getAllEvents();
	public int size();
	public Collection getInputRecords(FDSInputRecord baseRecord, Map recordMap);
	public Task taskAddEvent(ActivationEvent evt);
	public Task taskRemoveEvent(ActivationEvent evt);
	public Object clone();
}
