package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.Serializable;

import eltabex.legacy_2006_2.melvotra.util.Task;

/** The materials (surfaces) of the model by name. */
public class MaterialList extends APyroList<Material> implements Serializable {
	static final long serialVersionUID = 1L;

	/** A list of the materials built into FDS: INERT, OPEN and MIRROR. */
	public MaterialList() {
		super(Material.class);
		add(new Material("INERT", Color.LIGHT_GRAY));
		add(new Material("OPEN", Color.WHITE));
		add(new Material("MIRROR", Color.CYAN));
	}

	/** A list holding copies of the materials of src. */
	public MaterialList(MaterialList src) {
		super(Material.class);
		for (Material m : src)
			add((Material) m.clone());
	}

	protected String getKey(Material m) {
		return m.getName();
	}

	protected Task taskSetKey(Material m, String name) {
		return m.taskSetName(name);
	}
}
