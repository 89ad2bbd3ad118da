package eltabex.mv.manipulators;

import java.util.Collection;

import eltabex.domain.IGeomSrc;

/**
 * A tool that manipulates the selected objects through a manipulator.
 */
public interface IManipulationTool {

	/**
	 * @return the manipulator for the given objects, or null if this tool handles none of that
	 *         type.
	 */
	<T extends IGeomSrc> IManipulator<T> createManipulator(Collection<? extends T> objects, Class<T> type);
}
