package eltabex.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.units.UnitDouble;

/**
 * Reads SPEC records into extra species. A predefined species starts from its predefined values.
 * The species are also kept in file order, because SURF and VENT records name them by their
 * position (MASS_FRACTION(n) is the n-th SPEC).
 */
public class ExSpecParser extends AFDS5Parser
{
	private final List<ExSpec> d_specs = new ArrayList<ExSpec>();
	
	public ExSpecParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}
	
	/**
	 * @return the species of the ix-th SPEC record (0-based), or null if there is none or it was
	 *         not added
	 */
	public ExSpec getSpec(int ix)
	{
		return ix >= 0 && ix < d_specs.size() ? d_specs.get(ix) : null;
	}
	
	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		String id = rec.getString("ID");
		if (!checkName(rec, id))
		{
			d_specs.add(null);
			return false;
		}
		
		boolean predefined = ExSpecList.isPredefinedSpecies(id);
		ExSpec spec = predefined ? new ExSpec(ExSpecList.getPredefinedSpecies(id)) : new ExSpec(id, false);
		
		if (rec.contains("FYI")) spec.setFYI(rec.getString("FYI"));
		spec.setMassFraction0(rec.getDouble("MASS_FRACTION_0", true));
		if (!predefined)
		{
			spec.setMolWt(rec.getUnitDouble("MW", true));
			// Lennard-Jones values select the first DNS model, transport values the second.
			if (rec.contains("SIGMALJ") || rec.contains("EPSILONKLJ"))
				spec.setDNSLJ(value(rec, "SIGMALJ", spec.getSigma()), value(rec, "EPSILONKLJ", spec.getEpsilonK()));
			else if (rec.contains("VISCOSITY") || rec.contains("CONDUCTIVITY") || rec.contains("DIFFUSIVITY"))
				spec.setDNSAlt(value(rec, "VISCOSITY", spec.getViscosity()), value(rec, "CONDUCTIVITY", spec.getConductivity()),
						value(rec, "DIFFUSIVITY", spec.getDiffusivity()));
			spec.setAbsorb(rec.getBoolean("ABSORBING", true));
		}
		if (rec.contains("MASS_EXTINCTION_COEFFICIENT"))
			spec.setMassExtinctionCoeff(rec.getUnitDouble("MASS_EXTINCTION_COEFFICIENT"));
		
		int exists = existsStatus(rec, spec, ExSpec.class);
		if (exists != VALID)
		{
			d_specs.add(exists == IGNORE ? findObject(ExSpec.class, id) : null);
			return convertToReturn(exists);
		}
		getContainer().getExSpecList().taskAdd(spec).run();
		flagObjectAdded(spec);
		getMeasurementMap().addMeasurementsFor(spec);
		d_specs.add(spec);
		return true;
	}
	
	private static UnitDouble value(FDSParseRecord rec, String key, UnitDouble def)
	{
		UnitDouble val = rec.getUnitDouble(key);
		return val != null ? val : def;
	}
	
	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("SPEC");
	}
	
	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields)
	{
	}
}
