package eltabex.mv.manipulators;

import java.util.Collection;
import java.util.Map;

import eltabex.domain.IGeomSrc;

import melvotra.util.Task;

/**
 * Edits the geometry of some objects through handles.
 * 
 * @param <T>
 *            Type of IGeomSrc that this manipulator modifies.
 */
public interface IManipulator<T extends IGeomSrc> {

	Collection<? extends IHandle<T>> getHandles();

	Class<T> getObjectType();

	/** The objects being manipulated. */
	Collection<T> getAttachedObjects();

	/** The objects to show: the temporary copies while manipulating, else the attached ones. */
	Collection<T> getRepresentativeObjects();

	/** Attached objects to their temporary copies. */
	Map<T,T> getOriginalToTempMap();

	/**
	 * Begins a manipulation through the given grip.
	 * 
	 * @return the original to temporary object map, or null if the grip modifies no object.
	 */
	Map<T,T> startManipulating(IHandleGrip<T> grip);

	void prepareForManipulationFinish(boolean willCommitChanges);

	/**
	 * Ends the manipulation.
	 * 
	 * @return the task that applies the changes, or null if there is none.
	 */
	Task taskFinishManipulating(boolean committingChanges);
}
