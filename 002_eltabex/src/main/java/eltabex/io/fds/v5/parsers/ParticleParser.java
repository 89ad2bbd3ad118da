/*
 * Reads PART records without initial droplets into Particle entries of the model's particle list.
 * It also exposes parsePartDesc, which PartCloudParser calls to build the description for clouds.
 * parsePartDesc chooses the particle kind by flags, and the private helpers each read one group of
 * keys (thermal properties, pyrolysis, size distribution, output settings, colouring) into the
 * domain objects those descriptions are built from. Warnings go through the parsing info passed
 * in, so the static helpers need no parser instance.
 */
package eltabex.io.fds.v5.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.FuelPartDesc;
import eltabex.domain.particle.FuelPyrolysis;
import eltabex.domain.particle.GenericPartDesc;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.IParticleDesc;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.Pyrolysis;
import eltabex.domain.particle.SizeDistribution;
import eltabex.domain.particle.ThermalProps;
import eltabex.domain.particle.TracerPartDesc;
import eltabex.domain.particle.WaterPartDesc;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v5.common.ParticleQuantityMap;

import melvotra.units.UnitDouble;

public class ParticleParser extends AFDS5Parser 
{
	public ParticleParser(FDS5ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}
	
	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("PART");
	}
	
	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields)
	{
		unsupportedFields.add("HORIZONTAL_VELOCITY");
		unsupportedFields.add("VERTICAL_VELOCITY");
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{	
		int numDrops = (Integer) rec.get("NUMBER_INITIAL_DROPLETS", true);
		
		//Records with initial droplets are handled as particle clouds.
		if (numDrops != 0)
		{
			return true;
		}
		
		final String id = (String) rec.get("ID", false);
		
		// A failed checkName reports the record as unhandled before any description is parsed.
		if (!this.checkName(rec, id))
		{
			return false;
		}
		
		final IParticleDesc desc = ParticleParser.parsePartDesc(this.getParsingInfo(), rec);
		final Particle part = new Particle(id, desc);
		
		part.setFYI(rec.getString("FYI", false));
		
		final int exists = existsStatus(rec, part, Particle.class);
		
		// A non-VALID status means a particle with this ID is already known, and convertToReturn
		// decides whether that counts as handled.
		if (exists != VALID)
		{
			return convertToReturn(exists);
		}
		
		this.getContainer().getPartList().taskAdd(part).run();
		this.flagObjectAdded(part);
		this.getMeasurementMap().addMeasurementsFor(part);
		
		return true;
	}

	/**
	 * Kinds are tried in a fixed order: MASSLESS gives a tracer, otherwise WATER, otherwise FUEL,
	 * otherwise a generic particle. A record with both WATER and FUEL true therefore becomes a
	 * water particle.
	 */
	public static IParticleDesc parsePartDesc(FDSParsingInfo pi, FDSParseRecord rec) throws FDSRecordFormatException
	{
		{
			final TracerPartDesc tracer = parseTracer(pi, rec);
			
			if (tracer != null)
			{
				return tracer;
			}
		}
		
		{
			final WaterPartDesc water = parseWater(pi, rec);
			
			if (water != null)
			{
				return water;
			}
		}
		
		{
			final FuelPartDesc fuel = parseFuel(pi, rec);
			
			if (fuel != null)
			{
				return fuel;
			}
		}
		
		return parseGeneric(pi, rec);
	}
	
	/**
	 * Tracers carry only a colour and output settings; no thermal, pyrolysis or size keys are read
	 * for them.
	 */
	private static TracerPartDesc parseTracer(FDSParsingInfo pi, FDSParseRecord rec) throws FDSRecordFormatException
	{
		if (!rec.getBoolean("MASSLESS", true))
		{
			return null;
		}
		
		final Color color = parseColor(pi, rec, "RGB", "COLOR", null, true);
		final Output output = parseOutput(rec);
		
		return new TracerPartDesc(color, output);
	}
	
	/**
	 * Water and fuel descriptions have the same six parts as the generic one and differ only in
	 * how pyrolysis is read.
	 */
	private static WaterPartDesc parseWater(FDSParsingInfo pi, FDSParseRecord rec) throws FDSRecordFormatException
	{
		if (!rec.getBoolean("WATER", true))
		{
			return null;
		}
		
		return new WaterPartDesc(parseThermalProps(rec),
											 parsePyrolysisEvapRequired(rec),
											 parseSizeDist(pi, rec),
											 parseOutput(rec),
											 parseColoring(pi, rec),
											 rec.getInteger("DROPLETS_PER_SECOND", true).intValue());
	}
	
	private static FuelPartDesc parseFuel(FDSParsingInfo pi, FDSParseRecord rec) throws FDSRecordFormatException
	{
		if (!rec.getBoolean("FUEL", true))
		{
			return null;
		}
		
		return new FuelPartDesc(parseThermalProps(rec),
										     parseFuelPyrolysis(rec),
									        parseSizeDist(pi, rec),
									        parseOutput(rec),
									        parseColoring(pi, rec),
									        rec.getInteger("DROPLETS_PER_SECOND", true).intValue());
	}
	
	private static GenericPartDesc parseGeneric(FDSParsingInfo pi, FDSParseRecord rec) throws FDSRecordFormatException
	{
		return new GenericPartDesc(parseThermalProps(rec),
								       parseGenericPyrolysis(pi, rec),
								       parseSizeDist(pi, rec),
								       parseOutput(rec),
								       parseColoring(pi, rec),
								       rec.getInteger("DROPLETS_PER_SECOND", true).intValue());
	}
	
	private static ThermalProps parseThermalProps(FDSParseRecord rec)
	{
		return new ThermalProps(rec.getUnitDouble("DENSITY", true),
								          rec.getUnitDouble("SPECIFIC_HEAT", true),
								          rec.getUnitDouble("INITIAL_TEMPERATURE", true));
	}
	
	/**
	 * The melting temperature is read in both branches. With EVAPORATE on, an unknown SPEC_ID
	 * produces a warning and leaves the vapour species null rather than failing the record.
	 */
	private static Pyrolysis parseGenericPyrolysis(FDSParsingInfo pi, FDSParseRecord rec)
	{
		final UnitDouble meltTemp = rec.getUnitDouble("MELTING_TEMPERATURE", true);
		final boolean evapOn = rec.getBoolean("EVAPORATE", true);
		
		if (evapOn)
		{
			final String specId = rec.getString("SPEC_ID", false);
			ExSpec vapSpec = null;
			
			if (specId != null)
			{
				vapSpec = pi.findObject(ExSpec.class, specId);
				
				if (vapSpec == null)
				{
					pi.addWarning(rec, 	String.format(Intl.__("Could not find SPEC with ID \"%s.\""), specId),
											Intl.__("Ignoring vaporization species."));
				}
			}
			
			return Pyrolysis.evapOn(meltTemp, 
									rec.getUnitDouble("VAPORIZATION_TEMPERATURE", true),
									rec.getUnitDouble("HEAT_OF_VAPORIZATION", true),
									vapSpec);
		}
		else
		{
			return Pyrolysis.evapOff(meltTemp);
		}
	}
	
	/**
	 * Used for water and fuel particles, which always evaporate; no vapour species is attached.
	 */
	private static Pyrolysis parsePyrolysisEvapRequired(FDSParseRecord rec)
	{
		return Pyrolysis.evapOn(rec.getUnitDouble("MELTING_TEMPERATURE", true),
									   rec.getUnitDouble("VAPORIZATION_TEMPERATURE", true),
									   rec.getUnitDouble("HEAT_OF_VAPORIZATION", true),
									   null);
	}

	//Assumes that full on evaporation is being used.
	private static FuelPyrolysis parseFuelPyrolysis(FDSParseRecord rec) throws FDSRecordFormatException
	{
		// Heat of combustion is the only key checked for null here. Without it, the exception
		// escapes process and the fuel particle is not built.
		final UnitDouble heatOfCombust = (UnitDouble) rec.get("HEAT_OF_COMBUSTION", true);
		
		if (heatOfCombust == null)
		{
			throw new FDSRecordFormatException(rec, Intl.__("Fuel particles must specify a heat of combustion."));
		}
		
		final Pyrolysis py = parsePyrolysisEvapRequired(rec);
		// The evaporation values are copied out of a temporary Pyrolysis into the FuelPyrolysis,
		// alongside the heat of combustion.
		return new FuelPyrolysis(py.d_meltingTemp, py.d_vapTemp, py.d_heatOfVap, heatOfCombust);
	}
	
	/**
	 * QUANTITIES takes priority over RGB/COLOR. Unknown quantity names are dropped with a warning,
	 * so a list made only of unknown names still yields a DropletColoring with an empty list. With
	 * neither key present, a null colouring is returned.
	 */
	private static IColoring parseColoring(FDSParsingInfo pi, FDSParseRecord rec)
	{		
		if (rec.contains("QUANTITIES"))
		{
			final List<String> quantities = rec.getList("QUANTITIES", false);
			final List<Integer> propVals = new ArrayList<Integer>(quantities.size());

			for (final String quantity : quantities)
			{
				final Integer val = ParticleQuantityMap.getPyroVal(quantity);
				
				if (val == null)
				{
					pi.addWarning(rec, String.format(Intl.__("Unknown particle coloring quantity, %s."), quantity),
										    Intl.__("Ignoring coloring quantity."));
				}
				else
				{
					propVals.add(val);
				}
			}
			
			return new DropletColoring(propVals);
		}
		else
		{
			final Color c = parseColor(pi, rec, "RGB", "COLOR", null, false);
			
			if (c != null)
			{
				return new ConstColoring(c);
			}
		}
		
		return null;
	}
	
	/**
	 * MONODISPERSE selects a constant size around DIAMETER. Otherwise the result is a
	 * Rosin-Rammler distribution bounded by the minimum and maximum diameters and shaped by
	 * GAMMA_D and SIGMA_D.
	 */
	@SuppressWarnings("boxing")
	private static SizeDistribution parseSizeDist(FDSParsingInfo pi, FDSParseRecord rec)
	{
		final UnitDouble diam = (UnitDouble) rec.get("DIAMETER", true);
		
		SizeDistribution.Type type;
		final boolean mono = (Boolean) rec.get("MONODISPERSE", true);
		
		if (mono)
		{
			type = new SizeDistribution.Constant();
		}
		else
		{
			UnitDouble minDiam = (UnitDouble) rec.get("MINIMUM_DIAMETER", true);
			UnitDouble maxDiam = (UnitDouble) rec.get("MAXIMUM_DIAMETER", true);

			// The bounds are compared in metres, so inputs in different units still compare
			// correctly. For example, a minimum of 2 mm and a maximum of 0.001 m give 0.002 >
			// 0.001, so the two are swapped with a warning.
			if (minDiam.getValue(SI.METER) > maxDiam.getValue(SI.METER))
			{
				pi.addWarning(new FDSParseWarning(rec, String.format(Intl.__("The maximum diameter is less than the minimum diameter (min=%1$s, max=%2$s)."),
																					          minDiam.toString(), maxDiam.toString()),

																				    Intl.__("Switching minimum and maximum diameters.")));
	
				final UnitDouble temp = minDiam;
				minDiam = maxDiam;
				maxDiam = temp;
			}
			
			final double gammaD = (Double) rec.get("GAMMA_D", true);
			final Double sigma = rec.getDouble("SIGMA_D", true);
			
			type = new SizeDistribution.RosinRammler(gammaD, minDiam, maxDiam, sigma);
		}
		
		return new SizeDistribution(diam, type);
	}

	@SuppressWarnings("boxing")
	private static Output parseOutput(FDSParseRecord rec)
	{
		return new Output(rec.getUnitDouble("AGE", true),
				rec.getUnitDouble("DT_INSERT", true),
				rec.getInteger("SAMPLING_FACTOR", true).intValue());
	}
}
