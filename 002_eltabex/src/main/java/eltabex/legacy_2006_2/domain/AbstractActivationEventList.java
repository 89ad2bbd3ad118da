package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;

/** An event list of one type that belongs to the domains of its owner. */
public abstract class AbstractActivationEventList extends ADomainObject<PyroMod> implements Serializable {
	static final long serialVersionUID = 1L;

	private final int d_type;

	public AbstractActivationEventList(int type, Set<PyroMod> domains) {
		d_type = type;
		if (domains != null)
			for (PyroMod d : domains)
				addDomain(d);
	}

	public int getEventType() {
		return d_type;
	}

	/** A new, empty list for events of the type: 0 time events, 1 heat detector events. */
	public static ActivationEventList createNewList(int type, Set<PyroMod> domains) {
		if (type == 0)
			return new TimeActivationEventList(domains);
		if (type == 1)
			return new HeatActivationEventList(domains);
		throw new IllegalArgumentException("unknown event type " + type);
	}
}
