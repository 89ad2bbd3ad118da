package eltabex.domain.boundcond.mat;

import java.io.Serializable;
import java.util.Collection;

import eltabex.domain.dependencies.IDependent;

/**
 * How a material decomposes when heated.
 */
public interface IPyrolysis extends Serializable, IDependent {
	public Collection<? extends Reaction> getReactions();
}
