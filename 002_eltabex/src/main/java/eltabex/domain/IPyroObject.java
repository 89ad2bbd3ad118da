package eltabex.domain;

import java.io.Serializable;
import java.util.Collection;

import eltabex.PyroMod;

import melvotra.gui.IDomainObject;

/**
 * An object of the fire model: it belongs to a PyroMod domain and can be left out of the FDS
 * input by disabling it.
 */
public interface IPyroObject extends IDomainObject<PyroMod>, Serializable, Cloneable {
	public PyroMod getDomain();

	public void setDomain(PyroMod domain);

	public boolean isEnabled();

	public void setEnabled(boolean enabled);

	/**
	 * @return true when this object can only be used with the mixture fraction combustion model
	 */
	public boolean isMixFracOnly();

	/**
	 * @return true when this object switches the mixture fraction combustion model on
	 */
	public boolean invokesMixFrac();

	/**
	 * Reports a change of this object to its domain.
	 * @return true if observers were notified
	 */
	public boolean changedEvt(Object... changes);

	/**
	 * Reports a change of <code>obj</code> to this object's domain.
	 */
	public boolean changedEvt(IDomainObject<PyroMod> obj, Object... changes);

	/**
	 * Reports a change of each of <code>objs</code> to this object's domain.
	 */
	public boolean changedEvt(Collection<?> objs, Object... changes);

	public Object clone();
}
