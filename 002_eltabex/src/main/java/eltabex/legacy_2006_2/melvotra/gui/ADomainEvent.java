package eltabex.legacy_2006_2.melvotra.gui;

public abstract class ADomainEvent implements IDomainEvent {
	public ADomainEvent() {
	}

	public void eventDispatched() {
	}
}
