/*
 * Sorts INamed objects by handing ANameSorter each object's getName.
 */
package eltabex.util;

import eltabex.domain.INamed;

public class NamedSorter<T extends INamed> extends ANameSorter<T> {
	protected String getName(T o) {
		return o.getName();
	}
}
