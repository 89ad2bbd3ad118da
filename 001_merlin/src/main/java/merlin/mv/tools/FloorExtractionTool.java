/*
 * Tool that feeds a pick point and its geometry to a FloorExtractor3D and triggers floor
 * extraction. Each mouse move refreshes the pick point; a release refreshes it once more and, if
 * extraction is possible, extracts and finishes the tool. The pick point comes from snap hits on
 * faces of IGeom geometry when there are any. Otherwise it comes from the pick ray meeting a
 * horizontal plane at the active floor's working height, or is cleared when the ray misses.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.builders.FloorExtractor3D;
import merlin.data.IEgressObj;
import merlin.data.geom.IGeom;
import merlin.geom.Geometry;
import merlin.geom.IGeomSource;
import merlin.geom.RayGeomFinder;
import merlin.geom.SearchGeom;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class FloorExtractionTool extends MerlinTool<FloorExtractor3D>
{
	public FloorExtractionTool(IToolController tool)
	{
		super(tool);
		// Snap candidates are limited to FACE snaps on IGeom sources that are not IEgressObj.
		setSnapFilter(new RayGeomFinder.IIntersectFilter(){
			public int passIntersection(RayGeomFinder.IntersectInfo isectInfo)
					{ return PASS_CONT; }

			public boolean passSearchGeom(SearchGeom searchGeom, int snapType)
			{
				IGeomSource src = searchGeom.getSource();
				return snapType == SearchGeom.FACE
						&& (src instanceof IGeom)
						&& !(src instanceof IEgressObj);
			}
		});
	}

	@Override
	public boolean isSnappingEnabled()
	{ return false; }

	@Override
	public void mouseMoved(MouseEvent e)
	{
		pauseRepaint();
		super.mouseMoved(e);
		updateProps();
		resumeRepaint();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		pauseRepaint();
		super.mouseReleased(e);

		// pause and resume bracket the final update and the extraction within one paused span of
		// props.
		props().pause();
		updateProps();
		if (props().canExtractFloor())
		{	props().extractFloor();
			finish();
		}
		props().resume();

		resumeRepaint();
	}

	private void updateProps()
	{
		// Tries each snap hit in turn and stops at the first one that allows extraction; if none
		// does, the last hit tried stays set. The IGeom cast relies on the snap filter passing
		// only IGeom sources.
		if (!getP1SnapInfo().isEmpty())
		{	for (RayGeomFinder.IntersectInfo isectInfo : getP1SnapInfo())
			{	UnitPoint3D pickPt = new UnitPoint3D(
						isectInfo.isectPoint, Geometry.LENGTH_UNIT);
				IGeom pickGeom = (IGeom)isectInfo.searchGeom.getSource();
				props().setPickPoint(pickPt, pickGeom);
				if (props().canExtractFloor()) break;
			}
		}
		else
		{	Ray ray = getPickRay();
			UnitDouble inputHeight = MerlinApp.getApp()
					.getData().floors.getActive().getWorkingZ();
			// Plane at z = working height in LENGTH_UNIT; a working Z of 3.0 gives Plane3d(0, 0,
			// 1, -3.0).
			Plane3d plane = new Plane3d(0, 0, 1, -inputHeight.getValue(Geometry.LENGTH_UNIT));
			Point3d isectPt = Inter3D.rayPlaneIntersection(
					ray.begin, ray.dir, plane, 1e-6);
			if (isectPt != null)
			{	props().setPickPoint(
						new UnitPoint3D(isectPt, Geometry.LENGTH_UNIT),
						null);
			}
			else
			{	props().setPickPoint(null, null);
			}
		}
	}
}
