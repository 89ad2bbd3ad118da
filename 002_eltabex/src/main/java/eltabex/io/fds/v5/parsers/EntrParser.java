package eltabex.io.fds.v5.parsers;

import eltabex.PyroMod;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.Pers;
import eltabex.domain.managers.APyroMap;
import eltabex.io.fds.FDSParseRecord;

/**
 * Reads ENTR records into Entr objects.
 */
public class EntrParser extends AEvacParser<Entr>
{
	public EntrParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo, "ENTR");
	}
	
	@Override
	protected APyroMap<String, Entr> getList(PyroMod mod)
	{
		return mod.getEntrList();
	}
	
	@Override
	protected Entr create(String id)
	{
		return new Entr(id);
	}
	
	@Override
	protected void read(FDSParseRecord rec, Entr obj)
	{
		coords(rec, obj, "XB");
		values(rec, obj, "IOR", "MAX_FLOW", "MAX_HUMANS", "TIME_START", "TIME_STOP");
		color(rec, obj, "AVATAR_RGB", "AVATAR_COLOR");
	}
	
	@Override
	protected void link(FDSParseRecord rec, Entr obj)
	{
		meshes(rec, obj, "MESH_ID", "FLOW_FIELD_ID");
		ref(rec, obj, "PERS_ID", Pers.class);
		knownDoors(rec, obj);
	}
}
