/*
 * Routes the list's bulk removal through an APyroManReplaceDepOnTask wired to this list's own add
 * and remove, instead of the index-based task APyroList builds; an empty removal list yields an
 * EmptyTask.
 */
package eltabex.domain.managers;

import java.util.List;

import eltabex.domain.INamed;
import eltabex.domain.dependencies.APyroManReplaceDepOnTask;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

public abstract class ADepPyroList<T extends INamed> extends APyroList<T> {
	/**
	 * Replace all of <code>pyroObjects</code> with the replacements in <code>replacements</code>.
	 */
	@Override
	public Task taskRemoveAll(List<? extends T> pyroObjects, List<? extends T> replacements) {
		if (pyroObjects.isEmpty())
			return new EmptyTask();
		return new APyroManReplaceDepOnTask<T>(this, pyroObjects, replacements) {
			@Override
			protected boolean add(T obj) {
				// Re-adding goes through add(obj), which appends at the end of the list rather
				// than at the object's earlier position.
				return ADepPyroList.this.add(obj);
			}

			@Override
			protected boolean remove(T obj) {
				return ADepPyroList.this.remove(obj);
			}
		};
	}
}
