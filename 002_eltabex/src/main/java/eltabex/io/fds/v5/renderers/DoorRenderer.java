package eltabex.io.fds.v5.renderers;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.evac.Door;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class DoorRenderer extends AFDS5Renderer
{
    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
    {
        types.add(Door.class);
    }
    
    @Override
    public boolean render(IFDSRecordRenderer props, IPyroObject o){
        // Writes one Door object as a DOOR record.
        Door d=(Door)o;
        FDSRenderRecord rec=FDS5Const.newRenderRecord("DOOR");
        rec.setValue("ID", d.getName());
        rec.setValue("FYI", d.getProp("FYI"),false);
            
        UnitDouble[] xb=(UnitDouble[]) d.getProp("XB");
        // XB is stored as x1,x2,y1,y2,z1,z2, so indices 0,2,4 and 1,3,5 are the two corners.
        UnitAABox xbBox=new UnitAABox(new UnitPoint3D(xb[0], xb[2], xb[4]), new UnitPoint3D(xb[1], xb[3], xb[5]));
        renderXB(rec, "XB",xbBox.getMin() , xbBox.getMax());
        
        Color c= (Color) d.getProp("RGB");
        renderColor(rec, true, c, "RGB", "COLOR", null);
        
        rec.setValue("EXIT_SIGN", d.getProp("EXIT_SIGN"),false);
        rec.setValue("KEEP_XY", d.getProp("KEEP_XY"),false);
        
        UnitDouble[] xyz= (UnitDouble[]) d.getProp("XYZ");
        if(xyz!=null){
            UnitPoint3D xyzPt=new UnitPoint3D(xyz[0], xyz[1], xyz[2]);
            renderLoc(rec, "XYZ", xyzPt);
        }
        
        rec.setValue("IOR", d.getProp("IOR"),false);
        
        // The target node is any door, exit, corridor or entry, written by name.
        NamedPyroObject toNode=(NamedPyroObject) d.getProp("TO_NODE");
        if(toNode!=null) rec.setValue("TO_NODE",toNode.getName());
        
        Grid meshId=(Grid) d.getProp("MESH_ID");
        if(meshId!=null) rec.setValue("MESH_ID",meshId.getName());
        
        Grid ventFfield=(Grid) d.getProp("VENT_FFIELD");
        if(ventFfield!=null) rec.setValue("VENT_FFIELD",ventFfield.getName());
        
        Grid flowFieldId=(Grid) d.getProp("FLOW_FIELD_ID");
        if(flowFieldId!=null) rec.setValue("FLOW_FIELD_ID",flowFieldId.getName());
        
        rec.setValue("TIME_OPEN", d.getProp("TIME_OPEN"));
        rec.setValue("TIME_CLOSE", d.getProp("TIME_CLOSE"));

        props.render(rec, o);
        return true;
    }
}
