package eltabex.domain.dependencies;

import java.util.Set;

import eltabex.domain.IPyroObject;

import melvotra.util.Task;

/**
 * A dependent that holds direct references to the objects it depends on and can have them
 * replaced when one of them is deleted.
 */
public interface IDirectDependent extends IDependent {
	/**
	 * Removes from <code>candidates</code> every object that cannot take the place of
	 * <code>old</code> in this dependent (null stands for removing the reference).
	 */
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> candidates);

	/**
	 * @return the task that puts <code>replacement</code> (may be null) in place of every
	 *         reference to <code>old</code>
	 */
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement);
}
