/*
 * Lets the user click out a path and measure its length: each left-button release adds the cursor
 * point, mouse moves draw the accepted path plus a segment to the cursor, and a right-button
 * release reports the summed length to the listener and clears the path. All drawing goes through
 * one yellow stippled line actor that the constructor adds to the main scene.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.geom.Geometry;

import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.units.UnitDouble;

/**
 * Class to measure distances from point-to-point
 * 
 */
public class MeasureTool extends CursorTool {
	private final GenericActor d_actor;
	private IMeasureListener d_measureListener;
	private final List<Point3d> d_points = new ArrayList<Point3d>();
	
	public interface IMeasureListener {
		public void measurementMade(UnitDouble dist);
	}
	
	public MeasureTool(IToolController context) {
		super(context);
		
		d_actor = new GenericActor();
		d_actor.setColor(Color.YELLOW);
		d_actor.setLineWidth(3.0);
		d_actor.setLineStipplePattern(0xFF00FF00);
		context.getMainScene().addRenderableObjects(d_actor);
	}
	
	public void setListener(IMeasureListener listener) {
		d_measureListener = listener;
	}
	
	
	/**
	 * Sums the distances between consecutive points; with zero or one point the loop never runs
	 * and the result is 0, e.g. (0,0,0),(3,4,0),(3,4,12) gives 5 + 12 = 17.
	 */
	private UnitDouble measurePath() {
		double dist = 0;
		for(int i = 0; i < d_points.size() - 1; i++) {
			dist += d_points.get(i).distance(d_points.get(i+1));
		}
		
		return new UnitDouble(dist, Geometry.LENGTH_UNIT);
	}
	
	public void mouseMoved(MouseEvent e) {
		pauseRepaint();
		super.mouseMoved(e);
		// The cursor point is appended only for drawing and removed right after, so d_points keeps
		// just the accepted points.
		d_points.add(new Point3d(getP1()));
		updateActor(d_points);
		d_points.remove(d_points.size() - 1);
		resumeRepaint();
	}
	
	public void mouseReleased(MouseEvent e) {
		pauseRepaint();
		super.mouseReleased(e);
		
		if(e.getButton() == MouseEvent.BUTTON1) {
			//accept pt
			d_points.add(new Point3d(getP1()));
			updateActor(d_points);
		}
		if(e.getButton() == MouseEvent.BUTTON3) {
			//show measurement
			updateActor(d_points);
			if(d_measureListener != null) {
				UnitDouble measure = measurePath();
				d_measureListener.measurementMade(measure);
			}
			//clear
			d_points.clear();
			updateActor(d_points);
		}
		resumeRepaint();
	}
	
	private void updateActor(List<Point3d> pts) {
		d_actor.resetData();
		for (int i = 0; i < pts.size() - 1; i++) {
			Point3d ptBeg = pts.get(i);
			Point3d ptEnd = pts.get(i+1);
			d_actor.addLine(ptBeg, ptEnd);
		}
		d_actor.finalizeData(); 

		repaintSurface();
	}
}
