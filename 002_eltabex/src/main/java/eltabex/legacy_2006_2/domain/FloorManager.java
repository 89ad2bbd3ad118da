package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.util.EmptyTask;
import eltabex.legacy_2006_2.melvotra.util.Task;

/** The floors of the model by name (the model's floor table). */
public class FloorManager extends APyroDomainManager<String, Floor> {
	static final long serialVersionUID = 1L;

	private Hashtable<String, Floor> d_floors = new Hashtable<String, Floor>();

	public FloorManager(PyroMod mod) {
	}

	public void setFloors(Hashtable<String, Floor> floors) {
		d_floors = floors;
	}

	/** Adds the default floor, from 0 to 3 m without a background image. */
	public Task taskAddDefaultFloor() {
		return taskAdd(new Floor("Default", new UnitDouble(0, SI.METER), new UnitDouble(3.0, SI.METER), null));
	}

	protected boolean add(Floor f) {
		if (d_floors.containsKey(f.getName()))
			return false;
		super.add(f);
		d_floors.put(f.getName(), f);
		fireDomainEvent(new PyroDomainEvent<FloorManager, Floor>(this, f, Floor.class, PyroDomainEvent.OBJECT_ADDED));
		return true;
	}

	protected boolean remove(Floor f) {
		super.remove(f);
		boolean result = d_floors.remove(f.getName()) != null;
		if (result)
			fireDomainEvent(new PyroDomainEvent<FloorManager, Floor>(this, f, Floor.class, PyroDomainEvent.OBJECT_REMOVED));
		return result;
	}

	public Floor get(String name) { return d_floors.get(name); }
	public boolean contains(String name) { return d_floors.containsKey(name); }
	public int size() { return d_floors.size(); }
	public boolean isEmpty() { return d_floors.isEmpty(); }
	public Iterator<Floor> iterator() { return d_floors.values().iterator(); }
	public Collection<? extends Floor> toCollection() { return d_floors.values(); }
	public Class<Floor> getVClass() { return Floor.class; }
	public Class<String> getKClass() { return String.class; }

	public Floor[] toArray() {
		return toArray(new Floor[d_floors.size()]);
	}

	public Floor[] toArray(Floor[] array) {
		return d_floors.values().toArray(array);
	}

	public boolean canMakeUnique(Floor f) {
		return false;
	}

	public Task taskMakeUnique(Floor f) {
		return new EmptyTask();
	}

	public Task taskAddAll(Collection<? extends Floor> floors) {
		return new APyroManAddTask<String, Floor>(this, floors) {
			protected boolean add(Floor f) {
				return FloorManager.this.add(f);
			}

			protected boolean remove(Floor f) {
				return FloorManager.this.remove(f);
			}
		};
	}

	public Task taskRemoveAll(List<Floor> floors, List<Floor> replacements) {
		return new APyroManReplaceTask<String, Floor>(this, floors, replacements) {
			protected boolean add(Floor f) {
				return FloorManager.this.add(f);
			}

			protected boolean remove(Floor f) {
				return FloorManager.this.remove(f);
			}
		};
	}
}
