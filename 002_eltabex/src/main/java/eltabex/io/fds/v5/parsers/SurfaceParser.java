/*
 * Turns each SURF record into a Surface and adds it to the container's surface manager. process
 * reads the ID, FYI, colour and texture, then parseSurfaceDesc picks one description kind from the
 * fields present: adiabatic, layered, burner, fan, inflow, blower, constant-temperature, leak or
 * inert. Helper parsers build the parts: particle and species injection, heat release, reaction,
 * temperature regulation, air flow and layer composition. They report conflicts through addWarning
 * and drop the conflicting data, or throw FDSRecordFormatException to reject the record. Zone and
 * extra-species lookups go through the ZoneParser and ExSpecParser passed in, so they find only
 * entries those parsers already hold.
 */
package eltabex.io.fds.v5.parsers;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.TextureDBMgr;
import eltabex.domain.ExSpec;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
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
import eltabex.domain.particle.Particle;
import eltabex.domain.texture.TextureDB;
import eltabex.domain.texture.TextureInfo;
import eltabex.domain.zones.Zone;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.Lists;

/**
 * Parses the SURF records.
 */
public class SurfaceParser
		extends AFDS5Parser {
	//*****************************************************************************************************************
	private final ExSpecParser d_specParser;
	/**
	 * Resolves the ZONE indices named by LEAK_PATH and DUCT_PATH into Zone objects in
	 * parseZonePath.
	 */
	private final ZoneParser d_zoneParser;


	//*****************************************************************************************************************
	public SurfaceParser(FDS5ParsingInfo parsingInfo, ExSpecParser specParser, ZoneParser zoneParser) {
		super(parsingInfo);
		d_specParser = specParser;
		d_zoneParser = zoneParser;
	}

	//*****************************************************************************************************************
	@Override
	public void getRecordTypes(Set<String> types) {
		// SURF is the only record type this parser claims.
		types.add("SURF");
	}

	//*****************************************************************************************************************
	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
		// None of these four field names is read anywhere in this parser.
		unsupportedFields.add("CELL_SIZE_FACTOR");
		unsupportedFields.add("EXTERNAL_FLUX");
		unsupportedFields.add("SHRINK");
		unsupportedFields.add("STRETCH_FACTOR");
	}

	//*****************************************************************************************************************
	@Override
	public boolean process(FDSParseRecord rec)
			throws FDSRecordFormatException {
		String id = (String)rec.get("ID");
		// When checkName rejects the ID, the method returns false before reading any other field,
		// so nothing is built or added.
		if(!checkName(rec, id)) {
			return false;
		}
		String fyi = (String)rec.get("FYI");
		// Colour can come from either RGB or COLOR, with TRANSPARENCY as the alpha source; the
		// final true lets parseColor fall back to its default.
		Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", true);
		TextureInfo texInfo = parseTexInfo(rec);
		// An FDSRecordFormatException thrown while building the description leaves this method
		// before the surface is created, so a rejected SURF adds nothing.
		ISurfDesc desc = parseSurfaceDesc(rec);

		Surface surf = new Surface(id, color, texInfo, desc);

		if(fyi != null) {
			surf.setFYI(fyi);
		}

		// Any status other than VALID, such as a duplicate ID, is converted by convertToReturn,
		// and the surface is then not added.
		int exists = existsStatus(rec, surf, Surface.class);
		if(exists != VALID) return convertToReturn(exists);
		// taskAdd only builds the add task; run() performs it at once, before flagObjectAdded
		// records the new object.
		getContainer().getSurfaceMgr().taskAdd(surf).run();
		flagObjectAdded(surf);
		return true;
	}

	/**
	 * Builds the texture info specified in the SURF. The texture on the TextureInfo will be retrieved either from
	 * the container's texture database manager or, if not found there, read off the disk.
	 * @param rec The SURF record.
	 * @return May be null if the texture could not be retrieved.
	 */
	private TextureInfo parseTexInfo(FDSParseRecord rec) {
		// TEXTURE_MAP is read without a default, so its absence means the surface has no texture.
		String texFn = (String)rec.get("TEXTURE_MAP", false);
		if(texFn == null) {
			return null;
		}

		TextureInfo texinfo = null;
		TextureDBMgr texDBMgr = getContainer().getTextureDBMgr();
		TextureDB texDB = texDBMgr.getDatabase();

		// A name already in the texture database is reused through a copy of its default info;
		// nothing is read from disk and the database defaults stay unchanged.
		if(texDB.names().contains(texFn)) {
			texinfo = new TextureInfo(texDB.getDefaultInfo(texFn));
		}
		else if(getParsingInfo().getParsingFile() != null) {
			try {
				//	Read texture
				FDSParsingInfo pi = getParsingInfo();
				File parseFile = new File(pi.getParsingFile());
				// The texture path is relative to the directory of the file being parsed, e.g.
				// parsing models/room.fds with TEXTURE_MAP "brick.png" reads models/brick.png.
				File texFile = new File(parseFile.getParentFile(), texFn);
				texinfo = new TextureInfo(texDBMgr.addToDB(texFile));

				//	Explicitly specified width and height trumps other sources
				String id = texinfo.getTexID();
				TextureInfo dInfo = texDB.getDefaultInfo(id);
				UnitDouble wid = (UnitDouble)rec.get("TEXTURE_WIDTH", true);
				UnitDouble ht = (UnitDouble)rec.get("TEXTURE_HEIGHT", true);
				// Only a newly added texture gets its database default size from this SURF, and it
				// uses the field defaults when TEXTURE_WIDTH or TEXTURE_HEIGHT is absent.
				dInfo.setWidth(wid);
				dInfo.setHeight(ht);
			}
			catch(Throwable t) {
				addWarning(rec, "Unable to create texture: " + texFn, "Texture Removed");
				t.printStackTrace();
				texinfo = null;
			}
		}

		//	Update with info from SURF
		if(texinfo != null) {
			// Explicit sizes on the record override this instance only, for database and newly
			// read textures alike.
			if(rec.contains("TEXTURE_WIDTH")) {
				texinfo.setWidth(rec.getUnitDouble("TEXTURE_WIDTH", false));
			}
			if(rec.contains("TEXTURE_HEIGHT")) {
				texinfo.setHeight(rec.getUnitDouble("TEXTURE_HEIGHT", false));
			}
		}

		return texinfo;
	}

	//*****************************************************************************************************************
	//	Surface descriptions
	//*****************************************************************************************************************
	/**
	 * Builds the surface description found on the SURF.
	 */
	private ISurfDesc parseSurfaceDesc(FDSParseRecord rec)
			throws FDSRecordFormatException {

		// ADIABATIC wins over every other field: none of them is parsed, so no warnings are issued
		// for them.
		boolean adiabatic = (Boolean)rec.get("ADIABATIC", true);
		if(adiabatic) {
			return new SurfDescStatic.Adiabatic();
		}

		//	These values MAY be found on ALL SURFs
		ParticleInjection pinj = parsePartInj(rec);
		SpecInjList specInj = parseSpeciesInjection(rec);

		HeatRelease heatRelease = parseHeatRelease(rec);
		Fuel.IReaction reac = parseReaction(rec, heatRelease);
		SurfComposition surfComp = parseSurfComposition(rec);
		TempRegulation tempReg = parseTempRegulation(rec);
		ZonePath leakPath = parseZonePath(rec, "LEAK_PATH");
		// One-element array used as an output flag: parseAirFlow, through extractFlowRate, sets it
		// to tell an intake from a blowing surface.
		boolean intake[] = new boolean[1];
		// This first pass gives no species injection, so it yields an air flow only when VEL,
		// VOLUME_FLUX, MASS_FLUX_TOTAL, FREE_SLIP or NO_SLIP is present.
		AirFlow airFlow = parseAirFlow(rec, null, intake);

		// A MATL_ID layering makes the surface layered even when HRRPUA or MLRPUA is also given;
		// the heat release then reaches the description only through the reaction.
		if(surfComp != null) {
			if(airFlow != null) {
				addWarning(rec, Intl.__("Forced air flow information cannot be specified on layered " +
										"surfaces."), Intl.__("Ignoring forced air flow information."));
			}
			if(tempReg != null) {
				addWarning(rec, Intl.__("Surface temperature information cannot be specified on " +
										"layered surfaces."), Intl.__("Ignoring temperature information."));
			}
			// parseReaction never returns null: it returns a material reaction without heat
			// release and a manual one with it.
			assert reac != null;
			boolean burnAway = (Boolean)rec.get("BURN_AWAY", true);
			UnitDouble surfDens = rec.getUnitDouble("SURFACE_DENSITY", true);
			// A negative SURFACE_DENSITY, whether given or the default, is passed on as null.
			if(surfDens.getValueNoUnit() < 0) {
				surfDens = null;
			}
			String geomDesc = rec.getString("GEOMETRY");
			// FLAT is used when GEOMETRY is absent, and also after the warning for an unrecognized
			// value.
			LayeredSurfDesc.Geometry geom = LayeredSurfDesc.Geometry.FLAT;
			if(geomDesc != null) {
				if(geomDesc.equals("CYLINDRICAL")) {
					geom = LayeredSurfDesc.Geometry.CYLINDRICAL;
				}
				else if(geomDesc.equals("SPHERICAL")) {
					geom = LayeredSurfDesc.Geometry.SPHERICAL;
				}
				else {
					addWarning(rec, String.format(Intl.__("Unknown GEOMETRY, %s."), geomDesc),
							   Intl.__("Ignoring GEOMETRY."));
				}
			}
			return new LayeredSurfDesc(geom, reac, surfComp, specInj, pinj,
									   burnAway, leakPath, surfDens);
		}
		else if(heatRelease != null) {
			if(airFlow != null) {
				addWarning(rec, Intl.__("Forced air flow information cannot be specified on burners."),
						   Intl.__("Ignoring forced air flow information."));
			}
			if(specInj != null) {
				addWarning(rec, Intl.__("Burning surfaces cannot inject extra species."),
						   Intl.__("Ignoring extra species."));
			}
			if(leakPath != null) {
				addWarning(rec, Intl.__("Burners cannot have a LEAK_PATH."),
						   Intl.__("Ignoring LEAK_PATH."));
			}
			if(tempReg == null) {
				// Burners always carry temperature regulation, so a missing one is replaced by the
				// default.
				tempReg = TempRegulation.newDefault();
			}
			return new BurnerSurfDesc(tempReg, heatRelease, pinj);
		}
		else {
			boolean porous = rec.getBoolean("POROUS", true);
			// Air flow on a porous surface makes a fan; the fan keeps only the air flow, so
			// particle injection and temperature data are dropped here without a warning.
			if(airFlow != null && porous) {
				if(specInj != null) {
					addWarning(rec, Intl.__("Species injection is not allowed on porous surfaces."),
							   Intl.__("Ignoring species injection."));
				}
				if(leakPath != null) {
					addWarning(rec, Intl.__("Fans cannot have a LEAK_PATH."),
							   Intl.__("Ignoring LEAK_PATH for fan surface."));
				}
				return new FanSurfDesc(airFlow);
			}
			else {
				// Parsed again with the species injection so that species fields alone also
				// produce an air flow, which then becomes a blower because parseAirFlow clears the
				// intake flag in that case.
				airFlow = parseAirFlow(rec, specInj, intake);
				if(airFlow != null) {
					if(leakPath != null) {
						addWarning(rec, Intl.__("LEAK_PATH is not allowed on exhaust and supply surfaces."),
								   Intl.__("Ignoring LEAK_PATH."));
					}
					// The intake flag is set when the given flow value was zero or positive, e.g.
					// VEL=2 gives an InFlowSurfDesc while VEL=-2 gives a blower with rate 2.
					if(intake[0]) {
						if(tempReg != null) {
							addWarning(rec, Intl.__("Temperature information is irrelevant for air intake " +
													"surfaces."), Intl.__("Ignoring temperature information."));
						}
						return new InFlowSurfDesc(airFlow);
					}
					else {
						if(tempReg == null) {
							tempReg = TempRegulation.newDefault();
						}
						return new BlowerSurfDesc(tempReg, airFlow, pinj);
					}
				}
				else {
					// With no forced flow, temperature regulation takes priority over a leak path,
					// and a surface with neither is inert.
					if(tempReg != null) {
						if(leakPath != null) {
							addWarning(rec, Intl.__("LEAK_PATH is not allowed on temperature-regulated surfaces."),
									   Intl.__("Ignoring LEAK_PATH."));
						}
						return new ConstantTempSurfDesc(tempReg, pinj);
					}
					else {
						if(leakPath != null) {
							// Leak and inert descriptions hold no particle injection, so a PART_ID
							// on such a surface is dropped without a warning.
							return new LeakSurfDesc(leakPath, porous);
						}
						else {
							return new SurfDescStatic.Inert();
						}
					}
				}
			}
		}
	}

	//*****************************************************************************************************************
	private AirDuct parseAirDuct(FDSParseRecord rec) {
		// Gives null when DUCT_PATH is absent or fails validation in parseZonePath; MAX_PRESSURE
		// falls back to its default.
		ZonePath zc = parseZonePath(rec, "DUCT_PATH");
		if(zc == null) return null;
		UnitDouble maxPressure = rec.getUnitDouble("MAX_PRESSURE", true);
		return new AirDuct(zc, maxPressure);
	}

	//*****************************************************************************************************************
	private ZonePath parseZonePath(FDSParseRecord rec, String key) {
		// An absent key is not an error; callers treat null as "no path".
		if(!rec.contains(key)) {
			return null;
		}

		FDSArray<Integer> ductPath = rec.getArray(key, true);
		// Only the first two entries of the array are used, as the two end zones of the path.
		int path1 = ductPath.get(0);
		int path2 = ductPath.get(1);
		// A path from a zone to itself, e.g. LEAK_PATH=1,1, is dropped with a warning.
		if(path1 == path2) {
			addWarning(rec, String.format(Intl.__("%s must specify two different ZONEs."), key),
					   String.format(Intl.__("Ignoring %s"), key));
			return null;
		}

		Zone zone1 = d_zoneParser.get(path1);
		Zone zone2 = d_zoneParser.get(path2);
		if(zone1 == null || zone2 == null) {
			// When both lookups fail, only the first index appears in the warning.
			int missingZone = zone1 == null ? path1 : path2;
			addWarning(rec, String.format(Intl.__("Could not find ZONE %d."), missingZone),
					   String.format(Intl.__("Ignoring %s"), key));
			return null;
		}

		return new ZonePath(zone1, zone2);
	}

	//*****************************************************************************************************************
	//	Particle injection
	//*****************************************************************************************************************
	private ParticleInjection parsePartInj(FDSParseRecord rec) {
		// Without PART_ID there is no particle injection; an unknown name warns and also yields
		// null.
		String partName = (String)rec.get("PART_ID");
		if(partName == null) {
			return null;
		}

		Particle particle = getParsingInfo().findParticle(partName);
		if(particle == null) {
			addWarning(rec,
					   String.format(Intl.__("The particle, %s, could not be found in the model."), partName),
					   Intl.__("Ignoring particle."));
			return null;
		}
		int numPartsPerCell = (Integer)rec.get("NPPC", true);
		UnitDouble massFlux = (UnitDouble)rec.get("PARTICLE_MASS_FLUX", false);
		// The flux is compared in SI mass-flux units, and only a positive flux on a massless
		// particle is dropped; a zero or absent flux is kept as it is.
		if(massFlux != null && massFlux.getValue(SIUS.unit(UnitSystem.MASS_FLUX)) > 0 && particle.isMassless()) {
			addWarning(rec, Intl.__("A mass flux is specified for the particle, but the particle is massless."),
					   Intl.__("Ignoring mass flux."));
			massFlux = null;
		}

		return new ParticleInjection(particle, numPartsPerCell, massFlux);
	}

	//*****************************************************************************************************************
	//	Species injection
	//*****************************************************************************************************************
	private SpecInjList parseSpeciesInjection(FDSParseRecord rec) {
		// Both lists are read without defaults so that their presence can be checked; entries may
		// be null for species the record skips.
		List<Double> massFracValues = rec.getList("MASS_FRACTION", false);
		List<UnitDouble> massFluxValues = rec.getList("MASS_FLUX", false);

		//	One of these lists MAY actually be null -- if so, use the other
		int injType = -1;
		List<?> values = null;
		// MASS_FRACTION takes precedence: when both lists hold values, MASS_FLUX is ignored
		// without a warning.
		if(massFracValues != null && Lists.containsNonNull(massFracValues)) {
			values = massFracValues;
			injType = SpecInjList.MASS_FRACTION;
		}
		else if(massFluxValues != null && Lists.containsNonNull(massFluxValues)) {
			values = massFluxValues;
			injType = SpecInjList.MASS_FLUX;
		}

		//	If both lists are null, then there's no injection information
		if(values == null) {
			return null;
		}

		TimeBasedValue<Object> bgInj = null;
		// The per-species time lists are read at the same length as the chosen values, so index m
		// pairs a value with its own TAU_MF and RAMP_MF.
		List<UnitDouble> taus = rec.getList("TAU_MF", values.size(), false);
		List<String> rampNames = rec.getList("RAMP_MF", values.size(), false);
		List<SpeciesInjection> injs = new ArrayList<>();
		for(int m = 0; m < values.size(); ++m) {
			Object value = values.get(m);
			if(value == null) {
				continue;
			}

			UnitDouble tau = taus.get(m);
			String rampName = rampNames.get(m);
			TimeFunction tf = parseTimeFunction(rec, tau, rampName, true);

			//	If the injection species is the background species
			if(m == 0) {
				// Index 0 is the background species: a positive mass flux becomes the background
				// injection, a positive mass fraction only warns, and a zero value is skipped
				// silently.
				if(injType == SpecInjList.MASS_FLUX && ((UnitDouble)value).getValueNoUnit() > 0) {
					bgInj = new TimeBasedValue<>(value, tf);
				}
				else {
					if(injType == SpecInjList.MASS_FRACTION && (Double)value > 0) {
						addWarning(rec,
								   Intl.__("Specifying a mass fraction for the background species is not supported by EltaBex."),
								   Intl.__("Ignoring mass fraction of background species."));
					}
				}
			}
			//	Injection species is extra
			else {
				// Index m maps to extra species m - 1, e.g. MASS_FRACTION(3) uses getSpec(2),
				// while the warning still reports 3.
				ExSpec spec = d_specParser.getSpec(m - 1);
				if(spec == null) {
					addWarning(rec,
							   String.format(Intl.__("Extra species %d could not be found."), m),
							   String.format(Intl.__("Ignoring extra species %d."), m));
					continue;
				}

				injs.add(new SpeciesInjection(spec, value, tf));
			}
		}

		// Returns null when every entry was zero, unknown or background-only without a positive
		// flux, so callers treat it as no injection at all.
		if(bgInj == null && injs.isEmpty()) {
			return null;
		}
		else {
			return new SpecInjList(injType, bgInj, injs);
		}
	}

	//*****************************************************************************************************************
	//	Backing
	//*****************************************************************************************************************
	private Backing parseBacking(FDSParseRecord rec) {
		// BACKING is read with its default, so the string is compared without a null check.
		String backingStr = (String)rec.get("BACKING", true);

		if(backingStr.equals("VOID")) {
			// Only a VOID backing reads TMP_BACK, as the temperature of the air gap behind the
			// surface.
			UnitDouble airTemp = (UnitDouble)rec.get("TMP_BACK", true);
			return new Backing.AirGap(airTemp);
		}
		if(backingStr.equals("EXPOSED")) {
			return Backing.EXPOSED;
		}
		if(backingStr.equals("INSULATED")) {
			return Backing.INSULATED;
		}

		addWarning(rec,
				   String.format(Intl.__("%s is not a recognized surface backing."), backingStr),
				   String.format(Intl.__("Ignoring backing.")));
		// An unrecognized backing warns and falls back to the default backing instead of rejecting
		// the record.
		return Backing.newDefault();
	}

	//*****************************************************************************************************************
	//	Heat Release
	//*****************************************************************************************************************
	private HeatRelease parseHeatRelease(FDSParseRecord rec) {
		UnitDouble hrrpua = (UnitDouble)rec.get("HRRPUA", false);
		UnitDouble mlrpua = rec.getUnitDouble("MLRPUA", false);

		// Neither HRRPUA nor MLRPUA means the surface does not burn.
		if(hrrpua == null && mlrpua == null) return null;

		UnitDouble extCoeff = (UnitDouble)rec.get("E_COEFFICIENT", true);
		// Both heat release types share the TAU_Q/RAMP_Q time function and the E_COEFFICIENT
		// value.
		TimeFunction func = parseTimeFunction(rec, "TAU_Q", "RAMP_Q", true);
		HeatRelease.Type type;
		if(hrrpua != null && mlrpua != null) {
			addWarning(rec, String.format(Intl.__("%1$s and %2$s should not both be specified for a surface."),
										  "HRRPUA", "MLRPUA"),
					   String.format(Intl.__("Ignoring %s."), "MLRPUA"));
		}
		// When both were given, HRRPUA wins, matching the warning above.
		if(hrrpua != null) {
			type = new HeatRelease.HRRType(hrrpua, func);
		}
		else {
			type = new HeatRelease.MLRType(mlrpua, func);
		}
		return new HeatRelease(type, extCoeff);
	}

	//*****************************************************************************************************************
	//	Temperature regulation
	//*****************************************************************************************************************
	private TempRegulation parseTempRegulation(FDSParseRecord rec)
			throws FDSRecordFormatException {
		// Returns null unless at least one of the three fields is present, so a missing TMP_FRONT
		// alone does not create regulation.
		if(!rec.contains("TMP_FRONT") && !rec.contains("CONVECTIVE_HEAT_FLUX") &&
		   !rec.contains("NET_HEAT_FLUX")) {
			return null;
		}

		if(rec.contains("NET_HEAT_FLUX")) {
			if(rec.contains("CONVECTIVE_HEAT_FLUX")) {
				// This conflict rejects the whole SURF, since the exception passes through
				// parseSurfaceDesc and process.
				throw new FDSRecordFormatException(
						Intl.__("SURFs may not specify both a NET_HEAT_FLUX and CONVECTIVE_HEAT_FLUX"));
			}
			if(rec.contains("TMP_FRONT") || rec.contains("EMISSIVITY")) {
				addWarning(rec,
						   Intl.__("SURF records should not specify TMP_FRONT or EMISSIVITY with NET_HEAT_FLUX"),
						   Intl.__("Ignoring TMP_FRONT and EMISSIVITY"));
			}
			// A net heat flux replaces front temperature and emissivity entirely; they are not
			// read in this branch.
			UnitDouble netHeatFlux = rec.getUnitDouble("NET_HEAT_FLUX", true);
			return TempRegulation.newNetHeatFluxTR(netHeatFlux);
		}

		UnitDouble tmpFront = rec.getUnitDouble("TMP_FRONT", true);
		UnitDouble convHeatFlux = rec.getUnitDouble("CONVECTIVE_HEAT_FLUX", true);

		//	The fixed heat flux method for temperature regulation uses the same options as heat release, and therefore
		//	the heat release method of parsing time functions.
		String rampKey = "RAMP_T";
		String tauKey = "TAU_T";
		// The convective flux, given or default, chooses the ramp keys: e.g.
		// CONVECTIVE_HEAT_FLUX=20 uses TAU_Q/RAMP_Q, while zero keeps TAU_T/RAMP_T.
		if(convHeatFlux.getValueNoUnit() != 0) {
			rampKey = "RAMP_Q";
			tauKey = "TAU_Q";
		}
		TimeFunction func = parseTimeFunction(rec, tauKey, rampKey, true);
		double emissivity = (Double)rec.get("EMISSIVITY", true);
		return TempRegulation.newFixedHeatFluxTR(tmpFront, convHeatFlux, func, emissivity);
	}

	//*****************************************************************************************************************
	//	Air flow
	//*****************************************************************************************************************
	private AirFlow parseAirFlow(FDSParseRecord rec, SpecInjList si, boolean intake[])
			throws FDSRecordFormatException {
		// All flow fields are read without defaults so that presence, not value, decides whether
		// there is forced flow.
		UnitDouble normalVel = (UnitDouble)rec.get("VEL", false);
		UnitDouble volFlux = (UnitDouble)rec.get("VOLUME_FLUX", false);
		UnitDouble massFluxTot = (UnitDouble)rec.get("MASS_FLUX_TOTAL", false);
		Boolean freeSlip = (Boolean)rec.get("FREE_SLIP", false);
		Boolean noSlip = (Boolean)rec.get("NO_SLIP", false);
		Boolean porous = rec.getBoolean("POROUS", false);
		// Species injection alone counts as a reason for an air flow; parseSurfaceDesc relies on
		// this in its second call.
		if(normalVel == null && volFlux == null && massFluxTot == null && freeSlip == null && noSlip == null &&
		   si == null) {
			//	No forced air flow
			return null;
		}

		// When no rate field is given, a slip field alone pulls in the default VEL; species
		// injection alone leaves all three rates null.
		if(normalVel == null && volFlux == null && massFluxTot == null) {
			if(freeSlip != null || noSlip != null) {
				//	Only slip information was given; use the default normal velocity
				normalVel = (UnitDouble)rec.get("VEL", true);
			}
		}
		else {
			int specCount = 0;
			if(normalVel != null) {
				++specCount;
			}
			if(volFlux != null) {
				++specCount;
			}
			if(massFluxTot != null) {
				++specCount;
			}

			// Precedence follows the branch order below: VEL, then VOLUME_FLUX, then
			// MASS_FLUX_TOTAL, matching the "Using VEL" warning.
			if(specCount > 1) {
				addWarning(rec,
						   String.format(Intl.__("Only one of %1$s, %2$s, and %3$s can be specified for a surface."),
										 "VEL", "VOLUME_FLUX", "MASS_FLUX_TOTAL"),
						   String.format(Intl.__("Using %s."), "VEL"));
			}
		}

		TimeFunction func = parseTimeFunction(rec, "TAU_V", "RAMP_V", true);
		// Re-read with its default; a porous surface is never an intake, and its rate keeps its
		// sign because extractFlowRate is skipped.
		porous = (Boolean)rec.get("POROUS", true);
		if(porous) {
			intake[0] = false;
		}

		// VEL_T supplies the two tangential velocity components used by every rate kind.
		FDSArray<UnitDouble> tanVel = rec.getArray("VEL_T", true);
		AirFlow.Rate rate;
		if(normalVel != null) {
			normalVel = !porous ? extractFlowRate(normalVel, intake) : normalVel;
			// Species are checked after the intake flag is final, so an intake surface drops them.
			si = validateForcedAirSpecInj(rec, si, "VEL", intake[0]);
			rate = new AirFlow.NormalVel(normalVel, tanVel.get(0), tanVel.get(1), func, si);
		}
		else if(volFlux != null) {
			volFlux = !porous ? extractFlowRate(volFlux, intake) : volFlux;
			si = validateForcedAirSpecInj(rec, si, "VOLUME_FLUX", intake[0]);
			rate = new AirFlow.VolumeFlux(volFlux, tanVel.get(0), tanVel.get(1), func, si);
		}
		else {
			if(massFluxTot != null) {
				massFluxTot = !porous ? extractFlowRate(massFluxTot, intake) : massFluxTot;
				si = validateForcedAirSpecInj(rec, si, "MASS_FLUX_TOTAL", intake[0]);
				rate = new AirFlow.TotalMassFlux(massFluxTot, tanVel.get(0), tanVel.get(1), func, si);
			}
			else {
				// This branch expects species injection to be the only reason for the air flow;
				// such surfaces always blow, so the intake flag is cleared.
				assert si != null;
				intake[0] = false;
				// Mass-flux species (MASS_FLUX) become their own rate. Mass-fraction species ride
				// on a zero normal velocity.
				if(si.injType == SpecInjList.MASS_FLUX) {
					rate = new AirFlow.ExSpecMassFlux(tanVel.get(0),
													  tanVel.get(1),
													  func,
													  si);
				}
				else {
					rate = new AirFlow.NormalVel(SIUS.newud(0.0, UnitSystem.VELOCITY),
												 tanVel.get(0),
												 tanVel.get(1),
												 func,
												 si);
				}
			}
		}

		double slipFactor;
		boolean fslip = rec.getBoolean("FREE_SLIP", true);
		boolean nslip = rec.getBoolean("NO_SLIP", true);
		// FREE_SLIP is checked first, so when both are true the factor is 1, matching the warning;
		// NO_SLIP alone gives -1 and neither gives 0.
		if(fslip && nslip) {
			addWarning(rec, Intl.__("FREE_SLIP cannot be used in conjunction with NO_SLIP."),
					   Intl.__("Using FREE_SLIP."));
		}
		if(fslip) {
			slipFactor = 1;
		}
		else if(nslip) {
			slipFactor = -1;
		}
		else {
			slipFactor = 0;
		}

		AirFlow.IProfile profile;
		String profileName = (String)rec.get("PROFILE", true);
		// A null or TOP_HAT profile uses the top hat; only the atmospheric profile reads Z0 and
		// PLE.
		if(profileName == null || profileName.equals(FDS5Const.TOP_HAT)) {
			profile = new AirFlow.TopHatProf();
		}
		else if(profileName.equals("PARABOLIC")) {
			profile = new AirFlow.ParabolicProf();
		}
		else if(profileName.equals("ATMOSPHERIC")) {
			UnitDouble origin = (UnitDouble)rec.get("Z0", true);
			double exp = (Double)rec.get("PLE", true);
			profile = new AirFlow.AtmosphericProf(exp, origin);
		}
		else {
			addWarning(rec,
					   String.format(Intl.__("%s is not a recognized wind profile."), profileName),
					   Intl.__("Using a top hat wind profile."));
			profile = new AirFlow.TopHatProf();
		}

		// The duct path is optional and may be null.
		AirDuct airDuct = parseAirDuct(rec);
		return new AirFlow(rate, slipFactor, profile, airDuct);
	}

	//*****************************************************************************************************************
	private UnitDouble extractFlowRate(UnitDouble rate, boolean[] intake) {
		// Double.compareTo counts -0.0 as below zero, so -0.0 is treated as blowing, like any
		// negative value: e.g. -0.5 returns 0.5 with intake false.
		if(new Double(rate.getValueNoUnit()).compareTo(0d) < 0) {
			intake[0] = false;
			return rate.negate();
		}
		else {
			// Zero and positive values, and also NaN under compareTo, mark an intake and are
			// returned unchanged.
			intake[0] = true;
			return rate;
		}
	}

	//*****************************************************************************************************************
	private SpecInjList validateForcedAirSpecInj(FDSParseRecord rec, SpecInjList spec, String valKey,
												 boolean intake) {
		// Species are dropped for intake surfaces, and also when they are given as MASS_FLUX,
		// which cannot be combined with an explicit flow rate.
		if(spec != null) {
			if(intake) {
				addWarning(rec,
						   Intl.__("Extra species are irrelevant for air intake surfaces."),
						   Intl.__("Ignoring extra species for surface."));
				spec = null;
			}
			else if(spec.injType == SpecInjList.MASS_FLUX) {
				addWarning(rec,
						   String.format(Intl.__("%1$s cannot be specified with %2$s"), valKey,
										 "MASS_FLUX"),
						   Intl.__("Ignoring extra species for surface."));
				spec = null;
			}
		}
		return spec;
	}

	//*****************************************************************************************************************
	private static boolean valsEqualZero(UnitDouble... vals) {
		// Null entries are skipped, so an empty or all-null argument list returns true.
		for(UnitDouble val : vals) {
			if(val == null) continue;
			if(val.getValueNoUnit() != 0) return false;
		}
		return true;
	}

	//*****************************************************************************************************************
	private Fuel.IReaction parseReaction(FDSParseRecord rec, HeatRelease heatRelease) {
		if(heatRelease == null) {
			// Without heat release, burning comes from the materials, so a material-driven
			// reaction is returned.
			return new Fuel.MaterialReac();
		}
		else {
			UnitDouble igTemp = (UnitDouble)rec.get("IGNITION_TEMPERATURE", false);
			// An IGNITION_TEMPERATURE delays ignition until that temperature; without it the
			// surface ignites at once.
			Fuel.ManualReac.IIgnition ignition = igTemp != null
												 ? new Fuel.ManualReac.TemperatureIgnite(igTemp)
												 : new Fuel.ManualReac.ImmediateIgnite();
			// HEAT_OF_VAPORIZATION has no default here and may be passed on as null.
			UnitDouble heatOfVap = (UnitDouble)rec.get("HEAT_OF_VAPORIZATION", false);
			return new Fuel.ManualReac(heatRelease, heatOfVap, ignition);
		}
	}

	//*****************************************************************************************************************
	//	Layered surface composition
	private SurfComposition parseSurfComposition(FDSParseRecord rec) throws FDSRecordFormatException {
		FDSArray<String> matIDs = rec.getArray("MATL_ID", false);
		// A MATL_ID array that is absent or holds only nulls means the surface is not layered.
		if(matIDs == null || !matIDs.containsNonNull()) {
			//	There is NO layering information
			return null;
		}

		//	Each layer is represented by an index in this list
		FDSArray<UnitDouble> thicknesses = rec.getArray("THICKNESS", true);

		FDSArray<Double> massFracs = rec.getArray("MATL_MASS_FRACTION", true);

		//	Read Layers
		List<SurfComposition.SurfLayer> layers = new ArrayList<>();
		// Every slot of the fixed layer-by-component grid is visited, and null material IDs are
		// skipped.
		for(int layerix = 0; layerix < FDS5Const.SURF_LAYER_DIMENSIONS[0]; ++layerix) {
			UnitDouble thickness = thicknesses.get(layerix);

			double totalFracSpecified = 0;
			List<SurfComposition.SurfLayer.SurfComponent> comps = new ArrayList<>();
			List<Material> noMassFracMats = new ArrayList<>();
			for(int compix = 0; compix < FDS5Const.SURF_LAYER_DIMENSIONS[1]; ++compix) {
				String matid = matIDs.get(layerix, compix);
				if(matid == null) continue;

				Material mat = getParsingInfo().findMaterial(matid);
				if(mat == null) {
					// An unknown material rejects the whole SURF instead of dropping a layer.
					throw new FDSRecordFormatException(rec,
													   String.format(Intl.__("Could not find MATL %s."), matid));
				}

				Double massFrac = massFracs.get(layerix, compix);
				if(massFrac == null) {
					noMassFracMats.add(mat);
				}
				else {
					totalFracSpecified += massFrac;
					comps.add(new SurfComposition.SurfLayer.SurfComponent(massFrac, mat));
				}
			}

			// Layers with no materials are skipped, so later layers shift down in the list while
			// keeping the thickness of their own index.
			if(!comps.isEmpty() || !noMassFracMats.isEmpty()) {
				//	A single material without a mass fraction makes up the whole layer
				if(comps.isEmpty() && noMassFracMats.size() == 1) {
					comps.add(new SurfComposition.SurfLayer.SurfComponent(1, noMassFracMats.get(0)));
				}
				else {
					//	Validate user's mass fractions
					if(totalFracSpecified > 1.0000001) {
						throw new FDSRecordFormatException(rec,
														   String.format(Intl.__("Material mass fractions in layer %d add to more than 1."),
																		 layerix + 1));
					}
					else if(totalFracSpecified < 0.9999999 && noMassFracMats.isEmpty()) {
						throw new FDSRecordFormatException(rec,
														   String.format(Intl.__("Material mass fractions in layer %d add to less than 1."),
																		 layerix + 1));
					}
					else if(!noMassFracMats.isEmpty()) {
						addWarning(rec,
								   String.format(Intl.__("A mass fraction was not specified for every " +
														 "material in layer %d."), layerix + 1),
								   String.format(Intl.__("Distributing remaining mass fraction evenly " +
														 "among materials with no specified mass " +
														 "fraction."), layerix + 1));

						// The remainder is split evenly, e.g. one 0.6 plus two unspecified
						// materials gives each 0.2, and two unspecified materials alone get 0.5
						// each; a zero remainder leaves the unspecified materials out of the
						// layer.
						double distFrac = (1 - totalFracSpecified) / noMassFracMats.size();
						if(distFrac != 0) {
							for(Material mat : noMassFracMats) {
								comps.add(new SurfComposition.SurfLayer.SurfComponent(distFrac, mat));
							}
						}
					}
				}

				layers.add(new SurfComposition.SurfLayer(thickness, comps));
			}
		}

		// TMP_INNER and the TAU_T/RAMP_T time function apply to the whole composition, not to
		// single layers.
		UnitDouble innerTemp = (UnitDouble)rec.get("TMP_INNER", true);
		TimeFunction tempRamp = parseTimeFunction(rec, "TAU_T", "RAMP_T", true);

		Backing backing = parseBacking(rec);
		boolean porous = rec.getBoolean("POROUS", true);
		// LAYER_DIVIDE may stay null, which means the default division is used.
		Double layerDivide = rec.getDouble("LAYER_DIVIDE", true);

		//	LAYER_DIVIDE must lie between 0 and the number of layers
		if(layerDivide != null) {
			String warnMsg = Intl.__("LAYER_DIVIDE should be >= 0 and <= number of layers.");
			if(layerDivide < 0) {
				// A negative value is reset to null so that the default applies.
				layerDivide = null;
				addWarning(rec,
						   warnMsg,
						   Intl.__("Using the default LAYER_DIVIDE value."));
			}
			else if(layerDivide > layers.size()) {
				//	Clamp to the number of layers
				layerDivide = (double)layers.size();
				addWarning(rec,
						   warnMsg,
						   String.format(Intl.__("Clamped the LAYER_DIVIDE to %d."), layers.size()));
			}
		}

		return new SurfComposition(innerTemp, tempRamp, backing, porous, layerDivide, layers);
	}
}
