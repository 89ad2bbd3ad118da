package eltabex.legacy_2006_2.domain;

import java.awt.Color;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * A geometric object of the 2006 model (obstruction, hole, vent, wall, slab) or a group of them;
 * each face has a material.
 */
public interface FDSObject extends IPyroObject, IFDSRenderable, Activatable {
	public String getName();
	public Task taskSetName(String name);
	public Color getColor();
	public void setColor(Color c);
	public boolean isVisible();
	public void setVisible(boolean visible);
	public boolean isSelected();
	public void setSelected(boolean selected);
	public FDSComposite getParent();
	public void setParent(FDSComposite parent);
	public int getNumFaces();
	public Material getMaterial(int faceIndex);
	public void setMaterial(int faceIndex, Material mat);
	public void getGeometry(Geometry g);
	public UnitPoint3D getMinPoint();
	public UnitPoint3D getMaxPoint();
	public String getPropertyHashString();
	/** Whether the object is turned into FDS blocks cell by cell. */
	public boolean isRasterizable();
	public boolean isSolid();
	public IFDSFragGenerator getInteriorFragGenerator();
	public Object clone();
}
