package eltabex.legacy_2006_2.melvotra.gui;

import java.util.List;

public interface IDomainListener<T extends Mediator> {
	public void domainChanged(List<IDomainEvent> events, T domain);
}
