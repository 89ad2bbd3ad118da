/*
 * Turns a ProfRec into a PROF record with ID, XYZ point, IOR and a QUANTITY resolved through the
 * MeasurementMap. The record is dropped, and render returns false, when the quantity measures a
 * Material that d_matRenderer reports as not rendered.
 */
package eltabex.io.fds.v5.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.ObjectMsr;
import eltabex.domain.output.ProfRec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.MeasurementMap;

public class ProfRenderer extends AFDS5Renderer {

	private final MeasurementMap d_mmap;
	private final MaterialRenderer d_matRenderer;

	public ProfRenderer(MeasurementMap mmap, MaterialRenderer matRenderer) {
		d_mmap = mmap;
		d_matRenderer = matRenderer;
	}

	/**{@inheritDoc} */
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(ProfRec.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o) {
		ProfRec obj = (ProfRec) o;
		FDSRenderRecord rec = FDS5Const.newRenderRecord("PROF");

		// If this refers to a material, ensure that the material was actually
		// rendered into the FDS file.
		Measurement measure = obj.getQuantity();
		// Only object measurements carry a source, so other measurements skip the material check.
		if (measure instanceof ObjectMsr) {
			Object mobj = ((ObjectMsr) measure).getSource();
			// This keeps the PROF record from naming a material absent from the output.
			if (mobj instanceof Material && !d_matRenderer.wasRendered((Material) mobj)) {
				return false;
			}
		}

		rec.setValue("ID", obj.getName());
		renderLoc(rec, "XYZ", obj.getPoint());
		rec.setValue("IOR", obj.getIOR());

		// retrieve the measurement information
		d_mmap.renderMeasurement(rec, "QUANTITY", null, null, null, measure);
		props.render(rec, o);
		return true;
	}

}
