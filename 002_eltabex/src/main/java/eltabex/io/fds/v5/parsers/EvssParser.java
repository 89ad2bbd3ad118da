package eltabex.io.fds.v5.parsers;

import eltabex.PyroMod;
import eltabex.domain.evac.Evss;
import eltabex.domain.managers.APyroMap;
import eltabex.io.fds.FDSParseRecord;

/**
 * Reads EVSS records into Evss objects.
 */
public class EvssParser extends AEvacParser<Evss>
{
	public EvssParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo, "EVSS");
	}
	
	@Override
	protected APyroMap<String, Evss> getList(PyroMod mod)
	{
		return mod.getEvssList();
	}
	
	@Override
	protected Evss create(String id)
	{
		return new Evss(id);
	}
	
	@Override
	protected void read(FDSParseRecord rec, Evss obj)
	{
		coords(rec, obj, "XB");
		values(rec, obj, "IOR", "HEIGHT", "HEIGHT0", "FAC_V0_UP", "FAC_V0_DOWN", "FAC_V0_HORI", "ESC_SPEED");
	}
	
	@Override
	protected void link(FDSParseRecord rec, Evss obj)
	{
		meshes(rec, obj, "MESH_ID");
	}
}
