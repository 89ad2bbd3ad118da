/*
 * Turns an Exit object into an "EXIT" record. It copies the box, counting flag, colour, optional
 * location, IOR, mesh and flow-field references, and open and close times from the object's
 * property map. It then passes the record to the supplied IFDSRecordRenderer and returns true.
 */
package eltabex.io.fds.v5.renderers;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Exit;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class ExitRenderer extends AFDS5Renderer
{
    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
    {
        types.add(Exit.class);
    }
    
    @Override
    public boolean render(IFDSRecordRenderer props, IPyroObject o){
        Exit e=(Exit)o;
        // create record
        FDSRenderRecord rec=FDS5Const.newRenderRecord("EXIT");
        // write Properties
        rec.setValue("ID", e.getName());
        rec.setValue("FYI", e.getProp("FYI"),false);
            
        // The XB array must hold six values ordered x1,x2,y1,y2,z1,z2; the corners are
        // (xb[0],xb[2],xb[4]) and (xb[1],xb[3],xb[5]).
        UnitDouble[] xb=(UnitDouble[]) e.getProp("XB");
        UnitAABox xbBox=new UnitAABox(new UnitPoint3D(xb[0], xb[2], xb[4]), new UnitPoint3D(xb[1], xb[3], xb[5]));
        renderXB(rec, "XB",xbBox.getMin() , xbBox.getMax());
        
        Boolean countOnly=(Boolean)e.getProp("COUNT_ONLY");
        rec.setValue("COUNT_ONLY", countOnly,false);
        
        // Colour goes through renderColor with both the RGB and COLOR keys, the same helper the
        // Evac record uses for its avatar colour.
        Color c= (Color) e.getProp("RGB");
        renderColor(rec, true, c, "RGB", "COLOR", null);
        
        // XYZ is optional; when present it needs three values, x, y and z, written as one point.
        UnitDouble[] xyz= (UnitDouble[]) e.getProp("XYZ");
        if(xyz!=null){
            UnitPoint3D xyzPt=new UnitPoint3D(xyz[0], xyz[1], xyz[2]);
            renderLoc(rec, "XYZ", xyzPt);
        }
        
        Integer ior=(Integer)e.getProp("IOR");
        rec.setValue("IOR", ior,false);

        // Three grid references, each written by name only when set. VENT_FFIELD and FLOW_FIELD_ID
        // are separate properties even though both hold a Grid.
        Grid meshId=(Grid) e.getProp("MESH_ID");
        if(meshId!=null) rec.setValue("MESH_ID",meshId.getName());
        
        Grid ventFfield=(Grid) e.getProp("VENT_FFIELD");
        if(ventFfield!=null) rec.setValue("VENT_FFIELD",ventFfield.getName());
        
        Grid flowFieldId=(Grid) e.getProp("FLOW_FIELD_ID");
        if(flowFieldId!=null) rec.setValue("FLOW_FIELD_ID",flowFieldId.getName());
        
        // The times use the two-argument setValue, without the false flag passed for FYI,
        // COUNT_ONLY and IOR.
        UnitDouble timeOpen=(UnitDouble)e.getProp("TIME_OPEN");
        rec.setValue("TIME_OPEN", timeOpen);
        
        UnitDouble timeClose=(UnitDouble)e.getProp("TIME_CLOSE");
        rec.setValue("TIME_CLOSE", timeClose);

        props.render(rec, o);
        return true;
    }
}
