package eltabex.legacy_2006_2.io;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.AbstractUnitSystem;
import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.domain.FDSColors;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.Ramp;
import eltabex.legacy_2006_2.domain.RampRecord;
import eltabex.legacy_2006_2.domain.TextureInfo;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * Reads SURF records into materials, with the RAMP records they name. Ramps may follow the
 * surfaces in the file, so the materials are made once every record has been seen.
 */
public class SurfProcessor extends AFDSRecordProcessor {
	private final List<FDSInputRecord> d_surfs = new ArrayList<FDSInputRecord>();
	private final Map<String, List<RampRecord>> d_ramps = new LinkedHashMap<String, List<RampRecord>>();

	public SurfProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	public String getFDSTypeParsed() {
		return "SURF";
	}

	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		if ("SURF".equals(rec.getType())) {
			if (!(rec.getValue("ID") instanceof String))
				throw new FDSRecordFormatException(rec, "A SURF record must have an ID.");
			d_surfs.add(rec);
			return true;
		}
		if ("RAMP".equals(rec.getType())) {
			try {
				String id = (String) rec.getValue("ID");
				Double t = (Double) rec.getValue("T"), f = (Double) rec.getValue("F");
				if (id == null || t == null || f == null)
					throw new FDSRecordFormatException(rec, "A RAMP record must have an ID, T and F.");
				List<RampRecord> entries = d_ramps.get(id);
				if (entries == null)
					d_ramps.put(id, entries = new ArrayList<RampRecord>());
				FdsSISystem si = FdsSISystem.getInstance();
				entries.add(new RampRecord(id, new UnitDouble(t, si.getUnit(AbstractUnitSystem.TIME)), new UnitDouble(f, si.getUnit(AbstractUnitSystem.UNITLESS)), AbstractUnitSystem.TIME, AbstractUnitSystem.UNITLESS));
			} catch (ClassCastException e) {
				throw new FDSRecordFormatException(rec);
			}
			return true;
		}
		return false;
	}

	public void done() throws FDSRecordFormatException {
		MaterialList mats = getContainer().getMaterials();
		for (FDSInputRecord rec : d_surfs) {
			Material mat = toMaterial(rec);
			Material existing = mats.get(mat.getName());
			if (existing != null)
				mats.taskRemove(existing, mat).run();
			else
				mats.taskAdd(mat).run();
			flagPyroTypeAffected(Material.class);
		}
	}

	private Material toMaterial(FDSInputRecord rec) throws FDSRecordFormatException {
		try {
			Material mat = new Material((String) rec.getValue("ID"), getColor(rec));
			String tex = (String) rec.getValue("TEXTURE_MAP");
			if (tex != null)
				mat.setTextureInfo(new TextureInfo(tex, rec.extractDouble("TEXTURE_WIDTH", SI.METER,
						new UnitDouble(1.0, SI.METER), null), rec.extractDouble("TEXTURE_HEIGHT", SI.METER,
						new UnitDouble(1.0, SI.METER), null)));
			for (String key : Material.getValueNames()) {
				Object v = rec.getValue(key);
				if (v != null)
					mat.setValue(key, toValue(rec, key, v));
			}
			return mat;
		} catch (ClassCastException e) {
			throw new FDSRecordFormatException(rec);
		}
	}

	/** The keyword's value in the form the material keeps it. */
	private Object toValue(FDSInputRecord rec, String key, Object v) throws FDSRecordFormatException {
		Class<?> type = Material.getValueType(key);
		FdsSISystem si = FdsSISystem.getInstance();
		if (type == UnitDouble.class)
			return new UnitDouble((Double) v, si.getUnit(Material.getUnitType(key)));
		if (type == Integer.class)
			return ((Double) v).intValue();
		if (type == Vector.class) {
			Vector<UnitDouble> vals = new Vector<UnitDouble>();
			for (Object o : (Vector<?>) v)
				vals.add(new UnitDouble((Double) o, si.getUnit(Material.getUnitType(key))));
			return vals;
		}
		if (type == Ramp.class) {
			List<RampRecord> entries = d_ramps.get(v);
			if (entries == null)
				throw new FDSRecordFormatException(rec, "The ramp, \"" + v + "\" does not exist.");
			return new Ramp((String) v, entries);
		}
		return type.cast(v);
	}

	/** RGB (0-1 components) or a named COLOR; the editor's default surface colour when neither is given. */
	private static Color getColor(FDSInputRecord rec) {
		Vector<?> rgb = (Vector<?>) rec.getValue("RGB");
		if (rgb != null)
			return new Color(((Double) rgb.get(0)).floatValue(), ((Double) rgb.get(1)).floatValue(),
					((Double) rgb.get(2)).floatValue());
		String name = (String) rec.getValue("COLOR");
		return name == null ? new Color(255, 204, 102) : FDSColors.getColor(name);
	}
}
