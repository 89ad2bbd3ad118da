package eltabex.io.fds.v5.parsers;

import eltabex.PyroMod;
import eltabex.domain.evac.Corr;
import eltabex.domain.evac.Door;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.Exit;
import eltabex.domain.managers.APyroMap;
import eltabex.io.fds.FDSParseRecord;

/**
 * Reads CORR records into Corr objects.
 */
public class CorrParser extends AEvacParser<Corr>
{
	public CorrParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo, "CORR");
	}
	
	@Override
	protected APyroMap<String, Corr> getList(PyroMod mod)
	{
		return mod.getCorrList();
	}
	
	@Override
	protected Corr create(String id)
	{
		return new Corr(id);
	}
	
	@Override
	protected void read(FDSParseRecord rec, Corr obj)
	{
		coords(rec, obj, "XB1");
		coords(rec, obj, "XB2");
		values(rec, obj, "MAX_HUMANS_INSIDE", "FAC_SPEED", "EFF_LENGTH");
	}
	
	@Override
	protected void link(FDSParseRecord rec, Corr obj)
	{
		ref(rec, obj, "TO_NODE", Door.class, Exit.class, Corr.class, Entr.class);
	}
}
