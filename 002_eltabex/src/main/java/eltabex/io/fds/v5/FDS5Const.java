package eltabex.io.fds.v5;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRecordSpec.ArrayFld;
import eltabex.io.fds.FDSRecordSpec.BooleanFld;
import eltabex.io.fds.FDSRecordSpec.DoubleFld;
import eltabex.io.fds.FDSRecordSpec.Field;
import eltabex.io.fds.FDSRecordSpec.IntFld;
import eltabex.io.fds.FDSRecordSpec.ListFld;
import eltabex.io.fds.FDSRecordSpec.SingleField;
import eltabex.io.fds.FDSRecordSpec.StringFld;
import eltabex.io.fds.FDSRecordSpec.UnitDoubleFld;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;

/**
 * The FDS 5 namelist grammar: each record type with its fields, their types, dimensions, defaults
 * (the FDS 5 user guide values, or the model's where the code compares against them) and ranges.
 * Values with units are read in the FDS (SI) units of {@link SIUS}.
 */
public class FDS5Const {
	
	/** MATL_ID(layer, component) of a SURF: at most 20 layers of 20 materials. */
	public static final int[] SURF_LAYER_DIMENSIONS = { 20, 20 };
	
	public static final String TOP_HAT = "TOP HAT";
	
	public static final Set<String> DEF_PLOT3D_QUANTITIES = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList("TEMPERATURE", "U-VELOCITY", "V-VELOCITY", "W-VELOCITY", "HRRPUV")));
	
	public static final Color DEF_SURF_COLOR = new Color(255, 204, 153);
	
	/** mesh face names (MB of a VENT) to the face index: -x, +x, -y, +y, -z, +z. */
	public static final Map<String, Integer> GRID_MB_MAP;
	static {
		Map<String, Integer> mb = new HashMap<String, Integer>();
		String[] faces = { "XMIN", "XMAX", "YMIN", "YMAX", "ZMIN", "ZMAX" };
		for (int m = 0; m < faces.length; ++m) mb.put(faces[m], m);
		GRID_MB_MAP = Collections.unmodifiableMap(mb);
	}
	
	private static final Map<String, FDSRecordSpec> s_specs = new HashMap<String, FDSRecordSpec>();
	
	public static Map<String, FDSRecordSpec> getRecordSpecs() {
		return s_specs;
	}
	
	/** @return a record of the given type with no values set */
	public static FDSRenderRecord newRenderRecord(String type) {
		return new FDSRenderRecord(s_specs.get(type), false);
	}
	
	// Field builders /////////////////////////////////////////////////////////
	
	private static final DoubleVR NON_NEG = DoubleVR.above(0, true);
	private static final DoubleVR POS = DoubleVR.above(0, false);
	private static final DoubleVR FRACTION = DoubleVR.between(0, 1, true, true);
	private static final IntVR IOR_RANGE = IntVR.between(-3, 3, true, true);
	
	private static void rec(String type, Field... fields) {
		FDSRecordSpec spec = new FDSRecordSpec(type);
		for (Field f : fields) spec.addField(f);
		s_specs.put(type, spec);
	}
	
	private static StringFld s(String name) { return new StringFld(name, null); }
	private static StringFld s(String name, String def) { return new StringFld(name, def); }
	private static BooleanFld b(String name, Boolean def) { return new BooleanFld(name, def); }
	private static IntFld i(String name, Integer def) { return new IntFld(name, def); }
	private static IntFld i(String name, Integer def, IntVR vr) { return new IntFld(name, def, vr); }
	private static DoubleFld d(String name, Double def) { return new DoubleFld(name, def); }
	private static DoubleFld d(String name, Double def, DoubleVR vr) { return new DoubleFld(name, def, vr); }
	private static UnitDoubleFld u(String name, Double def, int unitType) {
		return new UnitDoubleFld(name, def, SIUS.unit(unitType));
	}
	private static UnitDoubleFld u(String name, Double def, int unitType, DoubleVR vr) {
		return new UnitDoubleFld(name, def, vr, SIUS.unit(unitType));
	}
	private static <T> ArrayFld<T> a(String name, SingleField<T> el, int... dims) {
		return new ArrayFld<T>(name, el, dims);
	}
	@SafeVarargs
	private static <T> ArrayFld<T> ad(String name, SingleField<T> el, T... def) {
		return new ArrayFld<T>(name, new FDSArray<T>(def), el);
	}
	private static <T> ListFld<T> l(String name, SingleField<T> el) {
		return new ListFld<T>(name, null, el);
	}
	/** a list whose first element has subscript 0 (the background species, the outside zone) */
	private static <T> ListFld<T> l0(String name, SingleField<T> el) {
		ListFld<T> f = l(name, el);
		f.setIndexOffset(0);
		return f;
	}
	private static UnitDouble ud(double v, int unitType) { return SIUS.newud(v, unitType); }
	
	private static final int LEN = UnitSystem.LENGTH, TMP = UnitSystem.TEMPERATURE, TIME = UnitSystem.TIME,
			VEL = UnitSystem.VELOCITY, DENS = UnitSystem.DENSITY;
	
	private static ArrayFld<UnitDouble> xb(String name) { return a(name, u("", 0.0, LEN), 6); }
	private static ArrayFld<UnitDouble> xyz(String name) { return a(name, u("", null, LEN), 3); }
	private static ArrayFld<Integer> rgb(String name) { return a(name, i("", null, IntVR.between(0, 255, true, true)), 3); }
	private static ArrayFld<Integer> rgb(String name, int r, int g, int bl) {
		return ad(name, i("", null, IntVR.between(0, 255, true, true)), r, g, bl);
	}
	
	// The records ////////////////////////////////////////////////////////////
	
	static {
		rec("HEAD", s("CHID"), s("TITLE", ""), s("FYI", ""));
		
		rec("TIME", u("T_BEGIN", 0.0, TIME), u("T_END", 1.0, TIME), u("TWFIN", null, TIME), u("DT", null, TIME, POS),
				b("LOCK_TIME_STEP", false), b("RESTRICT_TIME_STEP", true), i("WALL_INCREMENT", 2, IntVR.above(1, true)),
				b("SYNCHRONIZE", true), u("EVAC_DT_FLOWFIELD", 0.01, TIME, POS), u("EVAC_DT_STEADY_STATE", 0.05, TIME, POS));
		
		rec("MISC", b("BAROCLINIC", false), d("CFL_MAX", 1.0, POS), d("CFL_MIN", 0.8, POS), d("CSMAG", 0.2, NON_NEG),
				b("DNS", false), b("ISOTHERMAL", false), d("PR", 0.5, POS), d("SC", 0.5, POS), b("SUPPRESSION", true),
				d("VN_MAX", 1.0, POS), d("VN_MIN", 0.8, POS), b("PRESSURE_CORRECTION", false),
				ad("GVEC", u("", 0.0, UnitSystem.ACCELERATION), ud(0, UnitSystem.ACCELERATION), ud(0, UnitSystem.ACCELERATION), ud(-9.81, UnitSystem.ACCELERATION)),
				u("GROUND_LEVEL", 0.0, LEN), d("HUMIDITY", 40.0, DoubleVR.between(0, 100, true, true)),
				u("LAPSE_RATE", 0.0, UnitSystem.ATM_GRADIENT), u("P_INF", 101325.0, UnitSystem.AMBIENT_PRESSURE, POS),
				u("TMPA", 20.0, TMP, DoubleVR.above(-273.15, true)), u("U0", 0.0, VEL), u("V0", 0.0, VEL), u("W0", 0.0, VEL),
				b("POROUS_FLOOR", true), b("RADIATION", true), s("SURF_DEFAULT", "INERT"),
				ad("TEXTURE_ORIGIN", u("", 0.0, LEN), ud(0, LEN), ud(0, LEN), ud(0, LEN)), b("CO_PRODUCTION", false), s("BACKGROUND_SPECIES", "AIR"),
				b("RESTART", false), b("BNDF_DEFAULT", true), b("THICKEN_OBSTRUCTIONS", false),
				b("EVACUATION_MC_MODE", false), s("EVAC_SURF_DEFAULT", "INERT"),
				i("PRESSURE_ITERATIONS", 50, IntVR.above(1, true)), i("TIME_ITERATIONS", 50, IntVR.above(1, true)),
				u("ASSUMED_GAS_TEMPERATURE", null, TMP), u("CONDUCTIVITY", null, UnitSystem.CONDUCTIVITY),
				u("H_FIXED", null, UnitSystem.UNITLESS), u("MW", null, UnitSystem.MOLECULAR_WEIGHT), b("NOISE", true),
				s("RAMP_GX"), s("RAMP_GY"), s("RAMP_GZ"), b("SOLID_PHASE_ONLY", false), b("FLUSH_FILE_BUFFERS", true));
		
		rec("DUMP", b("COLUMN_DUMP_LIMIT", true), u("DT_BNDF", null, TIME, POS), u("DT_DEVC", null, TIME, POS),
				u("DT_HRR", null, TIME, POS), u("DT_ISOF", null, TIME, POS), u("DT_MASS", null, TIME, POS),
				u("DT_PART", null, TIME, POS), u("DT_PL3D", null, TIME, POS), u("DT_PROF", null, TIME, POS),
				u("DT_RESTART", 300.0, TIME, POS), u("DT_SLCF", null, TIME, POS), i("NFRAMES", 1000, IntVR.above(1, true)),
				i("MAXIMUM_DROPLETS", 500000, IntVR.above(0, false)), b("SMOKE3D", true), s("SMOKE3D_QUANTITY"),
				s("SMOKE3D_SPEC_ID"), b("MASS_FILE", false), b("WRITE_XYZ", false), s("RENDER_FILE"),
				ad("PLOT3D_QUANTITY", s(""), "TEMPERATURE", "U-VELOCITY", "V-VELOCITY", "W-VELOCITY", "HRRPUV"),
				a("PLOT3D_SPEC_ID", s(""), 5), a("PLOT3D_PART_ID", s(""), 5));
		
		rec("RADI", i("ANGLE_INCREMENT", 5, IntVR.above(1, true)), b("CH4_BANDS", false),
				u("KAPPA0", 0.0, UnitSystem.KAPPA0, NON_NEG), i("NMIEANG", 15, IntVR.above(1, true)),
				i("NUMBER_RADIATION_ANGLES", 100, IntVR.above(1, true)), u("PATH_LENGTH", null, LEN, NON_NEG),
				d("RADIATIVE_FRACTION", 0.35, FRACTION), u("RADTMP", 900.0, TMP), i("TIME_STEP_INCREMENT", 3, IntVR.above(1, true)),
				b("WIDE_BAND_MODEL", false));
		
		rec("MESH", s("ID"), s("FYI", ""), a("IJK", i("", 10, IntVR.above(1, true)), 3), xb("XB"), b("CYLINDRICAL", false),
				b("SYNCHRONIZE", true), rgb("RGB"), s("COLOR"), d("TRANSPARENCY", 1.0, FRACTION), b("EVACUATION", false),
				b("EVAC_HUMANS", false), u("EVAC_Z_OFFSET", 1.0, LEN));
		for (String trn : new String[] { "TRNX", "TRNY", "TRNZ" })
			rec(trn, u("CC", null, LEN), u("PC", null, LEN), i("IDERIV", 0, IntVR.between(0, 2, true, true)),
					i("MESH_NUMBER", 1, IntVR.above(1, true)));
		
		rec("MULT", s("ID"), xb("DXB"), u("DX", 0.0, LEN), u("DY", 0.0, LEN), u("DZ", 0.0, LEN), u("DX0", 0.0, LEN),
				u("DY0", 0.0, LEN), u("DZ0", 0.0, LEN), i("I_LOWER", 0), i("I_UPPER", 0), i("J_LOWER", 0), i("J_UPPER", 0),
				i("K_LOWER", 0), i("K_UPPER", 0), i("N_LOWER", 0), i("N_UPPER", 0));
		
		rec("OBST", s("ID"), s("FYI", ""), xb("XB"), s("SURF_ID"), a("SURF_IDS", s(""), 3), a("SURF_ID6", s(""), 6),
				rgb("RGB"), s("COLOR"), d("TRANSPARENCY", 1.0, FRACTION), b("SAWTOOTH", true), b("PERMIT_HOLE", true),
				b("ALLOW_VENT", true), b("OUTLINE", false), b("REMOVABLE", true), b("THICKEN", false), b("BNDF_OBST", true),
				b("BNDF_FACE", true), u("BULK_DENSITY", -1.0, DENS), a("TEXTURE_ORIGIN", u("", 0.0, LEN), 3),
				s("DEVC_ID"), s("CTRL_ID"), s("MULT_ID"), b("EVACUATION", false), s("MESH_ID"));
		
		rec("HOLE", s("ID"), s("FYI", ""), xb("XB"), rgb("RGB"), s("COLOR"), d("TRANSPARENCY", 1.0, FRACTION),
				s("DEVC_ID"), s("CTRL_ID"), s("MULT_ID"), b("EVACUATION", false), s("MESH_ID"));
		
		rec("VENT", s("ID"), s("FYI", ""), xb("XB"), u("PBX", null, LEN), u("PBY", null, LEN), u("PBZ", null, LEN),
				s("MB"), s("SURF_ID"), i("IOR", null, IOR_RANGE), rgb("RGB"), s("COLOR"), d("TRANSPARENCY", 1.0, FRACTION),
				b("OUTLINE", false), xyz("XYZ"), u("SPREAD_RATE", null, VEL), u("TMP_EXTERIOR", 20.0, TMP),
				u("DYNAMIC_PRESSURE", 0.0, UnitSystem.PRESSURE), s("PRESSURE_RAMP"), l("MASS_FRACTION", d("", 0.0, FRACTION)),
				a("TEXTURE_ORIGIN", u("", 0.0, LEN), 3), s("DEVC_ID"), s("CTRL_ID"), s("MULT_ID"),
				b("EVACUATION", false), s("MESH_ID"));
		
		ArrayFld<String> surfMatl = a("MATL_ID", s(""), SURF_LAYER_DIMENSIONS);
		ArrayFld<Double> surfMatlFrac = a("MATL_MASS_FRACTION", d("", 1.0, FRACTION), SURF_LAYER_DIMENSIONS);
		rec("SURF", s("ID"), s("FYI", ""), rgb("RGB", 255, 204, 153), s("COLOR"), d("TRANSPARENCY", 1.0, FRACTION),
				s("TEXTURE_MAP"), u("TEXTURE_WIDTH", 1.0, LEN, POS), u("TEXTURE_HEIGHT", 1.0, LEN, POS),
				b("ADIABATIC", false), b("BURN_AWAY", false), u("SURFACE_DENSITY", -1.0, UnitSystem.SURFACE_DENSITY),
				s("GEOMETRY", "CARTESIAN"), b("POROUS", false), u("MAX_PRESSURE", null, UnitSystem.PRESSURE),
				a("LEAK_PATH", i("", null), 2), a("DUCT_PATH", i("", null), 2),
				s("PART_ID"), i("NPPC", 1, IntVR.above(1, true)), u("PARTICLE_MASS_FLUX", null, UnitSystem.MASS_FLUX, NON_NEG),
				l0("MASS_FRACTION", d("", 0.0, FRACTION)), l0("MASS_FLUX", u("", 0.0, UnitSystem.MASS_FLUX)),
				l0("TAU_MF", u("", 1.0, TIME)), l0("RAMP_MF", s("")),
				s("BACKING", "VOID"), u("TMP_BACK", null, TMP), u("HRRPUA", null, UnitSystem.HRRPUA),
				u("MLRPUA", null, UnitSystem.MLRPUA), u("E_COEFFICIENT", 0.0, UnitSystem.EXTINGUISHING_COEFFICIENT, NON_NEG),
				u("TMP_FRONT", 20.0, TMP), u("TMP_INNER", 20.0, TMP), u("CONVECTIVE_HEAT_FLUX", 0.0, UnitSystem.HEAT_FLUX),
				u("NET_HEAT_FLUX", null, UnitSystem.HEAT_FLUX), d("EMISSIVITY", 0.9, FRACTION),
				u("VEL", 0.0, VEL), u("VOLUME_FLUX", null, UnitSystem.VOLUME_FLUX), u("MASS_FLUX_TOTAL", null, UnitSystem.MASS_FLUX),
				b("FREE_SLIP", false), b("NO_SLIP", false), a("VEL_T", u("", 0.0, VEL), 2),
				s("PROFILE"), u("Z0", 10.0, LEN), d("PLE", 0.3),
				u("TAU_Q", 1.0, TIME), s("RAMP_Q"), u("TAU_T", 1.0, TIME), s("RAMP_T"), u("TAU_V", 1.0, TIME), s("RAMP_V"),
				u("IGNITION_TEMPERATURE", null, TMP), u("HEAT_OF_VAPORIZATION", null, UnitSystem.HEAT_OF_VAPORIZATION),
				surfMatl, a("THICKNESS", u("", null, LEN, NON_NEG), SURF_LAYER_DIMENSIONS[0]), surfMatlFrac,
				d("LAYER_DIVIDE", null), d("CELL_SIZE_FACTOR", 1.0, POS), u("EXTERNAL_FLUX", null, UnitSystem.HEAT_FLUX),
				b("SHRINK", true), d("STRETCH_FACTOR", 2.0, POS));
		
		rec("MATL", s("ID"), s("FYI", ""), u("DENSITY", 0.0, DENS, NON_NEG), u("CONDUCTIVITY", 0.0, UnitSystem.CONDUCTIVITY, NON_NEG),
				s("CONDUCTIVITY_RAMP"), u("SPECIFIC_HEAT", 0.0, UnitSystem.SPECIFIC_HEAT, NON_NEG), s("SPECIFIC_HEAT_RAMP"),
				d("EMISSIVITY", 0.9, FRACTION), u("ABSORPTION_COEFFICIENT", 50000.0, UnitSystem.ABSORPTION_COEFFICIENT, NON_NEG),
				u("BOILING_TEMPERATURE", 5000.0, TMP), u("HEAT_OF_COMBUSTION", null, UnitSystem.HEAT_OF_COMBUSTION),
				u("INITIAL_VAPOR_FLUX", 0.002, UnitSystem.VAPOR_FLUX, NON_NEG), i("N_REACTIONS", 0, IntVR.between(0, 10, true, true)),
				l("NU_FUEL", d("", 0.0, NON_NEG)), l("NU_WATER", d("", 0.0, NON_NEG)), l("NU_RESIDUE", d("", 0.0, NON_NEG)),
				l("RESIDUE", s("")), l("HEAT_OF_REACTION", u("", 0.0, UnitSystem.HEAT_OF_REACTION)),
				l("N_T", d("", 0.0)), l("N_S", d("", 1.0)), l("THRESHOLD_TEMPERATURE", u("", -273.15, TMP)),
				l("A", u("", null, UnitSystem.PRE_EXPONENTIAL_FACTOR)), l("E", u("", null, UnitSystem.ACTIVATION_ENERGY)),
				l("REFERENCE_TEMPERATURE", u("", null, TMP)), l("HEATING_RATE", u("", 5.0, UnitSystem.HEATING_RATE, POS)),
				l("PYROLYSIS_RANGE", u("", 80.0, TMP, POS)));
		
		rec("REAC", s("ID"), s("FYI", ""), s("FUEL"), s("OXIDIZER"), d("C", 3.0, NON_NEG), d("H", 8.0, NON_NEG),
				d("O", 0.0, NON_NEG), d("N", 0.0, NON_NEG), d("OTHER", 0.0, NON_NEG), u("MW_OTHER", 28.0, UnitSystem.MOLECULAR_WEIGHT, POS),
				d("Y_O2_INFTY", 0.23, FRACTION), d("Y_F_INLET", 1.0, FRACTION), u("HRRPUA_SHEET", 200.0, UnitSystem.HRRPUA, NON_NEG),
				d("X_O2_LL", 0.15, FRACTION), u("CRITICAL_FLAME_TEMPERATURE", 1427.0, TMP), d("CO_YIELD", 0.0, FRACTION),
				d("H2_YIELD", 0.0, FRACTION), d("SOOT_YIELD", 0.01, FRACTION), b("IDEAL", false),
				u("HEAT_OF_COMBUSTION", null, UnitSystem.HEAT_OF_COMBUSTION), u("EPUMO2", 13100.0, UnitSystem.HEAT_OF_COMBUSTION, POS),
				d("SOOT_H_FRACTION", 0.1, FRACTION), u("MAXIMUM_VISIBILITY", 30.0, UnitSystem.VISIBILITY, POS),
				d("VISIBILITY_FACTOR", 3.0, POS), u("MASS_EXTINCTION_COEFFICIENT", 8700.0, UnitSystem.MASS_EXTINCTION_COEFFICIENT, NON_NEG),
				s("BOF"), d("E", null), l("NU", d("", null)), l("N_S", d("", null)));
		
		rec("SPEC", s("ID"), s("FYI", ""), d("MASS_FRACTION_0", 0.0, FRACTION), u("MW", 29.0, UnitSystem.MOLECULAR_WEIGHT, POS),
				u("SIGMALJ", null, UnitSystem.LJ_SIGMA, NON_NEG), u("EPSILONKLJ", null, UnitSystem.LJ_EPSILON_K, NON_NEG),
				u("VISCOSITY", null, UnitSystem.VISCOSITY, NON_NEG), u("CONDUCTIVITY", null, UnitSystem.CONDUCTIVITY, NON_NEG),
				u("DIFFUSIVITY", null, UnitSystem.DIFFUSION, NON_NEG), b("ABSORBING", false),
				u("MASS_EXTINCTION_COEFFICIENT", null, UnitSystem.MASS_EXTINCTION_COEFFICIENT, NON_NEG));
		
		rec("PART", s("ID"), s("FYI", ""), rgb("RGB", 0, 0, 0), s("COLOR"), b("MASSLESS", false), b("WATER", false), b("FUEL", false),
				i("DROPLETS_PER_SECOND", 5000, IntVR.above(0, true)), u("DENSITY", 1000.0, DENS, POS),
				u("SPECIFIC_HEAT", 4.184, UnitSystem.SPECIFIC_HEAT, POS), u("INITIAL_TEMPERATURE", null, TMP),
				u("MELTING_TEMPERATURE", 0.0, TMP), b("EVAPORATE", true), s("SPEC_ID"),
				u("VAPORIZATION_TEMPERATURE", 100.0, TMP), u("HEAT_OF_VAPORIZATION", 2259.0, UnitSystem.HEAT_OF_VAPORIZATION, NON_NEG),
				u("HEAT_OF_COMBUSTION", null, UnitSystem.HEAT_OF_COMBUSTION), l("QUANTITIES", s("")),
				u("DIAMETER", 500.0, UnitSystem.DIAMETER, POS), b("MONODISPERSE", false),
				u("MINIMUM_DIAMETER", 20.0, UnitSystem.DIAMETER, NON_NEG), u("MAXIMUM_DIAMETER", Double.POSITIVE_INFINITY, UnitSystem.DIAMETER, NON_NEG),
				d("GAMMA_D", 2.4, POS), d("SIGMA_D", null, POS), u("AGE", 1e5, TIME, POS), u("DT_INSERT", 0.01, TIME, POS),
				i("SAMPLING_FACTOR", -1), u("HORIZONTAL_VELOCITY", 0.2, VEL), u("VERTICAL_VELOCITY", 0.5, VEL),
				xb("XB"), i("NUMBER_INITIAL_DROPLETS", 0, IntVR.above(0, true)), u("MASS_PER_VOLUME", 1.0, UnitSystem.DENSITY, NON_NEG),
				b("STATIC", false));
		
		rec("PROP", s("ID"), s("QUANTITY"), u("ACTIVATION_TEMPERATURE", 74.0, TMP), u("ACTIVATION_OBSCURATION", 3.24, UnitSystem.OBSCURATION, NON_NEG),
				u("RTI", 100.0, UnitSystem.RTI, NON_NEG), u("C_FACTOR", 0.0, UnitSystem.C_FACTOR, NON_NEG),
				u("INITIAL_TEMPERATURE", 20.0, TMP), d("ALPHA_C", 1.8), d("BETA_C", -1.0), d("ALPHA_E", 0.0), d("BETA_E", 0.0),
				u("LENGTH", 1.8, LEN, NON_NEG), s("SPEC_ID"), u("K_FACTOR", 1.0, UnitSystem.K_FACTOR, NON_NEG),
				u("OPERATING_PRESSURE", 1.0, UnitSystem.OPERATING_PRESSURE, POS), u("FLOW_RATE", null, UnitSystem.SPRAY_FLOW_RATE, NON_NEG),
				s("FLOW_RAMP"), u("FLOW_TAU", 0.0, TIME), u("OFFSET", 0.05, LEN, NON_NEG), s("PART_ID"),
				s("SPRAY_PATTERN_TABLE"), u("DROPLET_VELOCITY", 5.0, VEL, NON_NEG), u("ORIFICE_DIAMETER", null, LEN, NON_NEG),
				ad("SPRAY_ANGLE", u("", null, UnitSystem.ANGLE), ud(60, UnitSystem.ANGLE), ud(75, UnitSystem.ANGLE)),
				s("PRESSURE_RAMP"), u("BEAD_DIAMETER", 0.001, LEN, POS), d("BEAD_EMISSIVITY", 0.85),
				u("CHARACTERISTIC_VELOCITY", 1.0, VEL, POS), u("GAUGE_TEMPERATURE", 20.0, TMP),
				u("CABLE_MASS_PER_LENGTH", null, UnitSystem.DENSITY), u("CABLE_FAILURE_TEMPERATURE", null, TMP),
				u("CABLE_DIAMETER", null, LEN), u("CABLE_JACKET_THICKNESS", null, LEN));
		
		rec("DEVC", s("ID"), s("QUANTITY"), s("PROP_ID"), s("SPEC_ID"), s("PART_ID"), s("MATL_ID"), s("SURF_ID"),
				xyz("XYZ"), xb("XB"), i("IOR", null, IOR_RANGE), ad("ORIENTATION", d("", null), 0.0, 0.0, -1.0),
				u("ROTATION", 0.0, UnitSystem.ANGLE), d("SETPOINT", null), b("INITIAL_STATE", false), b("LATCH", true),
				s("DEVC_ID"), s("CTRL_ID"), u("FLOWRATE", 0.0, UnitSystem.MASS_FLOW, NON_NEG), u("DELAY", 0.0, TIME, NON_NEG),
				u("BYPASS_FLOWRATE", 0.0, UnitSystem.MASS_FLOW, NON_NEG), u("DEPTH", 0.0, LEN, NON_NEG), s("STATISTICS"),
				s("FUNCTION_TYPE"), s("FYI", ""));
		
		rec("CTRL", s("ID"), s("FUNCTION_TYPE"), l("INPUT_ID", s("")), u("DELAY", 0.0, TIME, NON_NEG),
				b("INITIAL_STATE", false), b("LATCH", true), l("SETPOINT", d("", null)), i("N", 1),
				s("RAMP_ID"), s("ON_BOUND", "LOWER"), s("DEVC_ID"), s("CTRL_ID"), s("FYI", ""));
		
		rec("RAMP", s("ID"), d("T", null), d("F", null), s("DEVC_ID"), s("CTRL_ID"));
		rec("TABL", s("ID"), l("TABLE_DATA", d("", null)));
		
		rec("ZONE", s("ID"), xb("XB"), l0("LEAK_AREA", u("", 0.0, UnitSystem.AREA, NON_NEG)));
		
		rec("ISOF", s("QUANTITY"), s("SPEC_ID"), l("VALUE", d("", null)));
		
		rec("SLCF", s("QUANTITY"), s("SPEC_ID"), s("PART_ID"), u("PBX", null, LEN), u("PBY", null, LEN), u("PBZ", null, LEN),
				xb("XB"), b("VECTOR", false), i("MESH_NUMBER", null, IntVR.above(1, true)));
		
		rec("BNDF", s("QUANTITY"), s("SPEC_ID"), s("PART_ID"), s("PROP_ID"));
		
		rec("PROF", s("ID"), s("QUANTITY"), s("SPEC_ID"), s("PART_ID"), xyz("XYZ"), i("IOR", null, IOR_RANGE));
		
		rec("TAIL");
		
		// FDS+Evac records
		rec("PERS", s("ID"), s("FYI", ""), s("DEFAULT_PROPERTIES"),
				i("DET_EVAC_DIST", 0), u("DET_MEAN", 0.0, TIME), d("DET_PARA", 0.0), d("DET_PARA2", 0.0), u("DET_LOW", 0.0, TIME), u("DET_HIGH", 0.0, TIME),
				i("PRE_EVAC_DIST", 0), u("PRE_MEAN", 10.0, TIME), d("PRE_PARA", 0.0), d("PRE_PARA2", 0.0), u("PRE_LOW", 10.0, TIME), u("PRE_HIGH", 10.0, TIME),
				i("DIAMETER_DIST", 1), u("DIA_MEAN", 0.51, LEN), d("DIA_PARA", 0.07), d("DIA_PARA2", 0.0), u("DIA_LOW", 0.44, LEN), u("DIA_HIGH", 0.58, LEN),
				i("VELOCITY_DIST", 1), u("VEL_MEAN", 1.25, VEL), d("VEL_PARA", 0.3), d("VEL_PARA2", 0.0), u("VEL_LOW", 0.95, VEL), u("VEL_HIGH", 1.55, VEL),
				i("TAU_EVAC_DIST", 1), u("TAU_MEAN", 1.0, TIME), d("TAU_PARA", 0.1), d("TAU_PARA2", 0.0), u("TAU_LOW", 0.8, TIME), u("TAU_HIGH", 1.2, TIME),
				u("FCONST_A", 2000.0, UnitSystem.FORCE), u("FCONST_B", 0.08, LEN), d("L_NON_SP", 0.5), u("C_YOUNG", 120000.0, UnitSystem.FORCE),
				u("KAPPA", 240000.0, UnitSystem.FORCE), u("D_TORSO_MEAN", 0.30, LEN), u("D_SHOULDER_MEAN", 0.19, LEN),
				u("TAU_ROT", 0.2, TIME), u("M_INERTIA", 4.0, UnitSystem.MOMENT_OF_INERTIA),
				d("FAC_A_WALL", 1.0), d("FAC_B_WALL", 0.5), d("LAMBDA_WALL", 0.2), u("FC_DAMPING", 500.0, UnitSystem.DAMPING),
				u("V_ANGULAR", 8.0, UnitSystem.ANGULAR_VELOCITY), d("NOISEME", 0.0), d("NOISETH", 0.01), d("NOISECM", 3.0),
				u("HUMAN_SMOKE_HEIGHT", 1.6, LEN), u("TDET_SMOKE_DENS", 0.0, UnitSystem.SOOT_DENSITY), d("FED_DOOR_CRIT", 0.000001),
				u("SMOKE_MIN_SPEED", 0.1, VEL), u("DENS_INIT", 0.0, UnitSystem.AGENT_DENSITY), u("EVAC_DT_MAX", 0.01, TIME),
				u("EVAC_DT_MIN", 0.001, TIME), b("NOT_RANDOM", false), i("COLOR_METHOD", -1), b("OUTPUT_SPEED", false),
				b("OUTPUT_FED", false), b("OUTPUT_CONTACT_FORCE", false), b("OUTPUT_TOTAL_FORCE", false),
				s("AVATAR_COLOR"), rgb("AVATAR_RGB"), s("DEAD_COLOR"), rgb("DEAD_RGB"));
		
		rec("EXIT", s("ID"), s("FYI", ""), xb("XB"), i("IOR", null, IOR_RANGE), xyz("XYZ"), b("COUNT_ONLY", false), rgb("RGB"),
				s("COLOR"), s("MESH_ID"), s("VENT_FFIELD"), s("FLOW_FIELD_ID"), u("TIME_OPEN", null, TIME), u("TIME_CLOSE", null, TIME));
		
		rec("DOOR", s("ID"), s("FYI", ""), xb("XB"), i("IOR", null, IOR_RANGE), xyz("XYZ"), rgb("RGB"), s("COLOR"),
				b("EXIT_SIGN", true), b("KEEP_XY", false), s("TO_NODE"), s("MESH_ID"), s("VENT_FFIELD"), s("FLOW_FIELD_ID"),
				u("TIME_OPEN", null, TIME), u("TIME_CLOSE", null, TIME));
		
		rec("ENTR", s("ID"), s("FYI", ""), xb("XB"), i("IOR", null, IOR_RANGE), s("MESH_ID"), s("PERS_ID"), s("FLOW_FIELD_ID"),
				u("MAX_FLOW", null, UnitSystem.AGENT_INSERT_RATE, NON_NEG), i("MAX_HUMANS", null), u("TIME_START", null, TIME),
				u("TIME_STOP", null, TIME), l("KNOWN_DOOR_NAMES", s("")), l("KNOWN_DOOR_PROBS", d("", null, FRACTION)),
				rgb("AVATAR_RGB"), s("AVATAR_COLOR"));
		
		rec("CORR", s("ID"), s("FYI", ""), xb("XB1"), xb("XB2"), i("MAX_HUMANS_INSIDE", null, IntVR.above(0, true)),
				d("FAC_SPEED", null, POS), u("EFF_LENGTH", null, LEN, NON_NEG), s("TO_NODE"));
		
		rec("EVAC", s("ID"), s("FYI", ""), xb("XB"), s("MESH_ID"), i("NUMBER_INITIAL_PERSONS", 0, IntVR.above(0, true)),
				s("PERS_ID"), u("ANGLE", null, UnitSystem.ANGLE), rgb("AVATAR_RGB"), s("AVATAR_COLOR"), s("FLOW_FIELD_ID"),
				l("KNOWN_DOOR_NAMES", s("")), l("KNOWN_DOOR_PROBS", d("", null, FRACTION)));
		
		rec("EVHO", s("ID"), s("FYI", ""), xb("XB"), s("MESH_ID"), s("PERS_ID"), s("EVAC_ID"));
		
		rec("EVSS", s("ID"), s("FYI", ""), xb("XB"), i("IOR", null, IOR_RANGE), s("MESH_ID"), u("HEIGHT", null, LEN),
				u("HEIGHT0", null, LEN), d("FAC_V0_UP", null, POS), d("FAC_V0_DOWN", null, POS), d("FAC_V0_HORI", null, POS),
				u("ESC_SPEED", null, VEL));
	}
	
}
