package eltabex.mv.displays;

import java.util.Collection;

import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.util.Events;

/**
 * Keeps the displays of one kind of domain object in the scene.
 */
public interface IDisplayManager<T> {

	/** Creates the displays of all objects of the model. */
	void addAll();

	/** Removes all displays from the scene and disposes them. */
	void removeAll();

	void addDisplays(Collection<? extends T> objs);

	void removeDisplays(Collection<? extends T> objs);

	void updateDisplays(Collection<? extends T> objs);

	/** The display of obj, null if it has none. */
	IDisplayable getDisplay(T obj);

	void addToScene(Collection<? extends IDisplayable> displays);

	void removeFromScene(Collection<? extends IDisplayable> displays);

	/** Brings the displays up to date with the model events. */
	void processEvents(Events events, EventResult result);
}
