package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;

/**
 * One activation event: what triggers it (its criteria) and whether it activates (0) or
 * deactivates (1).
 */
public interface ActivationEvent extends ADomainObject.IDomainOwner<PyroMod> {
	public Object getCriteria();
	public void setCriteria(Object criteria);
	public int getAction();
	public void setAction(int action);
	public int getEventType();
	public Object clone();
}
