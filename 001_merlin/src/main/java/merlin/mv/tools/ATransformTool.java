/*
 * Base for tools that move selected objects through a transform manip. Activation loads the
 * deep-selected transformable objects with zero copies, and deactivation clears them. The tool
 * finishes once the manip reports objects transformed or cancelled. Subclass state is cleared in
 * reset on both cancel and finish.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.data.ITransformable;
import merlin.geom.Geometry;
import merlin.manip.ATransformManip;
import merlin.manip.TranslateManip;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.units.UnitPoint3D;

public abstract class ATransformTool<T extends ATransformManip> extends MerlinTool<T>
{

	public ATransformTool(IToolController context)
	{
		super(context);
	}

	public void cancel()
	{
		props().cancel();
		reset();
		super.cancel();
	}

	protected void finish()
	{
		reset();
		super.finish();
	}
	
	@SuppressWarnings("unchecked")
	public void activate()
	{
		super.activate();
		props().pause();
		props().setNumCopies(0);
		Set sel = MerlinApp.getApp().getData().selection
				.getDeepSelected(ITransformable.class);
		props().setSelection(sel);
		props().resume();
	}

	@SuppressWarnings("unchecked")
	public void deactivate()
	{
		props().setSelection(Collections.EMPTY_SET);
		super.deactivate();
	}

	abstract protected void reset();
	
	@Override
	protected void propsChanged(T manip, Object propID)
	{
		if (manip.aPropChanged(ATransformManip.OBJS_TRANSFORMED,
				TranslateManip.CANCELLED))
		{
			finish();
		}
	}
	
	public void mouseDragged(MouseEvent ev)
	{
		pauseRepaint();
		super.mouseDragged(ev);
		// A drag is handled as a move, with repaints paused around both handlers.
		mouseMoved(ev);
		resumeRepaint();
	}

	private void updateCopyMode(int mod)
	{
		// Holding Ctrl gives one copy, otherwise none. Key press and key release both recheck
		// this, so letting go of Ctrl returns to zero copies.
		boolean copy = ((mod & KeyEvent.CTRL_DOWN_MASK)
				== KeyEvent.CTRL_DOWN_MASK);
		props().setNumCopies(copy? 1 : 0);
	}

	public void keyPressed(KeyEvent ev)
	{
		pauseRepaint();
		super.keyPressed(ev);
		updateCopyMode(ev.getModifiersEx());
		resumeRepaint();
	}
	public void keyReleased(KeyEvent ev)
	{
		pauseRepaint();
		super.keyReleased(ev);
		updateCopyMode(ev.getModifiersEx());
		resumeRepaint();
	}
	
	protected UnitPoint3D getFirstPoint(boolean p0)
	{
		// A snapped point is returned as is. Otherwise it is projected, giving null if the pick
		// ray misses the plane, for example when it runs parallel to it.
		Point3d fp = (p0? getP0() : getP1());
		
		if (p0? p0Snapped() : p1Snapped())
		{
			return new UnitPoint3D(fp, Geometry.LENGTH_UNIT);
		}
		// project the picked point onto the z=0 workplane
		CursorTool.Ray ray = getPickRay(fp);
		Plane3d workplane = new Plane3d(0, 0, 1, 0);
		Point3d wp1 = Inter3D.rayPlaneIntersection(ray.begin, ray.dir, workplane, 1e-6);

		return wp1 == null? null : new UnitPoint3D(wp1, Geometry.LENGTH_UNIT);
	}
}
