package eltabex.legacy_2006_2.events;

import java.util.Collection;

import eltabex.legacy_2006_2.domain.Grid;

/** A change of grids; the event types are those of PyroDomainEvent. */
public class GridDomainEvent extends PyroDomainEvent<Object, Grid> {
	public GridDomainEvent(Grid grid, int eventType) {
		super(grid, Grid.class, eventType);
	}

	public GridDomainEvent(Collection<? extends Grid> grids, int eventType) {
		super(grids, Grid.class, eventType);
	}
}
