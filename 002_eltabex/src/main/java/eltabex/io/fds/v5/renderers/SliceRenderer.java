/*
 * Emits one SLCF record per Slice. The measurement is mapped onto QUANTITY, PART_ID and SPEC_ID
 * and the flow-vector flag is added. Planar slices also get a plane coordinate key before the
 * record goes to the renderer.
 */
package eltabex.io.fds.v5.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.MeasurementMap;

public class SliceRenderer extends AFDS5Renderer
{

	public SliceRenderer(MeasurementMap mmap)
	{
		d_measurementMap = mmap;
	}
	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(Slice.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Slice obj = (Slice)o;
		FDSRenderRecord rec = FDS5Const.newRenderRecord("SLCF");
		
		d_measurementMap.renderMeasurement(rec, "QUANTITY", "PART_ID", "SPEC_ID", null, obj.getMeasurement());
		
		rec.setValue("VECTOR", obj.includeFlowVector(), false);
		
		if (obj instanceof PlanarSlice)
		{
			PlanarSlice pslice = (PlanarSlice)obj;
			String planeName;
			// The plane constant picks the key: a slice on the Y plane at location 2 m becomes PBY
			// with that location, while non-planar slices get no plane key at all.
			switch(pslice.getPlane())
			{
			case PlanarSlice.X:
				planeName = "PBX"; break;
			case PlanarSlice.Y:
				planeName = "PBY"; break;
			case PlanarSlice.Z:
				planeName = "PBZ"; break;
			default:
				assert(false);
				planeName = "";
			}
			rec.setValue(planeName, pslice.getLocation());
		}
		props.render(rec, o);
		return true;
	}
	
	private final MeasurementMap d_measurementMap;
}
