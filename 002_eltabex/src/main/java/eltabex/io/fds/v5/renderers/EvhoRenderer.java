/*
 * Builds an "EVHO" record from an Evho object's properties, passes it to the supplied record
 * renderer and always returns true. The box, mesh and person handling follows the same pattern as
 * the Evac record, with an added EVAC_ID reference.
 */
package eltabex.io.fds.v5.renderers;

import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.Evho;
import eltabex.domain.evac.Pers;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class EvhoRenderer extends AFDS5Renderer
{
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(Evho.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Evho obj=(Evho)o;
		FDSRenderRecord rec=FDS5Const.newRenderRecord("EVHO");
		
		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getProp("FYI"),false);
		
		// XB is read as x1,x2,y1,y2,z1,z2 and must hold six values. Even indices give one corner
		// of the box and odd indices the opposite corner.
		UnitDouble[] xb=(UnitDouble[]) obj.getProp("XB");
		UnitAABox xbBox=new UnitAABox(new UnitPoint3D(xb[0], xb[2], xb[4]), new UnitPoint3D(xb[1], xb[3], xb[5]));
		renderXB(rec, "XB",xbBox.getMin() , xbBox.getMax());
		
		// Each reference below is written as the referenced object's name and skipped when unset.
		Grid meshId=(Grid) obj.getProp("MESH_ID");
		if (meshId!=null) rec.setValue("MESH_ID", meshId.getName());
		
		Pers persId=(Pers) obj.getProp("PERS_ID");
		if (persId!=null) rec.setValue("PERS_ID", persId.getName());
		
		Evac evacId=(Evac) obj.getProp("EVAC_ID");
		if (evacId!=null) rec.setValue("EVAC_ID", evacId.getName());
					
		props.render(rec, o);
		return true;
	}
	
}
