/*
 * Small stand-in for the DXF library the code was written against: the visitor over DXF entities.
 * Each entity calls the method for its type; a subclass overrides those it converts, the others
 * leave the entity alone.
 */
package de.caff.dxf.file;

public abstract class AbstractBasicDxf14Converter {
	private int d_entityCounter;

	void count() {
		d_entityCounter++;
	}

	/** Number of entities handed to this converter so far. */
	public int getEntityCounter() {
		return d_entityCounter;
	}

	public void convert(DxfEntitySet entities, DxfFile dxf, Object coll) {
		entities.convert(this, dxf, coll);
	}

	public void convert(DxfINSERT ent, DxfFile dxf, Object coll) {
	}

	public void convert(Dxf3DFACE ent, DxfFile dxf, Object coll) {
	}

	public void convert(DxfBLOCK ent, DxfFile dxf, Object coll) {
	}

	public void convert(DxfLINE ent, DxfFile dxf, Object coll) {
	}

	public void convert(DxfTRACE ent, DxfFile dxf, Object coll) {
	}

	public void convert(DxfPOINT ent, DxfFile dxf, Object coll) {
	}

	public void convert(DxfPOLYLINE ent, DxfFile dxf, Object coll) {
	}

	public void convert(DxfLWPOLYLINE ent, DxfFile dxf, Object coll) {
	}

	public void convert(DxfSPLINE ent, DxfFile dxf, Object coll) {
	}

	public void convert(DxfSOLID ent, DxfFile dxf, Object coll) {
	}

	public void convert(DxfCIRCLE ent, DxfFile dxf, Object coll) {
	}

	public void convert(DxfARC ent, DxfFile dxf, Object coll) {
	}

	public void convert(DxfELLIPSE ent, DxfFile dxf, Object coll) {
	}
}
