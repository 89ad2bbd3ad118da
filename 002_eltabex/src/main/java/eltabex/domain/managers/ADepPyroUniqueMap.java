/*
 * Builds a unique map whose bulk removal runs through an APyroManReplaceDepOnTask that adds and
 * removes through this map; an empty removal list gives an EmptyTask.
 */
package eltabex.domain.managers;

import java.util.List;

import eltabex.domain.INamed;
import eltabex.domain.dependencies.APyroManReplaceDepOnTask;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

public abstract class ADepPyroUniqueMap<T extends INamed> extends APyroUniqueMap<T> {
	public ADepPyroUniqueMap(boolean shallowClone){
		// shallowClone is passed straight to APyroUniqueMap and not kept here.
		super(shallowClone);
	}

	static final long serialVersionUID = 1L;
	/**
	 * Replace all of <code>pyroObjects</code> with the replacements in <code>replacements</code>.
	 */
	@Override
	public Task taskRemoveAll(List<? extends T> pyroObjects, List<? extends T> replacements) {
		if (pyroObjects.isEmpty())
			return new EmptyTask();
		return new APyroManReplaceDepOnTask<T>(this, pyroObjects, replacements) {
			// Unlike the list and set variants, these callbacks are public, which widens the
			// methods they override.
			@Override
			public boolean add(T obj){
				return ADepPyroUniqueMap.this.add(obj);
			}
			@Override
			public boolean remove(T obj){
				return ADepPyroUniqueMap.this.remove(obj);
			}
		};
	}
}
