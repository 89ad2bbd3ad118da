package eltabex.io.fds.v5.parsers;

import eltabex.PyroMod;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.Evho;
import eltabex.domain.evac.Pers;
import eltabex.domain.managers.APyroMap;
import eltabex.io.fds.FDSParseRecord;

/**
 * Reads EVHO records into Evho objects.
 */
public class EvhoParser extends AEvacParser<Evho>
{
	public EvhoParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo, "EVHO");
	}
	
	@Override
	protected APyroMap<String, Evho> getList(PyroMod mod)
	{
		return mod.getEvhoList();
	}
	
	@Override
	protected Evho create(String id)
	{
		return new Evho(id);
	}
	
	@Override
	protected void read(FDSParseRecord rec, Evho obj)
	{
		coords(rec, obj, "XB");
	}
	
	@Override
	protected void link(FDSParseRecord rec, Evho obj)
	{
		meshes(rec, obj, "MESH_ID");
		ref(rec, obj, "PERS_ID", Pers.class);
		ref(rec, obj, "EVAC_ID", Evac.class);
	}
}
