/*
 * Splits each PERS record between the shared evacuation globals and a new named person type. Keys
 * outside PersRenderer's distribution and loose property sets are written into the simulation's
 * global Pers. Keys inside those sets, plus FYI, go on an instance built from an optional
 * predefined template named by DEFAULT_PROPERTIES. The instance is added to the PersList only when
 * it carries something of its own or the record has no global data.
 */
package eltabex.io.fds.v5.parsers;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v5.renderers.PersRenderer;

import melvotra.util.theUtil;

public class PersParser extends AFDS5Parser 
{
	public PersParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}
	
	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException 
	{
		boolean containsGlobalData = false;
		boolean containsInstanceData = false;
		
		// The ID is required and must be unique in the person list; either failure warns and
		// returns false.
		if(!rec.contains("ID"))
		{
			addWarning(rec, Intl.__("Unable to process PERS record: ID missing"), Intl.__("PERS Record Ignored"));
			return false;
		}
		
		PersList mgr = this.getContainer().getPersList();
		
		String id = rec.getString("ID");
		if(mgr.get(id) != null)
		{
			addWarning(rec, Intl.__("Unable to process PERS record: Duplicate ID"), Intl.__("PERS Record Ignored"));
			return false;
		}
		
		String strDefaults = null;
		Pers defaults = null;
		
		if (rec.contains("DEFAULT_PROPERTIES"))
		{
			strDefaults = rec.getString("DEFAULT_PROPERTIES");
			// An unknown template name leaves defaults null, yet the record still counts as having
			// instance data.
			defaults = PersList.PREDEFINED.get(strDefaults);
			
			if (defaults == null)
			{
				addWarning(rec, String.format(Intl.__("Unknown default properties type: %s"), strDefaults), Intl.__("Default properties reset to null."));
			}
			
			containsInstanceData = true;
		}
		
		final Map<String, Object> props = rec.getProperties();
		
		final Pers globals = getContainer().getSimParams().getPersGlobals();
		final Collection<String> instanceProps = new HashSet<String>();
		instanceProps.addAll(PersRenderer.DIST_PROPS);
		instanceProps.addAll(PersRenderer.LOOSE_PROPS);
				
		// Every key outside the instance sets changes the simulation parameters, and they are
		// flagged as modified once for each such key.
		for (String prop : props.keySet())
		{
			if (!instanceProps.contains(prop))
			{
				globals.setProp(prop, rec.get(prop));
				containsGlobalData = true;
				
				this.flagObjectAdded(getContainer().getSimParams());
				flagEvac();
			}
		}
		
		final Pers p = new Pers(id, defaults);
		
		if (rec.contains("FYI"))
		{
			p.setProp("FYI", rec.get("FYI", false));
			containsInstanceData = true;
		}
		
		// ID, FYI and DEFAULT_PROPERTIES were handled above, so they are excluded here even when
		// the instance sets list them.
		for (String prop : props.keySet())
		{
			if (instanceProps.contains(prop) && 	!theUtil.equal(prop, "ID") 
															&&	!theUtil.equal(prop, "FYI") 
															&& !theUtil.equal(prop, "DEFAULT_PROPERTIES"))
			{
				p.setProp(prop, props.get(prop));
				containsInstanceData = true;
			}
		}
		
		// A record whose keys are all global updates the globals and adds no person.
		if (!containsGlobalData || containsInstanceData)
		{
			mgr.taskAdd(p).run();
			flagObjectAdded(p);
			flagEvac();
		}

		
		return true;
	}
	
	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("PERS");
	}
	
	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields) 
	{
	}

}
