/*
 * Draws a PlanarGeomBuilder's outline as a single green planar shape lying in a horizontal plane
 * at the builder's Z location. setProps stores the builder and marks the native data dirty.
 * getGeom then wraps getOutline and getPlane into one GeneralShape, and getMeta styles that shape
 * with getColor. When an observed object changes, update marks the native data dirty again and
 * repaints the surface given to the constructor.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import merlin.builders.PlanarGeomBuilder;
import merlin.data.MerlinData;
import merlin.data.geom.GeneralShape;
import merlin.data.geom.IGeom;
import merlin.geom.Geometry;
import merlin.mv.ModelScene;
import merlin.util.MerlinProps;

import melvotra.geometry.Plane3d;
import melvotra.util.Meta;

public class PlanarGeomBuilderDisplay
	extends GeomDisplay
	implements Observer, IPropsDisplay<PlanarGeomBuilder>
{
	private final Component d_surface;

	private final MerlinProps.WeakRef<PlanarGeomBuilder> d_props =
		new MerlinProps.WeakRef<PlanarGeomBuilder>(this);

	public PlanarGeomBuilderDisplay(Component surface)
	{
		d_surface = surface;

		nativeConstructed(resolveNativeClass());
	}

	public void setProps(PlanarGeomBuilder artb)
	{
		d_props.set(artb);
		markNativeDirty();
	}

	public void addDisplayObjs(ModelScene scene)
	{
		scene.addSceneObjects(this);
	}

	public void removeDisplayObjs(ModelScene scene)
	{
		scene.removeSceneObjects(this);
	}

	protected Collection<? extends IGeom> getGeom(MerlinData data)
	{
		GeneralShape shape = new GeneralShape(getOutline());
		shape.setPlane(getPlane());
		return Arrays.asList(shape);
	}

	protected Meta getMeta(MerlinData data, IGeom gd)
	{
		return data.geomMeta.get(true, getColor(), 3, 1);
	}

	protected Shape getOutline()
	{
		// With no builder set, an empty path is returned, so getGeom still yields one shape.
		return (d_props.val() != null) ? d_props.val().getShape() : new Path2D.Double();
	}

	protected Plane3d getPlane()
	{
		// With no builder the plane sits at z = 0; otherwise the Z location is converted to
		// Geometry.LENGTH_UNIT first.
		double z =	(!d_props.isNull()) ? (d_props.val().getZLoc().getValue(Geometry.LENGTH_UNIT)) : (0);

		// The normal is (0, 0, 1) and the last coefficient is the negated height, so a builder at
		// z = 2.5 yields Plane3d(0, 0, 1, -2.5).
		return new Plane3d(0, 0, 1, -z); // plane coord is -d.
	}

	/**
	 * Subclasses can override this to change the colour passed to getMeta.
	 */
	protected Color getColor() { return Color.GREEN; }

	public void update(Observable o, Object arg)
	{
		markNativeDirty();
		d_surface.repaint();
	}

	public Object getSelectionObj() { return null; }
}
