package eltabex.domain.managers;

import eltabex.domain.INamed;

import melvotra.util.Task;

/**
 * A manager whose objects have unique names.
 */
public interface IUniquePyroManager<T extends INamed> extends IPyroManager<T> {
	/**
	 * @return the object named <code>name</code>, or null
	 */
	public T get(Object name);

	public Task taskRename(T obj, String name);
}
