/*
 * Builds a Material from each MATL record, with thermal properties and either liquid or solid
 * pyrolysis, and registers it with the container's material manager. A residue name that is not
 * yet known becomes a placeholder Material. A later MATL record with that ID fills in the same
 * object, so earlier residue links end up pointing at the populated material. All records must
 * pass through process before done is called. done then checks that every placeholder name was
 * found and that no parsed material has a residue cycle.
 */
package eltabex.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.Ramp;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.LiquidReaction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.Pair;

public class MaterialParser extends AFDS5Parser
{
    
    /**
     * Material refs are placed here until all records have been parsed.
     */
    private final Map<String, Material> d_matPlaceholderMap;
    
    /**
     * Maps each placeholder residue name to the first record that referred to it, so an unresolved
     * name can be reported against that record.
     */
    private final Map<String, FDSParseRecord> d_placeholderRefMap;
    
    /*
     * Used for doing cycle checking for materials that were defined by the user
     * (and not defined implicitly because they were used in a MATL residue
     * specification).
     */
    private final List<Pair<Material, FDSParseRecord>> d_parsedMats;
    
    public MaterialParser(final FDS5ParsingInfo parsingInfo)
    {
        super(parsingInfo);
        
        this.d_matPlaceholderMap = new HashMap<String, Material>();
        this.d_placeholderRefMap = new HashMap<String, FDSParseRecord>();
        this.d_parsedMats = new ArrayList<Pair<Material, FDSParseRecord>>();
    }
    
    @Override
    public void getRecordTypes(final Set<String> types)
    {
        types.add("MATL");
    }
    
    @Override
    public void getUnsupportedFields(final String type,
            final Set<String> unsupportedFields)
    {
        // nothing unsupported
    }
    
    /**
     * Two checks run after every MATL record has been processed. First, each placeholder name must
     * now be found by the parsing info. Second, each material that process registered must pass
     * hasValidResidues, which the error text ties to residue cycles. When several names are
     * missing, HashMap iteration order decides which one is reported first.
     */
    @Override
    public void done() throws FDSRecordFormatException
    {
        for (final Map.Entry<String, FDSParseRecord> entry : this.d_placeholderRefMap
                .entrySet())
        {
            final Material parsedMat = getParsingInfo().findMaterial(
                    entry.getKey());
            // The first unresolved residue name aborts parsing; it is reported against the record
            // that first referenced it.
            if (parsedMat == null)
                throw new FDSRecordFormatException(entry.getValue(), String
                        .format(Intl.__("Could not find MATL %s."), entry
                                .getKey()));
        }
        
        // Now check for reaction mat cycles.
        for (final Pair<Material, FDSParseRecord> pair : this.d_parsedMats)
            if (!pair.v1.hasValidResidues())
                throw new FDSRecordFormatException(pair.v2, Intl
                        .__("Material contains a residue cycle."));
    }
    
    @Override
    public boolean process(final FDSParseRecord rec)
            throws FDSRecordFormatException
    {
        final String id = (String)rec.get("ID", false);
        // When the name check fails, the record is not turned into a Material and false is
        // returned.
        if (!checkName(rec, id))
            return false;
        
        // A placeholder created earlier by a residue reference is reused rather than replaced.
        // Other materials already hold that object as their residue, so a new instance would leave
        // them pointing at an empty material.
        Material m = this.d_matPlaceholderMap.get(id);
        if (m == null)
            m = new Material(id);
        
        String fyi = (String)rec.get("FYI");
        if (fyi != null)
            m.setFYI(fyi);
        
        // Properties are set before the exists check, so a placeholder object may be changed even
        // when the record is then rejected.
        m.setThermalProps(getThermalProps(rec));
        
        m.setPyrolysis(getPyrolysis(rec));
        
        // Any status other than VALID stops registration, and convertToReturn decides whether the
        // record counts as handled.
        final int exists = existsStatus(rec, m, Material.class);
        if (exists != VALID)
            return convertToReturn(exists);
        // The add task is run at once, so the material is already in the manager when later
        // records or done look it up.
        getContainer().getMaterialMgr().taskAdd(m).run();
        flagObjectAdded(m);
        getMeasurementMap().addMeasurementsFor(m);
        // Only materials registered here are cycle-checked in done; placeholders never defined by
        // their own record fail the earlier name check instead.
        this.d_parsedMats.add(new Pair(m, rec));
        return true;
    }
    
