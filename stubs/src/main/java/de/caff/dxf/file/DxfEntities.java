/*
 * Small stand-in for the DXF library the code was written against: the entities of the ENTITIES
 * section, of which those without the paper space flag form the model space.
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;

import java.util.ArrayList;
import java.util.List;

public class DxfEntities {
	private final DxfEntitySet d_all;
	private final DxfEntitySet d_model;

	DxfEntities(List<DxfEntity> entities) {
		List<DxfEntity> model = new ArrayList<>();
		for (DxfEntity ent : entities)
			if (!ent.isPaperSpace())
				model.add(ent);
		d_all = new DxfEntitySet(entities);
		d_model = new DxfEntitySet(model);
	}

	public DxfEntitySet getModelSpaceEntitySet() {
		return d_model;
	}

	/** Box of the model space entities in world coordinates; its corners are null when it is empty. */
	public BoundingBox getModelBoundingBox(DxfFile dxf) {
		return d_model.getBoundingBox(dxf);
	}

	/** Box of all entities, model and paper space. */
	public BoundingBox getBoundingBox(DxfFile dxf) {
		return d_all.getBoundingBox(dxf);
	}
}
