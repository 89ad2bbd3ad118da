package eltabex.io.fds.v5.parsers;

import static eltabex.Intl.__;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.evac.AEvacObject;
import eltabex.domain.evac.Corr;
import eltabex.domain.evac.Door;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.Exit;
import eltabex.domain.evac.Pers;
import eltabex.domain.managers.APyroMap;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.units.UnitDouble;
import melvotra.util.Pair;

/**
 * Base for the FDS+Evac record parsers. Each record becomes one evacuation object whose properties
 * hold the record's fields in the form the evacuation renderers write back: boxes and points as
 * UnitDouble arrays, colours as Color, and meshes, person types and other evacuation objects as the
 * model objects themselves. References are resolved by {@link #link()} once all records are read,
 * so a record may name one that comes later in the file.
 */
public abstract class AEvacParser<T extends AEvacObject> extends AFDS5Parser
{
	private final String d_type;
	private final List<Pair<FDSParseRecord, T>> d_added = new ArrayList<Pair<FDSParseRecord, T>>();
	
	public AEvacParser(FDS5ParsingInfo parsingInfo, String type)
	{
		super(parsingInfo);
		d_type = type;
		parsingInfo.getEvacParsers().add(this);
	}
	
	protected abstract APyroMap<String, T> getList(PyroMod mod);
	
	protected abstract T create(String id);
	
	/** copies the record's plain values into obj. */
	protected abstract void read(FDSParseRecord rec, T obj) throws FDSRecordFormatException;
	
	/** resolves the record's references to other model objects into obj. */
	protected abstract void link(FDSParseRecord rec, T obj);
	
	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		String id = rec.getString("ID");
		if (id == null)
		{
			addWarning(rec, String.format(__("Unable to process %s record: ID missing"), d_type), String.format(__("%s Record Ignored"), d_type));
			return false;
		}
		APyroMap<String, T> mgr = getList(getContainer());
		if (mgr.get(id) != null)
		{
			addWarning(rec, String.format(__("Unable to process %s record: Duplicate ID"), d_type), String.format(__("%s Record Ignored"), d_type));
			return false;
		}
		
		T obj = create(id);
		if (rec.contains("FYI")) obj.setProp("FYI", rec.getString("FYI"));
		read(rec, obj);
		mgr.taskAdd(obj).run();
		d_added.add(new Pair<FDSParseRecord, T>(rec, obj));
		flagObjectAdded(obj);
		flagEvac();
		return true;
	}
	
	/** resolves the references of the records read. */
	public void link()
	{
		for (Pair<FDSParseRecord, T> p : d_added)
			link(p.v1, p.v2);
		d_added.clear();
	}
	
	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add(d_type);
	}
	
	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields)
	{
	}
	
	/** copies the given fields as they are, when present. */
	protected static void values(FDSParseRecord rec, AEvacObject obj, String... keys)
	{
		for (String key : keys)
			if (rec.contains(key)) obj.setProp(key, rec.get(key));
	}
	
	/** copies an array field (XB, XYZ) as a UnitDouble array, when present. */
	protected static void coords(FDSParseRecord rec, AEvacObject obj, String key)
	{
		if (!rec.contains(key)) return;
		FDSArray<UnitDouble> arr = rec.getArray(key, true);
		obj.setProp(key, arr.toFlatArray(new UnitDouble[arr.getTotalLength()]));
	}
	
	protected void color(FDSParseRecord rec, AEvacObject obj, String rgbKey, String colorKey)
	{
		Color c = parseColor(rec, rgbKey, colorKey, null, false);
		if (c != null) obj.setProp(rgbKey, c);
	}
	
	/** sets the meshes named by the given fields. */
	protected void meshes(FDSParseRecord rec, AEvacObject obj, String... keys)
	{
		for (String key : keys)
		{
			String name = rec.getString(key);
			if (name == null) continue;
			Grid g = findObject(Grid.class, name);
			if (g == null) notFound(rec, name);
			else obj.setProp(key, g);
		}
	}
	
	/** sets the object of one of the given kinds that the field names. */
	protected void ref(FDSParseRecord rec, AEvacObject obj, String key, Class<?>... kinds)
	{
		String name = rec.getString(key);
		if (name == null) return;
		NamedPyroObject o = findEvac(name, kinds);
		if (o == null) notFound(rec, name);
		else obj.setProp(key, o);
	}
	
	/** sets KNOWN_DOOR_PROBS, keyed by the doors and exits that KNOWN_DOOR_NAMES lists. */
	protected void knownDoors(FDSParseRecord rec, AEvacObject obj)
	{
		List<String> names = rec.getList("KNOWN_DOOR_NAMES", false);
		if (names == null) return;
		List<Double> probs = rec.getList("KNOWN_DOOR_PROBS", names.size(), false);
		Map<NamedPyroObject, Double> doors = new LinkedHashMap<NamedPyroObject, Double>();
		for (int m = 0; m < names.size(); ++m)
		{
			if (names.get(m) == null) continue;
			NamedPyroObject door = findEvac(names.get(m), Door.class, Exit.class);
			if (door == null) notFound(rec, names.get(m));
			else doors.put(door, probs.get(m) != null ? probs.get(m) : 1.0);
		}
		obj.setProp("KNOWN_DOOR_PROBS", doors);
	}
	
	private void notFound(FDSParseRecord rec, String name)
	{
		addWarning(rec, String.format(__("Could not find %s."), name), __("Reference ignored."));
	}
	
	private NamedPyroObject findEvac(String name, Class<?>... kinds)
	{
		for (PyroMod mod : getParsingInfo().getSourceContainers())
		{
			for (Class<?> kind : kinds)
			{
				NamedPyroObject o = (NamedPyroObject)listOf(mod, kind).get(name);
				if (o != null) return o;
			}
		}
		return null;
	}
	
	private static APyroMap<String, ?> listOf(PyroMod mod, Class<?> kind)
	{
		if (kind == Pers.class) return mod.getPersList();
		if (kind == Evac.class) return mod.getEvacList();
		if (kind == Exit.class) return mod.getExitList();
		if (kind == Door.class) return mod.getDoorList();
		if (kind == Corr.class) return mod.getCorrList();
		return mod.getEntrList(); // the remaining kind, Entr
	}
}
