package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

/** A face holding its material. */
public abstract class AbstractFace implements IFace, Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private Material d_material;

	public AbstractFace() {
	}

	public AbstractFace(Material material) {
		d_material = material;
	}

	public Material getMaterial() {
		return d_material;
	}

	public void setMaterial(Material m) {
		d_material = m;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Faces of the same class with the same material. */
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		Material m = ((AbstractFace) obj).d_material;
		return d_material == null ? m == null : d_material.equals(m);
	}

	public int hashCode() {
		return d_material == null ? 0 : d_material.hashCode();
	}
}
