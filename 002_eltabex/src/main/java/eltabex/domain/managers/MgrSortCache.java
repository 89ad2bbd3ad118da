package eltabex.domain.managers;

import melvotra.util.SortCache;

/**
 * Children cache of a manager for the tree: maps, which hold no order of their own, are sorted
 * by name; lists, sets and groups keep their order.
 */
public class MgrSortCache extends SortCache {
	public MgrSortCache(IPyroManager<?> mgr) {
		super(mgr instanceof APyroMap ? mgr.sortByName() : mgr.toCollection());
	}
}
