/*
 * Renders each Material as one multi-line MATL record, followed by any RAMP records its
 * temperature-dependent properties need. Thermal properties come first. A Custom value becomes a
 * ramp whose ID comes from the shared FDSNameMap, and the ramp is collected in a map that is
 * rendered only after the MATL record. Solid pyrolysis then writes parallel lists indexed by
 * reaction, while liquid pyrolysis writes one-entry lists. Every rendered material is added to an
 * identity set that wasRendered checks afterwards.
 */
package eltabex.io.fds.v5.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IHeatBasedValue;
import eltabex.domain.IPyroObject;
import eltabex.domain.Ramp;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.LiquidReaction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

import melvotra.units.UnitDouble;
import melvotra.util.IdentityHashSet;
import melvotra.util.Lists;

//! Responsible for rendering MATL FDS records.
public class MaterialRenderer extends AFDS5Renderer
{
    //--------------------------------------------------------------------
    
	private final Set<Material> d_renderedMats;
	/**
	 * The name map is used here only to give each ramp its ID.
	 */
	private final FDSNameMap d_nameMap;
	
    //--------------------------------------------------------------------
    
    //! Initializes this MaterialRenderer.
	public MaterialRenderer(FDSNameMap nameMap)
	{
		super();
		d_nameMap = nameMap;
		// Membership goes by object identity, so two equal but distinct materials are tracked
		// separately.
		d_renderedMats = new IdentityHashSet<Material>();
	}
	
