package eltabex.legacy_2006_2.geom;

import java.awt.Color;
import java.io.Serializable;

import eltabex.legacy_2006_2.domain.Material;

/** How a primitive is drawn: its material and colour. */
public class PrimProps implements Serializable {
	static final long serialVersionUID = 1L;

	private Material d_material;
	private Color d_color;

	public PrimProps(Material material, Color color) {
		d_material = material;
		d_color = color;
	}

	public Material getMaterial() {
		return d_material;
	}

	public Color getColor() {
		return d_color;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof PrimProps))
			return false;
		PrimProps p = (PrimProps) obj;
		return (d_material == null ? p.d_material == null : d_material.equals(p.d_material))
				&& (d_color == null ? p.d_color == null : d_color.equals(p.d_color));
	}

	public int hashCode() {
		return d_color == null ? 0 : d_color.hashCode();
	}
}
