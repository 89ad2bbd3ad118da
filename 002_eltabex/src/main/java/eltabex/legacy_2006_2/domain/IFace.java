package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.geom.Geometry;

/** One face of an FDS object, with its material. */
public interface IFace {
	public String getName();
	public Material getMaterial();
	public void setMaterial(Material m);
	public void getGeometry(Geometry g);
	/** The corners of the face, or null when the owner draws it. */
	public UnitPoint3D[] getVerts();
	public FDSObject getAttachedObj();
	public IFDSFragGenerator getFDSFragGenerator();
	public Object clone();
}
