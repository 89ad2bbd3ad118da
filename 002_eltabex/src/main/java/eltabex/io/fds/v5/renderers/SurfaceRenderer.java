/*
 * Turns Surface objects into FDS "SURF" records. The batch render method first lets the base class
 * render the objects, then, when the mixture-fraction flag is set, adds an extra burner surface
 * with a tiny heat release. The single-object render method fills a record with the ID, FYI,
 * colour and texture. It then dispatches on the surface description's runtime type to helpers that
 * add keys to that same record and collect any custom ramps into a per-surface map. The record is
 * written with multi-line output, and the collected ramps are written after it. Species-injection
 * columns take their positions from the species renderer, and zone paths take their indices from
 * the zone renderer.
 */
package eltabex.io.fds.v5.renderers;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.Ramp;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.AirDuct;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.FanSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.texture.TextureInfo;
import eltabex.domain.zones.Zone;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.Lists;
import melvotra.util.Sets;

public class SurfaceRenderer extends AFDS5Renderer {

	/**
	 * Surface IDs that the single-object render method skips, returning false and writing no
	 * record for them.
	 */
	private static Set<String> s_fdsPredefNames 
		= Sets.fromArrayHS("INERT","MIRROR","OPEN");

	/**
	 * Shared source of unique IDs for surfaces, the extra burner and generated ramps.
	 */
	private final FDSNameMap    d_nameMap;
	/**
	 * Supplies the species count and the per-species column index used to lay out the mass flux
	 * and mass fraction lists.
	 */
	private final ExSpecRenderer      d_specRenderer;
	/**
	 * Maps the two zones of a leak or duct path to the integer indices written into the record.
	 */
	private final ZoneRenderer  d_zoneRenderer;

	public SurfaceRenderer(FDSNameMap nameMap,
	                 ExSpecRenderer sr,
	                 ZoneRenderer zr) {
		d_specRenderer = sr;
		d_nameMap = nameMap;
		d_zoneRenderer = zr;
	}

