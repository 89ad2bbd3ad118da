package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;

/**
 * An object of the 2006 model, held by a manager and belonging to the models its manager belongs
 * to.
 */
public interface IPyroObject extends ADomainObject.IDomainOwner<PyroMod> {
	public String getTypeDescription();
}
