package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.events.GridDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.melvotra.util.Task;

/** The model's meshes, in order (the model's vector of grids). */
public class GridList extends APyroList<Grid> {
	static final long serialVersionUID = 1L;

	public GridList(PyroMod mod) {
		super(Grid.class);
	}

	public void setGrids(Vector<Grid> grids) {
		setList(grids);
	}

	protected String getKey(Grid g) {
		return g.getName();
	}

	protected Task taskSetKey(final Grid g, final String name) {
		return new ASetNameTask(name) {
			protected String getName() {
				return g.getName();
			}

			protected void setName(String name) {
				g.setName(name);
				fireDomainEvent(new GridDomainEvent(g, PyroDomainEvent.OBJECT_CHANGED));
			}
		};
	}

	/** Inserts the grids in order from the index; undo removes them. */
	public Task taskAddAll(final List<Grid> grids, final int index) {
		return new AAddTask<Grid>(getDomains(), grids) {
			private int d_next = index;

			protected boolean add(Grid g) {
				return GridList.this.add(g, d_next++);
			}

			protected boolean remove(Grid g) {
				d_next--;
				return GridList.this.remove(g);
			}
		};
	}
}
