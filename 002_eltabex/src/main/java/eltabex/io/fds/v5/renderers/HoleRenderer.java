/*
 * Writes each hole as an FDS HOLE record holding its bounding box as XB, its evacuation fields, a
 * color and its input pin keys, then renders the hole's pin connections. The rasterized overload
 * gathers per-face colors and the plain overload uses the hole's own geometry and colors. Both
 * overloads end in the public renderBlock.
 */
package eltabex.io.fds.v5.renderers;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;

//! Renders Holes.
public class HoleRenderer extends AFDSObjRenderer<IHole>
{
	private final PinConnectionRenderer d_pinConns;
	
	public HoleRenderer(FDSRasterization raster, PinConnectionRenderer pinConns) {
		super(raster);
		d_pinConns = pinConns;
	}
	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(IHole.class);
	}
	
	@Override
	protected boolean renderBlock(IFDSRecordRenderer props,
		AABoxGeom geom, IHole propSrc, FaceProps[] faceProps)
	{
		// Only each face's color is taken from the rasterization. The face array's order carries
		// over to the color array.
		Color[] colors = new Color[faceProps.length];
		for (int m = 0; m < faceProps.length; m++) {
			colors[m] = faceProps[m].color;
		}
		return renderBlock(props, geom, propSrc, colors);
	}

	@Override
	protected boolean renderBlock(IFDSRecordRenderer props, IHole obj) {
		return renderBlock(props, obj.getGeom(), obj, obj.getColors());
	}
	
	public boolean renderBlock(IFDSRecordRenderer props,
		IGeom geom, IHole propSource, Color[] colors)
	{
		FDSRenderRecord rec = FDS5Const.newRenderRecord("HOLE");
		rec.setComment(propSource.getName());
		// The record keeps only the axis-aligned bounding box of the geometry. colors must hold at
		// least one entry, because only colors[0] is read.
		renderAABox(rec, "XB", geom.getBoundingBox(new AABox()));
		renderEvac(rec, "EVACUATION", "MESH_ID", propSource.getEvac());
		renderColor(rec, propSource.isVisible(), colors[0],
			"RGB", "COLOR", "TRANSPARENCY");
		d_pinConns.markForInputRetrieval(propSource.getInputPin(),
			rec, "CTRL_ID", "DEVC_ID");
		
		// render the input connections without easy-read formatting
		props.props().pushProps();
			props.props().setEasyReadFormat(false);
			d_pinConns.renderConnections(props, propSource);
		props.props().popProps();
		return true;
	}
}