    private ThermalProps getThermalProps(final FDSParseRecord rec)
            throws FDSRecordFormatException
    {
        // Conductivity and specific heat may each be given as a ramp keyed by temperature or as a
        // constant; getRampableValue prefers the ramp.
        final IHeatBasedValue conductivity = getRampableValue(rec,
                "CONDUCTIVITY", "CONDUCTIVITY_RAMP", UnitSystem.TEMPERATURE, UnitSystem.CONDUCTIVITY);
        
        final IHeatBasedValue specHeat = getRampableValue(rec,
                "SPECIFIC_HEAT", "SPECIFIC_HEAT_RAMP", UnitSystem.TEMPERATURE, UnitSystem.SPECIFIC_HEAT);
        
        final UnitDouble density = rec.getUnitDouble("DENSITY", true);
        
        final UnitDouble absorpCoeff = rec.getUnitDouble(
                "ABSORPTION_COEFFICIENT", true);
        
        final double emissivity = rec.getDouble("EMISSIVITY", true);
        
        return new ThermalProps(conductivity, density, specHeat, emissivity,
                absorpCoeff);
    }
    
    /**
     * A BOILING_TEMPERATURE in the record selects liquid pyrolysis; without it the record is
     * treated as a solid.
     */
    private IPyrolysis getPyrolysis(final FDSParseRecord rec)
            throws FDSRecordFormatException
    {
        final LiquidPyrolysis lp = getLiquidPyrolysis(rec);
        if (lp != null)
            return lp;
        return getSolidPyrolysis(rec);
    }
    
    /**
     * Returns null when there is no boiling temperature, which signals getPyrolysis to fall back
     * to solid parsing.
     */
    private LiquidPyrolysis getLiquidPyrolysis(final FDSParseRecord rec)
            throws FDSRecordFormatException
    {
        final UnitDouble boilingTemp = rec.getUnitDouble("BOILING_TEMPERATURE",
                false);
        if (boilingTemp == null)
            return null;
        
        final Integer nReacs = rec.getInteger("N_REACTIONS", false);
        // A missing N_REACTIONS is accepted; only an explicit value other than 1 is rejected, e.g.
        // N_REACTIONS=2 throws.
        if ((nReacs != null) && (nReacs.intValue() != 1))
            throw new FDSRecordFormatException(rec, Intl
                    .__("Liquid materials must have one reaction."));
        
        final LiquidReaction.Rate rate = new LiquidReaction.Rate(boilingTemp);
        
        // Exactly one reaction's byproducts are read, matching the single liquid reaction.
        List<ReacByproducts> byproducts = getReacByproducts(rec, 1);
        // When HEAT_OF_REACTION is absent, a warning is added and a zero value in heat-of-reaction
        // units is used instead. The single ReacByproducts is rebuilt with its yields and residue
        // unchanged, and the list is replaced.
        if (byproducts.get(0).d_heat == null)
        {
            final UnitDouble hor = SIUS
                    .newud(0., UnitSystem.HEAT_OF_REACTION);
            addWarning(rec, String.format(Intl
                    .__("Liquid materials should specify %s."),
                    "HEAT_OF_REACTION"), String.format(Intl
                    .__("Assuming a %1$s of %2$s."), "HEAT_OF_REACTION", Global
                    .format(hor)));
            
            final ReacByproducts oldbyp = byproducts.get(0);
            final ReacByproducts newbyp = new ReacByproducts(
                    oldbyp.d_nuFuel, oldbyp.d_nuWater, oldbyp.d_nuResidue,
                    oldbyp.getResidue(), hor);
            byproducts = Arrays.asList(new ReacByproducts[]
            { newbyp });
        }
        
        final LiquidReaction reac = new LiquidReaction(rate, byproducts.get(0));
        
        final UnitDouble hoc = rec.getUnitDouble("HEAT_OF_COMBUSTION", false);
        
        final UnitDouble iniVaporFlux = rec.getUnitDouble(
                "INITIAL_VAPOR_FLUX", true);
        
        return new LiquidPyrolysis(hoc, iniVaporFlux, reac);
    }
    
