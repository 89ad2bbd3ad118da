/*
 * Small stand-in for the DXF library the code was written against: an ordered set of entities.
 */
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Transformation3D;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DxfEntitySet {
	private final List<DxfEntity> d_entities;

	DxfEntitySet(List<DxfEntity> entities) {
		d_entities = entities;
	}

	public Collection<DxfEntity> getEntities() {
		return Collections.unmodifiableList(d_entities);
	}

	public int getNrOfEntities() {
		return d_entities.size();
	}

	/** Hands every entity to the converter. */
	public void convert(AbstractBasicDxf14Converter converter, DxfFile dxf, Object coll) {
		for (DxfEntity ent : d_entities)
			ent.convert(converter, dxf, coll);
	}

	void addPoints(DxfFile dxf, Transformation3D t, BoundingBox box) {
		for (DxfEntity ent : d_entities)
			ent.addPoints(dxf, t, box);
	}

	BoundingBox getBoundingBox(DxfFile dxf) {
		BoundingBox box = new BoundingBox();
		addPoints(dxf, null, box);
		return box;
	}
}
