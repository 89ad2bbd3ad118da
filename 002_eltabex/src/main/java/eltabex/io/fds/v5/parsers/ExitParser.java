package eltabex.io.fds.v5.parsers;

import eltabex.PyroMod;
import eltabex.domain.evac.Exit;
import eltabex.domain.managers.APyroMap;
import eltabex.io.fds.FDSParseRecord;

/**
 * Reads EXIT records into Exit objects.
 */
public class ExitParser extends AEvacParser<Exit>
{
	public ExitParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo, "EXIT");
	}
	
	@Override
	protected APyroMap<String, Exit> getList(PyroMod mod)
	{
		return mod.getExitList();
	}
	
	@Override
	protected Exit create(String id)
	{
		return new Exit(id);
	}
	
	@Override
	protected void read(FDSParseRecord rec, Exit obj)
	{
		coords(rec, obj, "XB");
		coords(rec, obj, "XYZ");
		values(rec, obj, "IOR", "COUNT_ONLY", "TIME_OPEN", "TIME_CLOSE");
		color(rec, obj, "RGB", "COLOR");
	}
	
	@Override
	protected void link(FDSParseRecord rec, Exit obj)
	{
		meshes(rec, obj, "MESH_ID", "VENT_FFIELD", "FLOW_FIELD_ID");
	}
}