	/**
	 * Surface is the only type this renderer adds.
	 */
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Surface.class);
	}
	
	public boolean render(IFDSRecordRenderer props, 
	                      Collection<? extends IPyroObject> objs) {

		// The base class result seeds the return value, so the method reports true if either the
		// batch or the extra burner produced output.
		boolean rendered = super.render(props, objs);
		
		if (props.props().shouldInvokeMixFrac()) {
			// create a burner Surface with a small heat release rate
			BurnerSurfDesc defBurner = new BurnerSurfDesc();
			// Heat release per unit area of 0.001 with the default time function.
			HeatRelease.HRRType hrr = new HeatRelease.HRRType(SIUS.newud(0.001, UnitSystem.HRRPUA),
								      TimeFunction.newDefault());
			
			// Temperature and extinction coefficient are copied from a default-constructed burner.
			// The null third argument leaves the particle injection empty, so renderParticlInj
			// writes nothing for this surface.
			BurnerSurfDesc burnerDesc 
				= new BurnerSurfDesc(defBurner.d_temperature,
								     new HeatRelease(hrr, defBurner.d_heatRelease.d_extingCoeff),
								     null);
			
			// give names for all surfaces we're about to render
			for (IPyroObject obj : objs) {
				// Every object in the batch is cast to Surface and registered with the name map
				// before the burner's name is generated.
				d_nameMap.mapToName("SURF", (Surface) obj);
			}
			
			// give a name for our little burner thing
			final String id = d_nameMap.generateName("SURF", Intl.__("INERT_FIRE"));
			// The surface has no texture, so the texture keys are skipped when it is rendered.
			Surface tempSurf = new Surface(id, FDS5Const.DEF_SURF_COLOR, null, burnerDesc);
			tempSurf.setFYI(Intl.__("Forcefully invoke the mixture fraction model."));
			// Goes through the single-object overload, so the burner gets the same record and ramp
			// handling as any other surface.
			rendered |= render(props, tempSurf);
		}
		
		return rendered;
	}

	public boolean render(IFDSRecordRenderer props, 
	                        IPyroObject o) {
		Surface obj = (Surface) o;

		// The match is on the exact name, so a surface with one of these IDs produces neither a
		// SURF record nor ramps.
		if (s_fdsPredefNames.contains(obj.getName())) {
			return false;
		}
		
		FDSRenderRecord rec = FDS5Const.newRenderRecord("SURF");

		rec.setValue("ID", obj.getName());

		// FYI is written only when non-blank after trimming; e.g. "  " yields no FYI key.
		String fyi = obj.getFYI().trim();
		if (fyi.length() > 0) {
			rec.setValue("FYI", fyi);
		}

		Color c = obj.getColor();
		renderColor(rec, true, c, "RGB", "COLOR", "TRANSPARENCY");

		TextureInfo texinfo = obj.getTextureInfo();
		// All three texture keys are written only when texture info is present.
		if (texinfo != null) {
			rec.setValue("TEXTURE_MAP", texinfo.getTexID());
			rec.setValue("TEXTURE_WIDTH", texinfo.getWidth(), false);
			rec.setValue("TEXTURE_HEIGHT", texinfo.getHeight(), false);
		}

		// Per-surface ramps keyed by their generated ID, filled by the helper dispatch below.
		Map<String,Ramp> ramps = new HashMap<String, Ramp>();
		render(rec, ramps, obj, obj.getSurfDesc());
		
		// Multi-line rendering is enabled only for this record; popProps restores the earlier
		// settings before the ramps are rendered.
		props.props().pushProps();
		props.props().setRenderMultiLine(true);
		props.render(rec, o);
		props.props().popProps();
		
		// render associated ramps after creating surface
		RampRenderer.render(props, ramps);
		
		// Returns true for every non-predefined surface, even when its description matches no
		// dispatch branch.
		return true;
	}

	/**
	 * A description of any other type, or null, adds no type-specific keys.
	 */
	private void render(FDSRenderRecord rec,
						Map<String, Ramp> ramps,
	                    Surface surf, 
	                    ISurfDesc desc) {
		if (desc instanceof SurfDescStatic.Inert) {
			render(rec, (SurfDescStatic.Inert) desc);
		} else if (desc instanceof SurfDescStatic.Adiabatic) {
			render(rec, (SurfDescStatic.Adiabatic) desc);
		} else if (desc instanceof BurnerSurfDesc) {
			render(rec, ramps, surf, (BurnerSurfDesc) desc);
		} else if (desc instanceof LayeredSurfDesc) {
			render(rec, ramps, surf, (LayeredSurfDesc) desc);
		} else if (desc instanceof ConstantTempSurfDesc) {
			render(rec, ramps, surf, (ConstantTempSurfDesc) desc);
		} else if (desc instanceof InFlowSurfDesc) {
			render(rec, ramps, surf, (InFlowSurfDesc) desc);
		} else if (desc instanceof FanSurfDesc) {
			render(rec, ramps, surf, (FanSurfDesc) desc);
		} else if (desc instanceof BlowerSurfDesc) {
			render(rec, ramps, surf, (BlowerSurfDesc) desc);
		} else if (desc instanceof LeakSurfDesc) {
			render(rec, ramps, surf, (LeakSurfDesc) desc);
		} 
	}
	
	private void render(FDSRenderRecord rec, SurfDescStatic.Inert desc) {
		// nothing to do
	}
	
	private void render(FDSRenderRecord rec, SurfDescStatic.Adiabatic desc) {
		rec.setValue("ADIABATIC", true);
	}
	
	
	/**
	 * Fan air flow is written with its velocity not negated, and POROUS is always set true.
	 */
	private void render(FDSRenderRecord rec, 
						Map<String,Ramp> ramps, 
	                	Surface surf,
	                	FanSurfDesc desc) {
		renderAirFlow(rec, ramps, surf, desc.d_airFlow, false);
		rec.setValue("POROUS", true, false);
	}
	
	private void render(FDSRenderRecord rec, 
						Map<String,Ramp> ramps, 
	                    Surface surf, 
	                    LeakSurfDesc desc) {
		// Writes LEAK_PATH only when the leak path exists and both of its zones are set.
		rec.setValue("POROUS", desc.d_porous, false);
		renderZoneConnection(rec, "LEAK_PATH", desc.d_leak);
	}

	private void render(FDSRenderRecord rec, 
						Map<String,Ramp> ramps, 
	                    Surface surf, 
	                    BurnerSurfDesc desc) {
		// Passing false for the default temperature leaves the decision to emit a default
		// TMP_FRONT to the record.
		renderTempRegulation(rec, ramps, surf, desc.d_temperature, false);
		renderHeatRelease(rec, ramps, surf, desc.d_heatRelease);
		renderParticlInj(rec, desc.d_partInj);
	}

	private void render(FDSRenderRecord rec, 
						Map<String,Ramp> ramps, 
					    Surface surf, 
					    ConstantTempSurfDesc desc) {
		// Unlike the burner and blower cases, this passes true, so TMP_FRONT is requested even at
		// its default value.
		renderTempRegulation(rec, ramps, surf, desc.d_tempReg, true);
		renderParticlInj(rec, desc.d_partInj);
	}

	private void render(FDSRenderRecord rec, 
						Map<String,Ramp> ramps, 
	                	Surface surf, 
	                	InFlowSurfDesc desc) {
		renderAirFlow(rec, ramps, surf, desc.d_airFlow, false);
	}

	private void render(FDSRenderRecord rec, 
						Map<String,Ramp> ramps, 
		            	Surface surf, 
		            	BlowerSurfDesc desc) {
		renderTempRegulation(rec, ramps, surf, desc.d_tempReg, false);
		// Blower is the only case that passes true. The velocity sign is flipped, and the rate's
		// species injections are rendered as well.
		renderAirFlow(rec, ramps, surf, desc.d_airFlow, true);
		renderParticlInj(rec, desc.d_partInj);
	}

	private void render(FDSRenderRecord rec, 
						Map<String,Ramp> ramps, 
	                	Surface surf, 
	                	LayeredSurfDesc desc) {
		renderZoneConnection(rec, "LEAK_PATH", desc.d_leakPath);
		// Any geometry other than cylindrical or spherical writes no GEOMETRY key.
		if (desc.d_geom.equals(LayeredSurfDesc.Geometry.CYLINDRICAL)) { 
			rec.setValue("GEOMETRY", "CYLINDRICAL");
		} else if (desc.d_geom.equals(LayeredSurfDesc.Geometry.SPHERICAL)) {
			rec.setValue("GEOMETRY", "SPHERICAL");
		}
		renderReaction(rec, ramps, surf, desc.d_iReac);
		rec.setValue("BURN_AWAY", desc.d_burnAway, false);
		// SURFACE_DENSITY is written only when a density is set.
		if (desc.d_surfDensity != null) {
			rec.setValue("SURFACE_DENSITY", desc.d_surfDensity);
		}
		renderSurfComp(rec, ramps, surf, desc.d_surfComp);
		renderParticlInj(rec, desc.d_partInj);
		renderSpecInjs(rec, ramps, surf, desc.d_specInj);
	}

	private void renderSpecInjs(FDSRenderRecord rec, 
	                           Map<String, Ramp> ramps, 
	                           Surface surf, 
	                           SpecInjList injs) {
		if (injs == null) {
			return;
		}
		
		// One slot per rendered species plus slot 0 for the background species. E.g. with 2
		// species the lists have 3 entries, and species with render index 1 goes to slot 2.
		final int numInjs = d_specRenderer.getNumRendered() + 1;
		
		// Slots with no injection stay null in all three parallel lists.
		List<Object>   values   = Lists.filled(numInjs, null);
		List<UnitDouble> taus      = Lists.filled(numInjs, null);
		List<String>   rampNames = Lists.filled(numInjs, null);
		
		// The background species is filled only in mass-flux mode; in mass-fraction mode slot 0
		// stays null.
		if (injs.d_bgInjection != null && 
			injs.injType == SpecInjList.MASS_FLUX) {
			renderSpecInj(0, injs.d_bgInjection, 
						  surf, ramps, values, taus, rampNames);
		}
		
		for (SpeciesInjection inj : injs.getInjections()) {
			final int ix = d_specRenderer.getRenderIndex(inj.species) + 1;
			renderSpecInj(ix, inj, surf, ramps, values, taus, rampNames);
		}
		
		// The same list is written under MASS_FLUX or MASS_FRACTION depending on the injection
		// type. The ramp and tau columns are shared by both modes.
		final String valKey = (injs.injType == SpecInjList.MASS_FLUX
				? "MASS_FLUX"
				: "MASS_FRACTION");
		
		rec.setValue(valKey, values, false);
		rec.setValue("RAMP_MF", rampNames, false);
		rec.setValue("TAU_MF", taus, false);
	}
	
	private void renderSpecInj(int ix,
							   TimeBasedValue<Object> inj,
							   Surface surf, 
							   Map<String, Ramp> ramps, 
							   List<Object> values, 
							   List<UnitDouble> taus, 
							   List<String> rampNames) {
		// Each injection fills the value slot, plus either the tau slot or the ramp-name slot,
		// never both.
		values.set(ix, inj.val);
		
		if (inj.func instanceof TimeFunction.TanH) {
			taus.set(ix, ((TimeFunction.TanH) inj.func).val);
		} else if (inj.func instanceof TimeFunction.TSquared) {
			// The t-squared time is stored negated, so the sign of the tau column tells it apart
			// from tanh; e.g. 100 s becomes -100 s.
			final UnitDouble time = ((TimeFunction.TSquared) inj.func).val;
			taus.set(ix, time.negate());
		} else { // custom ramp
			// Any function that is neither tanh nor t-squared is cast to Custom. Its ramp gets a
			// freshly generated ID and is queued to be written after the SURF record.
			Ramp r = ((TimeFunction.Custom) inj.func).val;
			String rName = RampRenderer.createID(d_nameMap, surf.getName(), "RAMP_MF");
			ramps.put(rName, r);
			rampNames.set(ix, rName);
		}
	}

	private void renderParticlInj(FDSRenderRecord rec, 
	                              ParticleInjection inj) {
		// Nothing is written without an injection or without a particle.
		if (inj == null || inj.getParticle() == null) {
			return;
		}

		rec.setValue("PART_ID", inj.getParticle().getName());
		rec.setValue("NPPC",inj.d_numPartsPerCell, false);		
		rec.setValue("PARTICLE_MASS_FLUX", inj.d_massFlux, false);
	}
	
	private void renderBacking(FDSRenderRecord rec, Backing backing) {
		String backingStr = null;
		
		// An unrecognised backing type leaves the value null. TMP_BACK is written only for an air
		// gap.
		if (backing instanceof Backing.AirGap) {
			backingStr = "VOID";
			rec.setValue("TMP_BACK", ((Backing.AirGap) backing).d_airTemp, false);
		} else if (backing instanceof Backing.Exposed) {
			backingStr = "EXPOSED";
		} else if (backing instanceof Backing.Insulated) {
			backingStr = "INSULATED";
		}
		
		rec.setValue("BACKING", backingStr, false);
	}
	
	private void renderHeatRelease(FDSRenderRecord rec, 
	                               Map<String, Ramp> ramps, 
	                               Surface surf, 
	                               HeatRelease hr) {
		// An HRR type writes HRRPUA; any other type writes MLRPUA. Either way its time behaviour
		// goes to RAMP_Q and TAU_Q.
		final String typeKey = (hr.d_type instanceof HeatRelease.HRRType 
				? "HRRPUA"
				: "MLRPUA");
		renderTVal(rec, d_nameMap, ramps, surf.getName(), 
				   hr.d_type, typeKey, "RAMP_Q", "TAU_Q", true);
		rec.setValue("E_COEFFICIENT", hr.d_extingCoeff, false);
	}
	
	
	private void renderTempRegulation(FDSRenderRecord rec, 
	                                  Map<String, Ramp> ramps, 
	                                  Surface surf, 
	                                  TempRegulation tr,
	                                  boolean writeDefaultTemp) {
		// A net-heat-flux regulation writes only NET_HEAT_FLUX and returns, skipping TMP_FRONT,
		// the ramp and emissivity.
		if (tr.isNetHeatFluxTR()) {
			rec.setValue("NET_HEAT_FLUX", tr.d_netHeatFlux, true);
			return;
		}
		
		rec.setValue("TMP_FRONT", tr.d_temperature, writeDefaultTemp);
		rec.setValue("CONVECTIVE_HEAT_FLUX", tr.d_heatFlux, false);

		String rampKey = "RAMP_T";
		String tauKey = "TAU_T";
		
		// A nonzero convective heat flux moves the ramp onto the Q keys. E.g. 0 gives
		// RAMP_T/TAU_T, while 5 gives RAMP_Q/TAU_Q.
		if (tr.d_heatFlux.getValueNoUnit() != 0) {
			rampKey = "RAMP_Q";
			tauKey = "TAU_Q";
		}
		
		renderTimeFunc(rec, d_nameMap, ramps, surf.getName(),
					   tr.d_rampup, rampKey, tauKey);
		rec.setValue("EMISSIVITY", tr.d_emissivity, false);
	}

	private void renderAirDuct(FDSRenderRecord rec,
	                           AirDuct airDuct) {
		if (airDuct == null) {
			return;
		}
		
		// A duct missing either end zone writes no MAX_PRESSURE and no DUCT_PATH.
		Zone[] zones = airDuct.d_ductPath.getZones();
		if (zones[0] == null || zones[1] == null) {
			return;
		}
		
		rec.setValue("MAX_PRESSURE", airDuct.d_maxPressure, false);
		renderZoneConnection(rec, "DUCT_PATH", airDuct.d_ductPath);
	}
	
	private void renderZoneConnection(FDSRenderRecord rec, String key, ZonePath zc) {
		if (zc == null) {
			return;
		}
		
		Zone[] zones = zc.getZones();
		if (zones[0] == null || zones[1] == null) {
			return;
		}
		// Zones are written in path order, as the renderer's indices for the first zone then the
		// second.
		Integer[] ixes = new Integer[] {d_zoneRenderer.indexOf(zones[0]), 
		                                 d_zoneRenderer.indexOf(zones[1])};
		FDSArray<Integer> fdsixes = new FDSArray<Integer>(ixes);
		rec.setValue(key, fdsixes);
	}
	
	private void renderAirFlow(FDSRenderRecord rec, 
					Map<String, Ramp> ramps, 
					Surface surf,
					AirFlow airFlow,
					boolean negateVel) {
		// Only value rates write a flow value. The time function, tangential velocity, slip and
		// profile follow for every rate.
		if (airFlow.d_rate instanceof AirFlow.ValRate) {
			String valKey;
			// A value rate that is neither normal velocity nor volume flux is written as total
			// mass flux.
			if (airFlow.d_rate instanceof AirFlow.NormalVel) {
				valKey = "VEL";
			} else if (airFlow.d_rate instanceof AirFlow.VolumeFlux) {
				valKey = "VOLUME_FLUX";
			} else {
				valKey = "MASS_FLUX_TOTAL";
			}
			
			AirFlow.ValRate valRate = (AirFlow.ValRate) airFlow.d_rate;
			// Blower flow is negated; e.g. a value of 0.5 is written as -0.5.
			if (negateVel) {
				rec.setValue(valKey, valRate.val.negate(), true);
			} else {
				rec.setValue(valKey, valRate.val, true);
			}
		}
		
		renderTimeFunc(rec, d_nameMap, ramps, surf.getName(),
					   airFlow.d_rate.func, "RAMP_V", "TAU_V");

		FDSArray<UnitDouble> velt = new FDSArray<UnitDouble>(airFlow.d_rate.tanVelU,
				                         airFlow.d_rate.tanVelV);
		rec.setValue("VEL_T", velt, false);

		// Slip factors at or beyond the bounds map to flags. E.g. -1 sets NO_SLIP, 1 sets
		// FREE_SLIP, and 0.3 sets neither.
		if (airFlow.d_slipFactor <= -1) {
			rec.setValue("NO_SLIP", true);
		} else if (airFlow.d_slipFactor >= 1) {
			rec.setValue("FREE_SLIP", true);
		}

		if (airFlow.d_profile instanceof AirFlow.TopHatProf) {
			rec.setValue("PROFILE", FDS5Const.TOP_HAT, false);
		} else if (airFlow.d_profile instanceof AirFlow.ParabolicProf) {
			rec.setValue("PROFILE", "PARABOLIC", false);
		} else if (airFlow.d_profile instanceof AirFlow.AtmosphericProf) {
			rec.setValue("PROFILE", "ATMOSPHERIC", false);
			// PLE and Z0 are written only for the atmospheric profile.
			AirFlow.AtmosphericProf prof = (AirFlow.AtmosphericProf) airFlow.d_profile;
			rec.setValue("PLE", prof.d_exponent, false);
			rec.setValue("Z0", prof.d_origin, false);
		}
		
		renderAirDuct(rec, airFlow.d_duct); // returns if no duct
		
		// Only the blower path, which passes negateVel true, renders the flow's species
		// injections.
		if (negateVel) {
			renderSpecInjs(rec, ramps, surf, airFlow.d_rate.specInj);
		}
	}
	
	private void renderReaction(FDSRenderRecord rec, 
								Map<String, Ramp> ramps, 
	                            Surface surf, 
	                            Fuel.IReaction reac) {
		// Material-defined reactions add no keys. Every other reaction is cast to ManualReac.
		if (reac instanceof Fuel.MaterialReac) {
			return;
		} else {
			Fuel.ManualReac mreac = (Fuel.ManualReac) reac;
			renderHeatRelease(rec, ramps, surf, mreac.d_heatRelease);
			rec.setValue("HEAT_OF_VAPORIZATION", mreac.d_heatOfVap, true);
			
			// IGNITION_TEMPERATURE is written only for temperature-based ignition.
			if (mreac.d_ignition instanceof Fuel.ManualReac.TemperatureIgnite) {
				rec.setValue("IGNITION_TEMPERATURE", 
							 ((Fuel.ManualReac.TemperatureIgnite) mreac.d_ignition).d_temperature, 
							 true);
			}
		}
	}

	private void renderSurfComp(FDSRenderRecord rec, 
								Map<String, Ramp> ramps, 
	                            Surface surf, 
	                            SurfComposition sc) {
		rec.setValue("POROUS", sc.d_porous, false);
		rec.setValue("TMP_INNER", sc.d_initInnerTemp, false);
		renderTimeFunc(rec, d_nameMap, ramps, surf.getName(), 
					   sc.d_tempRamp, "RAMP_T", "TAU_T");
		renderBacking(rec, sc.d_backing);

		// Material IDs and mass fractions share a layer-by-component grid sized by
		// SURF_LAYER_DIMENSIONS. Thickness uses only the first, per-layer dimension.
		FDSArray<String> matIDs 
			= new FDSArray<String>(FDS5Const.SURF_LAYER_DIMENSIONS);
		FDSArray<Double> massFracs 
			= new FDSArray<Double>(FDS5Const.SURF_LAYER_DIMENSIONS);
		FDSArray<UnitDouble> thicknesses 
			= new FDSArray<UnitDouble>(new int[] {FDS5Const.SURF_LAYER_DIMENSIONS[0]});
		
		// Reused [layer, component] index for both grids.
		int[] ix = new int[2];
		
		for (int layerix = 0; layerix < sc.d_layers.size(); layerix++ ) {
			SurfComposition.SurfLayer layer = sc.d_layers.get(layerix);
			
			thicknesses.set(layer.d_thickness, new int[] {layerix});
			
			ix[0] = layerix;
			// The component index restarts at 0 for every layer; e.g. the second component of
			// layer 1 goes to [1, 1].
			int compix = 0;
			
			for (SurfComposition.SurfLayer.SurfComponent comp : layer.getComponents()) {
				ix[1] = compix++;
				massFracs.set(Double.valueOf(comp.d_massFraction), ix);
				matIDs.set(comp.d_material.getName(),ix);
			}			
		}

		rec.setValue("MATL_ID", matIDs);
		rec.setValue("MATL_MASS_FRACTION", massFracs, false);
		rec.setValue("THICKNESS", thicknesses );
		
		rec.setValue("LAYER_DIVIDE", sc.d_layerDivide, false );
	}
}
