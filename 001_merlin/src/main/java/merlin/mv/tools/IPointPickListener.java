package merlin.mv.tools;

import merlin.geom.IGeomSource;

import melvotra.units.UnitPoint3D;

/**
 * A class that listens for the user having picked a point in world space with
 * a PointPickTool.
 */
public interface IPointPickListener {

	/**
	 * Notification that a point has been picked. 
	 * If the user doesn't select in the display at the time, they did not have snapping on,
	 * setSnapGeom will be null, and a reasonable default point will be used -
	 * usually the origin of the data as it is currently painted on screen.
	 * 
	 * This method is called from the main GUI thread.
	 * This method and stopPicking may not be called if the user cancels the picking
	 * 
	 * @param setSnapGeom the picked agent set geometry, or null if the user didnt select on something / wasnt snapping
	 * @param unitPt the world point picked, in high-level units, i.e. not base units
	 */
	void pointPicked(IGeomSource setSnapGeom, UnitPoint3D unitPt);
	
	/**
	 * If the user has cancelled the picking operation in the view, they have pressed ESCAPE,
	 * (or may have selected another tool drawer in the tool bar) and so should give the user some kind of
	 * indication that the pick is finished.
	 * 
	 * This method is called from the main GUI thread.
	 * This method and pointPicked may not be called during the same picking session.
	 */
	void stopPicking();
}
