package eltabex.legacy_2006_2.events;

import eltabex.legacy_2006_2.domain.FDSObject;

/** A change of an FDS object (0 selection, 1 visibility, 5 change ...); the event types are those of PyroDomainEvent. */
public class FDSObjectDomainEvent extends PyroDomainEvent<Object, FDSObject> {
	public FDSObjectDomainEvent(FDSObject obj, int eventType) {
		super(obj, FDSObject.class, eventType);
	}
}
