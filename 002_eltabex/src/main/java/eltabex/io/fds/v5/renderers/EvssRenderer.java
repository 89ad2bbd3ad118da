/*
 * Writes an Evss object as an "EVSS" record. The name, FYI, box, IOR, optional mesh name and the
 * height and speed factors are copied from its property map into the record. The record is then
 * given to the supplied IFDSRecordRenderer.
 */
package eltabex.io.fds.v5.renderers;

import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Evss;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class EvssRenderer extends AFDS5Renderer
{
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(Evss.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Evss obj=(Evss)o;
		FDSRenderRecord rec=FDS5Const.newRenderRecord("EVSS");
		
		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getProp("FYI"),false);
		
		// Six values are required, in x1,x2,y1,y2,z1,z2 order; for example {0,4,0,1,0,3} yields
		// corners (0,0,0) and (4,1,3).
		UnitDouble[] xb=(UnitDouble[]) obj.getProp("XB");
		UnitAABox xbBox=new UnitAABox(new UnitPoint3D(xb[0], xb[2], xb[4]), new UnitPoint3D(xb[1], xb[3], xb[5]));
		renderXB(rec, "XB",xbBox.getMin() , xbBox.getMax());
		
		// Scalar properties are passed straight through with the false flag. The mesh, by
		// contrast, is converted to its name and written only when present.
		rec.setValue("IOR", obj.getProp("IOR"), false);
		
		Grid meshId=(Grid) obj.getProp("MESH_ID");
		if (meshId!=null) rec.setValue("MESH_ID", meshId.getName());
		
		rec.setValue("HEIGHT", obj.getProp("HEIGHT"), false);
		
		rec.setValue("HEIGHT0", obj.getProp("HEIGHT0"), false);
		
		rec.setValue("FAC_V0_UP", obj.getProp("FAC_V0_UP"), false);
		
		rec.setValue("FAC_V0_DOWN", obj.getProp("FAC_V0_DOWN"), false);
		
		rec.setValue("FAC_V0_HORI", obj.getProp("FAC_V0_HORI"), false);
		
		rec.setValue("ESC_SPEED", obj.getProp("ESC_SPEED"), false);
							
		props.render(rec, o);
		return true;
	}
	
}
