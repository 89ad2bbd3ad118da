/*
 * Observes domain events and reports the current deep selection of one object type to a subclass.
 * For each event channel affecting objects of class T, it asks PyroMod for the deeply selected T
 * objects, but only when the channel has additions, removals or an EVT_SEL change.
 */
package eltabex.util;

import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

public abstract class ASelectionChangedListener<T extends IPyroObject> implements IEventObserver {
	
	private final PyroMod d_domain;
	private final Class<T> d_clazz;
	
	public ASelectionChangedListener(PyroMod domain, Class<T> clazz) {
		d_domain = domain;
		d_clazz = clazz;
	}
	
	protected abstract void updateSelection(Collection<T> selection);
	
	public void update(Events events) {
		for (EventChannel channel : events.getAffectedChannels(d_clazz)) {
			// if there was an addition or removal, or any select/deselect event, update afterward.
			if (channel.getAddedObjs().isEmpty() && channel.getRemovedObjs().isEmpty() && !channel.containsChange(PyroMod.EVT_SEL)) continue;
			// This runs once per qualifying channel, so several matching channels in one Events
			// call updateSelection several times.
			updateSelection(d_domain.getDeeplySelectedObjs(d_clazz));
		}
	}
}
