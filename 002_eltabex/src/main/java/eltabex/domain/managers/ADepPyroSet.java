/*
 * Routes the set's bulk removal through an APyroManReplaceDepOnTask whose add and remove callbacks
 * call this set's own add and remove; an empty list of objects to remove yields an EmptyTask and
 * no replacement task.
 */
package eltabex.domain.managers;

import java.util.List;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.APyroManReplaceDepOnTask;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * An APyroSet that has dependencies.
 */
public abstract class ADepPyroSet<T extends IPyroObject> extends APyroSet<T> {
	static final long serialVersionUID = 1L;

	/**
	 * Replace all of <code>pyroObjects</code> with the replacements in <code>replacements</code>.
	 */
	@Override
	public Task taskRemoveAll(List<? extends T> pyroObjects, List<? extends T> replacements) {
		if (pyroObjects.isEmpty())
			return new EmptyTask();
		// The callbacks reach the outer set through ADepPyroSet.this, because the anonymous task
		// has add and remove methods of its own.
		return new APyroManReplaceDepOnTask<T>(this, pyroObjects, replacements) {
			@Override
			protected boolean add(T obj) {
				return ADepPyroSet.this.add(obj);
			}

			@Override
			protected boolean remove(T obj) {
				return ADepPyroSet.this.remove(obj);
			}
		};
	}

}
