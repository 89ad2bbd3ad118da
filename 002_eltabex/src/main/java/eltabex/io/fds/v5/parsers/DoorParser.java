package eltabex.io.fds.v5.parsers;

import eltabex.PyroMod;
import eltabex.domain.evac.Corr;
import eltabex.domain.evac.Door;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.Exit;
import eltabex.domain.managers.APyroMap;
import eltabex.io.fds.FDSParseRecord;

/**
 * Reads DOOR records into Door objects.
 */
public class DoorParser extends AEvacParser<Door>
{
	public DoorParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo, "DOOR");
	}
	
	@Override
	protected APyroMap<String, Door> getList(PyroMod mod)
	{
		return mod.getDoorList();
	}
	
	@Override
	protected Door create(String id)
	{
		return new Door(id);
	}
	
	@Override
	protected void read(FDSParseRecord rec, Door obj)
	{
		coords(rec, obj, "XB");
		coords(rec, obj, "XYZ");
		values(rec, obj, "IOR", "EXIT_SIGN", "KEEP_XY", "TIME_OPEN", "TIME_CLOSE");
		color(rec, obj, "RGB", "COLOR");
	}
	
	@Override
	protected void link(FDSParseRecord rec, Door obj)
	{
		meshes(rec, obj, "MESH_ID", "VENT_FFIELD", "FLOW_FIELD_ID");
		ref(rec, obj, "TO_NODE", Door.class, Exit.class, Corr.class, Entr.class);
	}
}
