package eltabex.legacy_2006_2.events;

import eltabex.legacy_2006_2.domain.Reaction;

/** A change of a reaction; the event types are those of PyroDomainEvent. */
public class ReactionDomainEvent extends PyroDomainEvent<Object, Reaction> {
	public ReactionDomainEvent(Reaction obj, int eventType) {
		super(obj, Reaction.class, eventType);
	}
}
