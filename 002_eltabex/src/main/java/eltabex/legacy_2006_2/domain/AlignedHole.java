package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.Serializable;
import java.util.Set;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.melvotra.util.Task;

/** An axis-aligned hole (FDS 4 HOLE): a box cut out of the obstructions; it has no materials. */
public class AlignedHole extends AAlignedFDSObject implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private static final double ALPHA = 0.4;

	public AlignedHole(UnitPoint3D minPoint, UnitPoint3D maxPoint, String description) {
		super(minPoint, maxPoint, description, null);
		setColor(null);
	}

	/** A hole is drawn translucent: the colour keeps its hue with 40% opacity. */
	public void setColor(Color c) {
		super.setColor(c == null ? null : new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (ALPHA * 255)));
	}

	public boolean equals(Object obj) {
		return obj instanceof AlignedHole && super.equals(obj);
	}

	public void setMaterial(int faceIndex, Material mat) {
	}

	public Material getMaterial(int faceIndex) {
		return null;
	}

	public void getGeometry(Geometry g) {
	}

	public String getTypeDescription() {
		return "Hole";
	}

	public String getFDSType() {
		return "HOLE";
	}

	public boolean isRasterizable() {
		return false;
	}

	public boolean isSolid() {
		return false;
	}

	public IFDSFragGenerator getInteriorFragGenerator() {
		return null;
	}

	public boolean dependsOnObject(IDependedOn depOn) {
		return !(depOn instanceof Material) && super.dependsOnObject(depOn);
	}

	public void getObjectsDependedOn(Set<IDependedOn> dependencies, Class<IDependedOn> type) {
		if (!Material.class.isAssignableFrom(type))
			super.getObjectsDependedOn(dependencies, type);
	}

	public Task taskUpdateAfterDependedOnChanged(IDependedOn dep, Object info) {
		return dep instanceof Material ? null : super.taskUpdateAfterDependedOnChanged(dep, info);
	}

	public Task taskUpdateAfterDependedOnReplaced(IDependedOn old, IDependedOn replacement) {
		return old instanceof Material ? null : super.taskUpdateAfterDependedOnReplaced(old, replacement);
	}

	public Task taskUpdateBeforeDependedOnRenamed(IDependedOn dep, String newID) {
		return dep instanceof Material ? null : super.taskUpdateBeforeDependedOnRenamed(dep, newID);
	}
}
