package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/** How a material's texture is laid on a surface: the texture and the size of one tile. */
public class TextureInfo implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private String d_texID;
	private UnitDouble d_width = new UnitDouble(1.0, SI.METER);
	private UnitDouble d_height = new UnitDouble(1.0, SI.METER);

	public TextureInfo(String texID) {
		d_texID = texID;
	}

	public TextureInfo(String texID, UnitDouble width, UnitDouble height) {
		this(texID);
		d_width = width;
		d_height = height;
	}

	public String getTexID() { return d_texID; }
	public UnitDouble getWidth() { return d_width; }
	public UnitDouble getHeight() { return d_height; }

	public boolean equals(Object obj) {
		if (!(obj instanceof TextureInfo))
			return false;
		TextureInfo t = (TextureInfo) obj;
		return d_texID.equals(t.d_texID) && d_width.equals(t.d_width) && d_height.equals(t.d_height);
	}

	public int hashCode() {
		return d_texID.hashCode();
	}
}
