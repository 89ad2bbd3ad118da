package merlin.data;

import java.util.Collection;

import melvotra.gui.IDomainObject;

/**
 * An object of the model: it knows its domain and children and fires change events.
 */
public interface IMerlinObj extends IDomainObject<MerlinData>
{
	public Collection<? extends IMerlinObj> getChildren();

	public void setDomain(MerlinData domain, IMerlinObj parent);

	public boolean changedEvt(Object... changes);
}