    /**
     * N_REACTIONS sets how many entries each per-reaction list must have. Reaction m pairs rate m
     * with byproducts m, so N_REACTIONS=2 yields two SolidReactions built from index 0 and index 1
     * of every list.
     */
    private SolidPyrolysis getSolidPyrolysis(final FDSParseRecord rec)
            throws FDSRecordFormatException
    {
        final UnitDouble hoc = rec.getUnitDouble("HEAT_OF_COMBUSTION", true);
        
        final Integer numReacs = rec.getInteger("N_REACTIONS", true);
        
        final List<ReacByproducts> byproducts = getReacByproducts(rec, numReacs
                .intValue());
        
        final List<SolidReaction.Rate> rates = getSolidRates(
                rec, numReacs.intValue());
        
        final List<SolidReaction> reacs = new ArrayList<SolidReaction>(numReacs
                .intValue());
        for (int m = 0; m < numReacs.intValue(); ++m)
            reacs.add(new SolidReaction(rates.get(m), byproducts.get(m)));
        
        return new SolidPyrolysis(hoc, reacs);
    }
    
    /**
     * Reads NU_FUEL, NU_WATER, NU_RESIDUE, RESIDUE and HEAT_OF_REACTION as parallel lists of
     * numRequired entries and combines index m of each into one ReacByproducts.
     */
    private List<ReacByproducts> getReacByproducts(final FDSParseRecord rec,
            final int numRequired) throws FDSRecordFormatException
    {
        final List<ReacByproducts> byproducts = new ArrayList<ReacByproducts>(
                numRequired);
        
        final List<Double> nuFuels = rec.getList("NU_FUEL", numRequired, true);
        final List<Double> nuWaters = rec
                .getList("NU_WATER", numRequired, true);
        
        final List<Double> nuResidues = rec.getList("NU_RESIDUE", numRequired,
                true);
        final List<String> residues = rec
                .getList("RESIDUE", numRequired, true);
        
        final List<UnitDouble> heats = rec.getList("HEAT_OF_REACTION",
                numRequired, true);
        
        for (int m = 0; m < numRequired; ++m)
        {
            double nuRes = nuResidues.get(m).doubleValue();
            
            Material resMat = null;
            // A residue material is looked up only for a positive residue fraction; with
            // NU_RESIDUE of 0 the residue stays null even if a RESIDUE name is given.
            if (nuRes > 0)
            {
                final String resName = residues.get(m);
                // The error reports the reaction number 1-based, so index 0 appears as reaction 1.
                if (resName == null)
                    throw new FDSRecordFormatException(
                            rec,
                            String
                                    .format(
                                            Intl
                                                    .__("A residue fraction was specified for reaction %d, but no residue material was specified."),
                                            Integer.valueOf(m + 1)));
                
                // The residue may be defined later in the file; getResidueMat then returns a
                // placeholder that a later MATL record fills in.
                resMat = getResidueMat(rec, resName);
            }
            
            final double nuFuel = nuFuels.get(m).doubleValue();
            final double nuWater = nuWaters.get(m).doubleValue();
            final double nuResidue = nuResidues.get(m).doubleValue();
            // An over-unity total yield only adds a warning and does not stop parsing. For
            // example, 0.6 + 0.3 + 0.2 = 1.1 warns, but the reaction is still built.
            if ((nuFuel + nuWater + nuResidue) > 1.)
                addWarning(
                        rec,
                        Intl
                                .__("The total yield for a reaction must be less than or equal to 1."),
                        Intl.__("None"));
            
            byproducts.add(new ReacByproducts(nuFuels.get(m).doubleValue(),
                    nuWaters.get(m).doubleValue(), nuRes, resMat, heats.get(m)));
        } // for (m, numReacs)
        
        return byproducts;
    }
    
