package eltabex.io.fds.v5.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.evac.Corr;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class CorrRenderer extends AFDS5Renderer
{
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(Corr.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Corr obj=(Corr)o;
		FDSRenderRecord rec=FDS5Const.newRenderRecord("CORR");
		
		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getProp("FYI"),false);
		
		// The entry and exit boxes are optional; XB2 is only set together with XB1.
		renderBox(rec, "XB1", (UnitDouble[]) obj.getProp("XB1"));
		renderBox(rec, "XB2", (UnitDouble[]) obj.getProp("XB2"));
		
		rec.setValue("MAX_HUMANS_INSIDE", obj.getProp("MAX_HUMANS_INSIDE"), false);
		rec.setValue("FAC_SPEED", obj.getProp("FAC_SPEED"), false);
		rec.setValue("EFF_LENGTH", obj.getProp("EFF_LENGTH"), false);
		
		NamedPyroObject toNode=(NamedPyroObject) obj.getProp("TO_NODE");
		if (toNode!=null) rec.setValue("TO_NODE", toNode.getName());
		
		props.render(rec, o);
		return true;
	}
	
	private static void renderBox(FDSRenderRecord rec, String key, UnitDouble[] xb)
	{
		if (xb==null) return;
		// Stored as x1,x2,y1,y2,z1,z2; indices 0,2,4 and 1,3,5 give the two corners.
		UnitAABox box=new UnitAABox(new UnitPoint3D(xb[0], xb[2], xb[4]), new UnitPoint3D(xb[1], xb[3], xb[5]));
		renderXB(rec, key, box.getMin(), box.getMax());
	}
	
}
