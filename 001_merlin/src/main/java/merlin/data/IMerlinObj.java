package merlin.data;

import java.util.Collection;

/**
 * An object of the model: it knows its domain and children and fires change events.
 */
public interface IMerlinObj
{
	public Collection<? extends IMerlinObj> getChildren();

	public void setDomain(MerlinData domain, IMerlinObj parent);

	public MerlinData getDomain();

	public boolean changedEvt(Object... changes);
}
