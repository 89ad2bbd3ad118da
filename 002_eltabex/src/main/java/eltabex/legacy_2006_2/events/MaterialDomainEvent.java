package eltabex.legacy_2006_2.events;

import eltabex.legacy_2006_2.domain.Material;

/** A change of a material; the event types are those of PyroDomainEvent. */
public class MaterialDomainEvent extends PyroDomainEvent<Object, Material> {
	public MaterialDomainEvent(Material obj, int eventType) {
		super(obj, Material.class, eventType);
	}
}
