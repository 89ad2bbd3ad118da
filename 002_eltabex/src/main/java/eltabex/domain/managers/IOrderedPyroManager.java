package eltabex.domain.managers;

import eltabex.domain.IPyroObject;

/**
 * A manager that keeps its objects in order.
 */
public interface IOrderedPyroManager<T extends IPyroObject> extends IPyroManager<T> {
	/**
	 * @return the position of <code>obj</code>, or -1
	 */
	public int indexOf(T obj);
}
