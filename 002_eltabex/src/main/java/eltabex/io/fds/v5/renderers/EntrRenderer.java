package eltabex.io.fds.v5.renderers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.Pers;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class EntrRenderer extends AFDS5Renderer
{
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(Entr.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Entr obj=(Entr)o;
		FDSRenderRecord rec=FDS5Const.newRenderRecord("ENTR");
		
		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getProp("FYI"),false);
		
		UnitDouble[] xb=(UnitDouble[]) obj.getProp("XB");
		// Corners come from XB indices 0,2,4 and 1,3,5, stored as x1,x2,y1,y2,z1,z2.
		UnitAABox xbBox=new UnitAABox(new UnitPoint3D(xb[0], xb[2], xb[4]), new UnitPoint3D(xb[1], xb[3], xb[5]));
		renderXB(rec, "XB",xbBox.getMin() , xbBox.getMax());
		
		rec.setValue("IOR", obj.getProp("IOR"), false);
		
		Grid meshId=(Grid) obj.getProp("MESH_ID");
		if (meshId!=null) rec.setValue("MESH_ID", meshId.getName());
		
		rec.setValue("MAX_FLOW", obj.getProp("MAX_FLOW"), false);
		rec.setValue("MAX_HUMANS", obj.getProp("MAX_HUMANS"), false);
		rec.setValue("TIME_START", obj.getProp("TIME_START"), false);
		rec.setValue("TIME_STOP", obj.getProp("TIME_STOP"), false);
		
		Pers persId=(Pers) obj.getProp("PERS_ID");
		if (persId!=null) rec.setValue("PERS_ID", persId.getName());
		
		Grid flowFieldId=(Grid) obj.getProp("FLOW_FIELD_ID");
		if (flowFieldId!=null) rec.setValue("FLOW_FIELD_ID", flowFieldId.getName());
		
		Map<NamedPyroObject, Double> knownDoors=(Map<NamedPyroObject, Double>)obj.getProp("KNOWN_DOOR_PROBS");
		// Names and probabilities come from one pass over the keys, so position i in both lists
		// refers to the same door.
		if (knownDoors!=null && !knownDoors.isEmpty()){
			List<String> doorNames = new ArrayList<String>();
			List<Double> doorProbs = new ArrayList<Double>();
			for(NamedPyroObject door:knownDoors.keySet())
			{
				doorNames.add(door.getName());
				doorProbs.add(knownDoors.get(door));
			}			
			rec.setValue("KNOWN_DOOR_NAMES", doorNames);
			rec.setValue("KNOWN_DOOR_PROBS", doorProbs);
		}
		
		Color col= (Color) obj.getProp("AVATAR_RGB");
		renderColor(rec, true, col, "AVATAR_RGB", "AVATAR_COLOR", null);
			
		props.render(rec, o);
		return true;
	}
	
}
