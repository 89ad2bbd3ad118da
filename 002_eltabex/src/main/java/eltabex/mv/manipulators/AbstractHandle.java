/*
 * Base handle that remembers its manipulator and a display mode. It compares equal to any other
 * AbstractHandle with an equal key.
 */
package eltabex.mv.manipulators;

import java.util.Collection;

import eltabex.domain.IGeomSrc;

import melvotra.util.KeyableObject;

/**
 * Handle implementation whose equality is based on its key.
 */
public abstract class AbstractHandle<T extends IGeomSrc> extends KeyableObject implements IHandle<T> {

	private IManipulator<T> d_attachedMan;

	// 0 means nothing is displayed
	private int d_displayMode = 0;

	public AbstractHandle(IManipulator<T> attachedMan) {
		d_attachedMan = attachedMan;
	}

	@Override
	public IManipulator<T> getAttachedManipulator() {
		return d_attachedMan;
	}

	@Override
	public int getDisplayMode() {
		return d_displayMode;
	}

	@Override
	public void setDisplayMode(int displayMode) {
		// Only a real change of mode does anything, so setting the same mode again leaves the
		// grips as they are.
		if (d_displayMode != displayMode) {
			d_displayMode = displayMode;
			// Switching to mode 0 deactivates every grip returned by getGrips, so no grip stays
			// active while the handle is hidden.
			if (d_displayMode == 0) {
				Collection<? extends IHandleGrip<T>> grips = getGrips();
				for (IHandleGrip<T> grip : grips) {
					grip.setActive(false);
				}
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AbstractHandle))
			return false;
		AbstractHandle handle = (AbstractHandle) obj;

		// Equality rests on the key alone, so two handles of different subclasses with equal keys
		// count as equal.
		if (!handle.getKey().equals(getKey()))
			return false;

		return true;
	}

}
