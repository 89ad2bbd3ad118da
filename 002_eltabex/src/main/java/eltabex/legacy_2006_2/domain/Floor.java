package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/** A storey of the model: its height range and an optional background image. */
public class Floor extends ADomainObject<PyroMod> implements Serializable, IPyroObject {
	static final long serialVersionUID = 1L;

	private String d_name;
	private UnitDouble d_bottom;
	private UnitDouble d_top;
	private ModelImage d_bgImage;

	public Floor(String name, UnitDouble bottom, UnitDouble top, ModelImage bgImage) {
		d_name = name;
		d_bottom = bottom;
		d_top = top;
		d_bgImage = bgImage;
	}

	public String getName() { return d_name; }
	public UnitDouble getBottom() { return d_bottom; }
	public UnitDouble getTop() { return d_top; }
	public ModelImage getBgImage() { return d_bgImage; }

	public String getTypeDescription() {
		return "Floor";
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Floor))
			return false;
		Floor f = (Floor) obj;
		return d_name.equals(f.d_name) && d_bottom.equals(f.d_bottom) && d_top.equals(f.d_top)
				&& (d_bgImage == null ? f.d_bgImage == null : d_bgImage.equals(f.d_bgImage));
	}

	public int hashCode() {
		return d_name.hashCode();
	}
}
