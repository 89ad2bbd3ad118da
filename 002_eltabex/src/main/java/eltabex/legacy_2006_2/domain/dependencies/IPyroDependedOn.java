package eltabex.legacy_2006_2.domain.dependencies;

import eltabex.legacy_2006_2.domain.IFDSRenderable;
import eltabex.legacy_2006_2.domain.IPyroObject;
import eltabex.legacy_2006_2.domain.UniqueElement;

/** A model object referred to by its unique ID. */
public interface IPyroDependedOn extends IPyroObject, IDependedOn, IFDSRenderable, UniqueElement {
	/** Objects with the same key share one ID space. */
	public Object getUniqueTypeKey();

	public Object clone();
}
