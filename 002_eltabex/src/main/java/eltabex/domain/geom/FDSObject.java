package eltabex.domain.geom;

import java.awt.Color;

import eltabex.domain.IGeomSrc;
import eltabex.domain.INamed;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.signals.ISignalSink;

/**
 * A geometric object of the model (obstruction, hole, vent, particle cloud) or a group of them
 * (FDSComposite).
 */
public interface FDSObject extends INamed, IGeomSrc, ISignalSink {
	/**
	 * @return the group holding this object, or null
	 */
	public FDSComposite getParent();

	public void setParent(FDSComposite parent);

	public boolean isSelected();

	public void setSelected(boolean selected);

	public EvacProps getEvac();

	public void setEvac(EvacProps evac);

	public Color[] getColors();

	public void setColors(Color... colors);

	/**
	 * @return what the rasterization needs to turn this object into FDS blocks, or null for a
	 *         group
	 */
	public IFDSObjProps getFragGenerator();

	public Object clone();
}