    /**
     * Combines per-reaction N_T, N_S and THRESHOLD_TEMPERATURE lists with the rate specifications.
     * The Rate constructor takes the N_S exponent before the N_T exponent.
     */
    private List<SolidReaction.Rate> getSolidRates(final FDSParseRecord rec,
            final int numRequired) throws FDSRecordFormatException
    {
        final List<Double> tempExps = rec.getList("N_T", numRequired, true);
        
        final List<Double> massFracExps = rec.getList("N_S", numRequired, true);
        
        final List<UnitDouble> igTemps = rec.getList("THRESHOLD_TEMPERATURE",
                numRequired, true);
        
        final List<SolidReaction.Rate.ISpecification> specs = getSolidRateSpecs(
                rec, numRequired);
        
        final List<SolidReaction.Rate> rates = new ArrayList<SolidReaction.Rate>(numRequired);
        
        for (int m = 0; m < numRequired; ++m)
            rates
                    .add(new SolidReaction.Rate(massFracExps.get(m).doubleValue(),
                            tempExps.get(m).doubleValue(), igTemps.get(m), specs
                                    .get(m)));
        
        return rates;
    }
    
    /**
     * Each reaction picks one of two rate forms. When E has an entry, A and E are used. Otherwise
     * REFERENCE_TEMPERATURE is required, together with PYROLYSIS_RANGE and HEATING_RATE.
     */
    private List<SolidReaction.Rate.ISpecification> getSolidRateSpecs(
            final FDSParseRecord rec, final int numRequired)
            throws FDSRecordFormatException
    {
        final List<SolidReaction.Rate.ISpecification> specs = new ArrayList<SolidReaction.Rate.ISpecification>(
                numRequired);
        
        final List<UnitDouble> as = rec.getList("A", numRequired, true);
        final List<UnitDouble> es = rec.getList("E", numRequired, false);
        final List<UnitDouble> refTemps = rec.getList("REFERENCE_TEMPERATURE",
                numRequired, false);
        final List<UnitDouble> heatingRates = rec.getList("HEATING_RATE",
                numRequired, true);
        final List<UnitDouble> pyrolysisRanges = rec.getList(
                "PYROLYSIS_RANGE", numRequired, true);
        
        for (int m = 0; m < numRequired; ++m)
        {
            final UnitDouble e = es.get(m);
            if (e != null)
                specs.add(new SolidReaction.Rate.AESpec(
                        as.get(m), e));
            else
            {
                final UnitDouble refTemp = refTemps.get(m);
                // With neither E nor a reference temperature the reaction has no rate form, so
                // parsing fails, reporting the reaction number 1-based.
                if (refTemp == null)
                    throw new FDSRecordFormatException(rec, String.format(Intl
                            .__("Material is missing A and E parameters for reaction %d."),
                            Integer.valueOf(m + 1)));
                
                specs
                        .add(new SolidReaction.Rate.RefSpec(
                                refTemp, pyrolysisRanges.get(m), heatingRates
                                        .get(m)));
            } // if (no E, but must contain ref temp, etc.)
        } // for (each reaction)
        
        return specs;
    }
    
    /**
     * Resolves a residue name in three steps: materials known to the parsing info, then existing
     * placeholders, then a new placeholder. Repeated references to the same unknown name share one
     * placeholder and keep the first referencing record.
     */
    private Material getResidueMat(final FDSParseRecord refRec,
            final String resName)
    {
        Material resMat = getParsingInfo().findMaterial(resName);
        if (resMat == null)
            resMat = this.d_matPlaceholderMap.get(resName);
        if (resMat == null)
        {
            resMat = new Material(resName);
            this.d_matPlaceholderMap.put(resName, resMat);
            this.d_placeholderRefMap.put(resName, refRec);
        }
        
        return resMat;
    }
    
    /**
     * A ramp ID takes precedence over the constant value and must resolve with the given
     * temperature and property units, or an error is thrown. Only when no ramp ID is present is
     * the constant read. When neither is present the result is null.
     */
    private IHeatBasedValue getRampableValue(final FDSParseRecord rec,
            final String valID, final String rampID, final int tUnit,
            final int fUnit) throws FDSRecordFormatException
    {
        final String valueRampID = rec.getString(rampID);
        if (valueRampID != null)
        {
            final Ramp r = getParsingInfo().getRamp(valueRampID, tUnit, fUnit);
            if (r != null)
                return new IHeatBasedValue.Custom(r);
            
            throw new FDSRecordFormatException(rec, Intl
                    .__("Invalid ramp specified."));
        } // if (has ramp)
        
        final UnitDouble udval = rec.getUnitDouble(valID, true);
        if (udval != null)
            return new IHeatBasedValue.Constant(udval);
        
        return null;
    }
    
}