    //--------------------------------------------------------------------
    
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Material.class);
	}
	
    //--------------------------------------------------------------------
    
	//! Returns true if the given Material was rendered at render time.
	/**
	 * Postcondition:
	 * - Returns true if the given Material object was rendered at
	 *   render time.
	 */
	public boolean wasRendered(Material mat) {
		return d_renderedMats.contains(mat);
	}
	
    //--------------------------------------------------------------------
    
	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Material obj = (Material)o;
		
		FDSRenderRecord rec = FDS5Const.newRenderRecord("MATL");
		rec.setValue("ID", obj.getName());

		// A blank or whitespace-only FYI is left out.
		String fyi = obj.getFYI().trim();
		if (fyi.length() > 0)
			rec.setValue("FYI", fyi);
		
		// Ramp ID to ramp, filled by writeTempDepVal and rendered after the MATL record that
		// refers to these IDs.
		Map<String, Ramp> ramps = new HashMap<String, Ramp>();
		writeThermalProps(props, obj, rec, ramps);
		writePyrolysis(rec, obj.getPyrolysis());
		
		// render the record across multiple lines
		props.props().pushProps();
		props.props().setRenderMultiLine(true);
		props.render(rec, o);
		props.props().popProps();
		
		RampRenderer.render(props, ramps);
		// A material counts as rendered only once render has reached this point.
		d_renderedMats.add(obj);
		return true;
	}
	
	private void writeThermalProps(IFDSRecordRenderer props, Material obj,
		FDSRenderRecord rec, Map<String, Ramp> ramps)
	{
		ThermalProps tp = obj.getThermalProps();
		
		writeTempDepVal(obj, rec, ramps, "SPECIFIC_HEAT", "SPECIFIC_HEAT_RAMP", tp.d_specificHeat);
		writeTempDepVal(obj, rec, ramps, "CONDUCTIVITY", "CONDUCTIVITY_RAMP", tp.d_conductivity);
		rec.setValue("DENSITY", tp.d_density, false);
		rec.setValue("ABSORPTION_COEFFICIENT", tp.d_absorptionCoeff, false);
		rec.setValue("EMISSIVITY", tp.d_emissivity, false);
	}

	private void writePyrolysis(FDSRenderRecord rec, IPyrolysis pyrolysis)
	{
		// Any other pyrolysis kind, or null, adds nothing to the record.
		if (pyrolysis instanceof SolidPyrolysis) {
			writeSolidPyrolysis(rec, (SolidPyrolysis)pyrolysis);
		}
		else if (pyrolysis instanceof LiquidPyrolysis) {
			writeLiquidPyrolysis(rec, (LiquidPyrolysis)pyrolysis);
		}
	}
	
	private void writeSolidPyrolysis(FDSRenderRecord rec, SolidPyrolysis sp)
	{
		if (sp.d_heatOfCombustion != null)
			rec.setValue("HEAT_OF_COMBUSTION", sp.d_heatOfCombustion, false);
		rec.setValue("N_REACTIONS", sp.getReactions().size(), false);
		
		// Reaction m gives entry m of both lists, so the byproduct and rate lists line up by
		// reaction.
		List<SolidReaction.Rate> rates = new ArrayList<SolidReaction.Rate>(
			sp.getReactions().size());
		List<ReacByproducts> byproducts = new ArrayList<ReacByproducts>(
			sp.getReactions().size());
		
		for(SolidReaction reac : sp.getReactions()) {
			byproducts.add(reac.d_byproducts);
			rates.add(reac.d_rate);
		}
		
		writeReacByproducts(rec, byproducts);
		writeSolidReacRates(rec, rates);
	}
	
	private void writeLiquidPyrolysis(FDSRenderRecord rec, LiquidPyrolysis sp)
	{
		LiquidReaction reac = sp.d_reaction;
		
		if (sp.d_heatOfCombust != null)
			rec.setValue("HEAT_OF_COMBUSTION", sp.d_heatOfCombust, false);
		rec.setValue("INITIAL_VAPOR_FLUX", sp.d_iniVaporFlux, false);
		// The liquid model has a single reaction, so its byproducts go in as a one-element list
		// and reuse the list writer.
		writeReacByproducts(rec, Arrays.asList(reac.d_byproducts));
		writeLiquidReacRate(rec, reac.d_rate);
	}
	
	private void writeReacByproducts(FDSRenderRecord rec,
		List<ReacByproducts> byproducts)
	{
		// Each list has one slot per reaction, prefilled with null. A slot is filled only when
		// that reaction has a value.
		List<UnitDouble> heats = Lists.filled(byproducts.size(), null);
		List<Double> nusFuel = Lists.filled(byproducts.size(), null);
		List<Double> nusWater = Lists.filled(byproducts.size(), null);
		List<Double> nusResidue = Lists.filled(byproducts.size(), null);
		List<String> residues = Lists.filled(byproducts.size(), null);
		
		for (int m = 0; m < byproducts.size(); m++) {
			ReacByproducts bp = byproducts.get(m);
			
			if (bp.d_heat != null)
				heats.set(m, bp.d_heat);
			// Zero or negative coefficients stay null. Two reactions with NU_FUEL 0.8 and 0 give
			// the list 0.8,null.
			if (bp.d_nuFuel > 0.0)
				nusFuel.set(m, bp.d_nuFuel);
			if (bp.d_nuWater > 0.0)
				nusWater.set(m, bp.d_nuWater);
			// RESIDUE is named only for reactions that produce residue, and such a reaction must
			// have a residue material.
			if (bp.d_nuResidue > 0.0) {
				nusResidue.set(m, bp.d_nuResidue);
				
				assert(bp.getResidue() != null);
				residues.set(m, bp.getResidue().getName());
			}
		}
		
		rec.setValue("HEAT_OF_REACTION", heats, false);
		rec.setValue("NU_FUEL", nusFuel, false);
		rec.setValue("NU_WATER", nusWater, false);
		rec.setValue("NU_RESIDUE", nusResidue, false);
		rec.setValue("RESIDUE", residues, false);
	}
	
	private void writeSolidReacRates(FDSRenderRecord rec, List<SolidReaction.Rate> rates)
	{
		List<Double> nts = Lists.filled(rates.size(), null);
		List<UnitDouble> igTemps = Lists.filled(rates.size(), null);
		List<Double> nss = Lists.filled(rates.size(), null);
		List<UnitDouble> as = Lists.filled(rates.size(), null);
		List<UnitDouble> es = Lists.filled(rates.size(), null);
		List<UnitDouble> refTemps = Lists.filled(rates.size(), null);
		List<UnitDouble> heatingRates = Lists.filled(rates.size(), null);
		List<UnitDouble> pyrolysisRanges = Lists.filled(rates.size(), null);

		// The HEATING_RATE and PYROLYSIS_RANGE field specs are looked up so their initial values
		// can be compared with the rates below. The casts are unchecked.
		@SuppressWarnings("unchecked")
		FDSRecordSpec.ListFld<UnitDouble> heatingRateFld =
			(FDSRecordSpec.ListFld<UnitDouble>)rec.getSpec().fields.get("HEATING_RATE");
		
		@SuppressWarnings("unchecked")
		FDSRecordSpec.ListFld<UnitDouble> pyroRangeFld =
			(FDSRecordSpec.ListFld<UnitDouble>)rec.getSpec().fields.get("PYROLYSIS_RANGE");
		
		for (int m = 0; m < rates.size(); m++) {
			SolidReaction.Rate rate = rates.get(m);
			
			// A zero temperature exponent leaves both N_T and THRESHOLD_TEMPERATURE null for this
			// reaction. N_S, by contrast, is set for every reaction.
			if (rate.d_tempExponent != 0.0) {
				nts.set(m, rate.d_tempExponent);
				igTemps.set(m, rate.d_thresholdTemp);
			}
			
			nss.set(m, rate.d_massFracExponent);
			
			// Each rate is either an A/E pair or a reference-temperature spec. A reaction fills
			// only the lists for its own kind and leaves the others null.
			if (rate.d_spec instanceof SolidReaction.Rate.AESpec) {
				SolidReaction.Rate.AESpec spec = (SolidReaction.Rate.AESpec)rate.d_spec;
				as.set(m, spec.d_a);
				es.set(m, spec.d_e);
			}
			else {
				assert(rate.d_spec instanceof SolidReaction.Rate.RefSpec);
				SolidReaction.Rate.RefSpec spec = (SolidReaction.Rate.RefSpec)rate.d_spec;
				refTemps.set(m, spec.d_refTemp);
				// Heating rate and pyrolysis range are written only when they differ from the
				// field spec's initial value.
				if (!spec.d_heatingRate.equals(heatingRateFld.elementChecker.initialValue))
					heatingRates.set(m, spec.d_heatingRate);
				if (!spec.d_pyrolysisRange.equals(pyroRangeFld.elementChecker.initialValue))
					pyrolysisRanges.set(m, spec.d_pyrolysisRange);
			}
		}
		
		
		rec.setValue("N_T", nts, false);
		rec.setValue("THRESHOLD_TEMPERATURE", igTemps, false);
		rec.setValue("N_S", nss, false);
		rec.setValue("A", as, false);
		rec.setValue("E", es, false);
		rec.setValue("REFERENCE_TEMPERATURE", refTemps, false);
		rec.setValue("HEATING_RATE", heatingRates, false);
		rec.setValue("PYROLYSIS_RANGE", pyrolysisRanges, false);
	}
	
	private void writeLiquidReacRate(FDSRenderRecord rec, LiquidReaction.Rate rate)
	{
		rec.setValue("BOILING_TEMPERATURE", rate.d_boilingTemp, true);
	}
	
	private void writeTempDepVal(Material mat, FDSRenderRecord rec, Map<String, Ramp> ramps,
		String valKey, String rampKey, IHeatBasedValue val)
	{
		// A Constant is written under valKey. Anything else must be Custom, which writes a ramp ID
		// under rampKey and queues the ramp for rendering after the record.
		if (val instanceof IHeatBasedValue.Constant) {
			rec.setValue(valKey, ((IHeatBasedValue.Constant)val).value, false);
		}
		else {
			assert(val instanceof IHeatBasedValue.Custom);
			String name = RampRenderer.createID(d_nameMap, mat.getName(), rampKey);
			ramps.put(name, ((IHeatBasedValue.Custom)val).value);
			rec.setValue(rampKey, name, false);
		}
	}
}
