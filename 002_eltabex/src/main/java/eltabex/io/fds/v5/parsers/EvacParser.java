package eltabex.io.fds.v5.parsers;

import eltabex.PyroMod;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.Pers;
import eltabex.domain.managers.APyroMap;
import eltabex.io.fds.FDSParseRecord;

/**
 * Reads EVAC records into Evac objects.
 */
public class EvacParser extends AEvacParser<Evac>
{
	public EvacParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo, "EVAC");
	}
	
	@Override
	protected APyroMap<String, Evac> getList(PyroMod mod)
	{
		return mod.getEvacList();
	}
	
	@Override
	protected Evac create(String id)
	{
		return new Evac(id);
	}
	
	@Override
	protected void read(FDSParseRecord rec, Evac obj)
	{
		coords(rec, obj, "XB");
		values(rec, obj, "NUMBER_INITIAL_PERSONS", "ANGLE");
		color(rec, obj, "AVATAR_RGB", "AVATAR_COLOR");
	}
	
	@Override
	protected void link(FDSParseRecord rec, Evac obj)
	{
		meshes(rec, obj, "MESH_ID", "FLOW_FIELD_ID");
		ref(rec, obj, "PERS_ID", Pers.class);
		knownDoors(rec, obj);
	}
}
