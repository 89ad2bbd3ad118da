/*
 * Holds one parsed record of namelist-style input: a type word followed by KEY=value pairs, kept
 * as a type string plus a property map that keeps keys in insertion order. The string constants
 * are the record type and key spellings, and the DEF_ constants are default values, most of them
 * with units. The text constructors run parseRecord, which splits the text into tokens, joins
 * quoted runs, finds keys by the '=' that follows them and hands each value to putValue, which
 * turns it into a Boolean, String or Double. A key given several values ends up holding a Vector.
 * Callers read values back through getValue or the extract methods, which check type and range and
 * can fall back to a default.
 */
package eltabex.legacy_2006_2.io;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.melvotra.util.DoubleValueRange;
import eltabex.legacy_2006_2.melvotra.util.IntValueRange;

public class FDSInputRecord implements Serializable
{
	static final long serialVersionUID = 1L;
	/**
	 * Several keys share one spelling across record types, such as XYZ, LABEL, DTSAM or QUANTITY,
	 * so which constant to use depends on the record type being read.
	 */
	public static final String BNDF = "BNDF";
	public static final String BNDF_QUANTITY = "QUANTITY";
	public static final String BNDF_DTSAM = "DTSAM";
 	public static final String PDIM = "PDIM";
	public static final String XBAR0 = "XBAR0";
	public static final String YBAR0 = "YBAR0";
	public static final String ZBAR0 = "ZBAR0";
    public static final String XBAR = "XBAR";
    public static final String YBAR = "YBAR";
    public static final String ZBAR = "ZBAR";
    public static final String GRID = "GRID";
    public static final String IBAR = "IBAR";
    public static final String JBAR = "JBAR";
    public static final String KBAR = "KBAR";	
    public static final String TRNX = "TRNX";
    public static final String TRNY = "TRNY";
    public static final String TRNZ = "TRNZ";
    public static final String CC = "CC";
    public static final String PC = "PC";

    public static final String MESH_NUMBER = "MESH_NUMBER";
    public static final String IDERIV = "IDERIV";
    public static final String HEAD_CHID = "CHID"; public static final String HEAD_TITLE = "TITLE"; public static final String HEAD = "HEAD";

    public static final String HEAT = "HEAT"; public static final String HEAT_XYZ = "XYZ"; public static final String HEAT_RTI = "RTI";
    public static final String HEAT_ACTIVATION_TEMP = "ACTIVATION_TEMPERATURE"; public static final String HEAT_LABEL = "LABEL";
    
	public static final String SMOD = "SMOD";
	public static final String SMOD_XYZ = "XYZ";
	public static final String SMOD_LENGTH = "LENGTH";
	public static final String SMOD_ALPHA_C = "ALPHA_C";
	public static final String SMOD_BETA_C = "BETA_C";
	public static final String SMOD_ALPHA_E = "ALPHA_E";
	public static final String SMOD_BETA_E = "BETA_E";
	public static final String SMOD_ACTIVATION_OBS = "ACTIVATION_OBSCURATION";
	public static final String SMOD_LABEL = "LABEL";
    
	/**
	 * ISOF_VALUE ends in an open parenthesis; the parser does not split on parentheses, so an
	 * indexed key such as VALUE(1) arrives as one whole key string.
	 */
	public static final String ISOF = "ISOF"; public static final String ISOF_QUANTITY = "QUANTITY"; public static final String ISOF_VALUE = "VALUE("; public static final String ISOF_DTSAM = "DTSAM";
	
	public static final String ALL = "ALL"; public static final String DATABASE_RECORD = "DATABASE_RECORD"; public static final String MISC = "MISC";
	
	public static final String DNS = "DNS";	
	public static final String DB_FILE = "DATABASE";	
	public static final String DB_DIR = "DATABASE_DIRECTORY";
	
	public static final String SURF_DEFAULT = "SURF_DEFAULT";
	public static final String REACTION = "REACTION";
	public static final String TEMP_AMBIENT = "TMPA";
	public static final String TEMP_OUTSIDE = "TMPO";
	public static final String INIT_VEL_X = "U0";
	public static final String INIT_VEL_Y = "V0";
	public static final String INIT_VEL_Z = "W0";
	public static final String NUM_FRAMES = "NFRAMES";
	public static final String AUTOMATIC_Z = "AUTOMATIC_Z";
	 
    public static final String SUPPRESSION = "SUPPRESSION";
    public static final String CHARACTERISTIC_VELOCITY = "CHARACTERISTIC_VELOCITY";
    public static final String GAUGE_TEMPERATURE = "GAUGE_TEMPERATURE";
    public static final String BACKGROUND_SPECIES = "BACKGROUND_SPECIES";
    public static final String BAROCLINIC = "BAROCLINIC";
    public static final String CSMAG = "CSMAG";
    public static final String DENSITY = "DENSITY";
    public static final String DT0DZ = "DT0DZ";
    public static final String DTCORE = "DTCORE";
    public static final String DTSPAR = "DTSPAR";
    public static final String GVEC = "GVEC";
    public static final String ISOTHERMAL = "ISOTHERMAL";
    public static final String INCOMPRESSIBLE = "INCOMPRESSIBLE";
    public static final String PR = "PR";
    public static final String PINF = "PINF";
    public static final String POROUS_FLOOR = "POROUS_FLOOR";
    public static final String RADIATION = "RADIATION";
    public static final String RESTART = "RESTART";
    public static final String SC = "SC";
    public static final String SMOKE3D = "SMOKE3D";
    public static final String TEXTURE_ORIGIN = "TEXTURE_ORIGIN";
    public static final String LEAK_AREA = "LEAK_AREA";
    public static final String DTSAM_PART = "DTSAM_PART";

    public static final String DTPAR = "DTPAR";
    public static final String NPPS = "NPPS";
    public static final String MAXIMUM_DROPLETS = "MAXIMUM_DROPLETS";

    public static final String RENDER_FILE = "RENDER_FILE";
    
    /**
     * DEF_SIMTYPE further down is 0, which is SIMTYPE_LES.
     */
    public static final int SIMTYPE_LES = 0;
    public static final int SIMTYPE_DNS = 1;
    public static final int BAROCLINIC_NEGLECT = 0;
    public static final int BAROCLINIC_RESTORE = 1;
    /**
     * Unit-bearing defaults are built once, when the class loads, from the units
     * FdsSISystem.getInstance() returns; an exception there fails class initialization.
     */
    public static final UnitDouble DEF_CHARACTERISTIC_VELOCITY = new UnitDouble(1, FdsSISystem.getInstance().getVelocityUnit());
    public static final UnitDouble DEF_GAUGE_TEMPERATURE = new UnitDouble(20, FdsSISystem.getInstance().getTempUnit());
    public static final UnitDouble DEF_AMBIENT_TEMP = new UnitDouble(20, FdsSISystem.getInstance().getTempUnit());
    public static final UnitDouble DEF_OUTSIDE_TEMP = new UnitDouble(20, FdsSISystem.getInstance().getTempUnit());
    public static final UnitDouble DEF_AMBIENT_PRESSURE = new UnitDouble(101325, FdsSISystem.getInstance().getAmbientPressureUnit());
    public static final UnitPoint3D DEF_INIT_VEL = new UnitPoint3D(0,0,0, FdsSISystem.getInstance().getVelocityUnit());
	
    /**
     * Pairs each simulation type with a baroclinic code: 0 for LES matches BAROCLINIC_NEGLECT and
     * 1 for DNS matches BAROCLINIC_RESTORE.
     */
    public static final int DEF_BAROCLINIC_LES = 0;
    public static final int DEF_BAROCLINIC_DNS = 1;
    public static final double DEF_CSMAG = 0.2;
    public static final UnitDouble DEF_DT0DZ = new UnitDouble(-0.0097, FdsSISystem.getInstance().getAtmGradUnit());
    public static final UnitDouble DEF_DTPAR = new UnitDouble(.05, FdsSISystem.getInstance().getTimeUnit());
    public static final UnitDouble DEF_DTSPAR = new UnitDouble(.05, FdsSISystem.getInstance().getTimeUnit());
    public static final UnitPoint3D DEF_GVEC = new UnitPoint3D(0,0,-9.81, FdsSISystem.getInstance().getAccelUnit());
    public static final boolean DEF_ISOTHERMAL = false;
    public static final boolean DEF_RADSOLVEROFF = false;
    public static final boolean DEF_INCOMPRESSIBLE = false;
    public static final double DEF_PR = .5;
    public static final boolean DEF_POROUS_FLOOR = true;
    public static final boolean DEF_RADIATION = true;
    public static final boolean DEF_RESTART = false;
    public static final double DEF_SC = .5;
    public static final boolean DEF_SMOKE3D = true;
    public static final UnitDouble DEF_NPPS = new UnitDouble(100000, FdsSISystem.getInstance().getTimeUnit());
    public static final int DEF_MAXIMUM_DROPLETS = 500000;    
    public static final int DEF_NUM_FRAMES = 1000;

    public static final boolean DEF_SUPPRESSION = true;
    public static final boolean DEF_AUTOMATIC_Z = true;
    public static final int DEF_SIMTYPE = 0;
	
	/**
	 * Several names differ from their key text: COORDS is "XB", SURF1, SURF3 and SURF6 are
	 * SURF_ID, SURF_IDS and SURF_ID6, GRID_WALL is "CB" and INIVS_COLOR is "INVISIBLE".
	 */
	public static final String OBST = "OBST";public static final String HOLE = "HOLE";
 	public static final String COORDS = "XB";
	public static final String SURF1 = "SURF_ID";
	public static final String SURF3 = "SURF_IDS";	
	public static final String SURF6 = "SURF_ID6";
	public static final String GRID_WALL = "CB";
	public static final String PBX = "PBX";public static final String PBY = "PBY";public static final String PBZ = "PBZ";
	public static final String RGB = "RGB";
	public static final String COLOR = "COLOR";
	public static final String T_CREATE = "T_CREATE";
	public static final String T_REMOVE = "T_REMOVE";
	public static final String HEAT_CREATE = "HEAT_CREATE";
	public static final String HEAT_REMOVE = "HEAT_REMOVE";
    public static final String PERMIT_HOLE = "PERMIT_HOLE";
    public static final String SAWTOOTH = "SAWTOOTH";
    public static final String THICKEN = "THICKEN";
    public static final String INIVS_COLOR = "INVISIBLE";		
	public static final String PART = "PART";
	public static final String PART_ID = "ID";
	public static final String PART_DENSITY = "DENSITY";
	public static final String PART_VAPTEMP = "VAPORIZATION_TEMPERATURE";
	public static final String PART_MELTTEMP = "MELTING_TEMPERATURE";
	public static final String PART_SPECIFICHEAT = "SPECIFIC_HEAT";
	public static final String PART_HEATVAP = "HEAT_OF_VAPORIZATION";
	public static final String PART_DIAMETER = "DIAMETER";
	public static final String PART_GAMMAD = "GAMMA_D";
	public static final String PART_MASSLESS = "MASSLESS";
	public static final String PART_STATIC = "STATIC";
	public static final String PART_FUEL = "FUEL";
	public static final String PART_HEATCOMBUST = "HEAT_OF_COMBUSTION";	
	public static final String PART_WATER = "WATER"; 
	public static final String PART_SAMPLE = "SAMPLING_FACTOR";
	public static final String PART_QUANTITY = "QUANTITY";
	public static final String PART_INITDROP = "NUMBER_INITIAL_DROPLETS";
	public static final String PART_MASSVOL = "MASS_PER_VOLUME";
	public static final String PART_DROPSEC = "DROPLETS_PER_SECOND";
	public static final String PART_AGE = "AGE";
	public static final String PART_INITTEMP = "INITIAL_TEMPERATURE";
    public static final String PIPE = "PIPE";
    public static final String PIPE_DELAY = "DELAY";
    public static final String PIPE_PRESSURE = "PRESSURE";
	public static final String PL3D = "PL3D";
	public static final String PL3D_QUANTITIES = "QUANTITIES";
	public static final String PL3D_DTSAM = "DTSAM";
	public static final String PL3D_WRITE_XYZ = "WRITE_XYZ";
	public static final String RAMP = "RAMP";public static final String RAMP_ID = "ID";public static final String RAMP_T = "T";public static final String RAMP_F = "F";
	public static final String REAC = "REAC";public static final String REAC_ID = "ID";
	public static final String SLCF = "SLCF";
	public static final String SLCF_QUANTITY = "QUANTITY";
	public static final String SLCF_VECTOR = "VECTOR";
	public static final String SLCF_CB = "CB";
	public static final String SLCF_DTSAM = "DTSAM";
	public static final String SLCF_K_HIGH = "K_HIGH";
	public static final String SLCF_K_LOW = "K_LOW";
	public static final String SLCF_MESH_NUMBER = "MESH_NUMBER";
	public static final String SLCF_WRITE_XYZ = "WRITE_XYZ";
	public static final String SLCF_XB = "XB";	
  	public static final String SPRK = "SPRK";
	public static final String SPRK_LABEL = "LABEL";
	public static final String SPRK_MAKE = "MAKE";
	public static final String SPRK_ORIENTATION = "ORIENTATION";
	public static final String SPRK_PART_ID = "PART_ID";
	public static final String SPRK_ROTATION = "ROTATION";
	public static final String SPRK_T_ACTIVATE = "T_ACTIVATE";
	public static final String SPRK_T_DEACTIVATE = "T_DEACTIVATE";
	public static final String SPRK_XYZ = "XYZ";	
	public static final String SURF = "SURF";
	public static final String THCP = "THCP";public static final String THCP_COORDS = "XYZ";public static final String THCP_QUANTITY = "QUANTITY";public static final String THCP_LABEL = "LABEL";
	public static final String THCP_DEPTH = "DEPTH";public static final String THCP_DIAMETER = "DIAMETER";public static final String THCP_DTSAM = "DTSAM";
	public static final String THCP_EMISSIVITY = "EMISSIVITY";public static final String THCP_K_HIGH = "K_HIGH";public static final String THCP_K_LOW = "K_LOW";public static final String THCP_XB = "XB";
	public static final String THCP_IOR = "IOR";
	public static final String TIME = "TIME";
	public static final String TWFIN = "TWFIN";
	public static final String DT = "DT";
	public static final String SYNCHRONIZE = "SYNCHRONIZE";
	public static final UnitDouble DEF_TWFIN = new UnitDouble(1,FdsSISystem.getInstance().getTimeUnit());
	public static final String VENT = "VENT";
	public static final String VENT_T_CLOSE = "T_CLOSE";
	public static final String VENT_T_OPEN = "T_OPEN";
	public static final String VENT_T_ACTIVATE = "T_ACTIVATE";
	public static final String VENT_T_DEACTIVATE = "T_DEACTIVATE";
	public static final String VENT_HEAT_ACTIVATE = "HEAT_ACTIVATE";
	public static final String VENT_HEAT_DEACTIVATE = "HEAT_DEACTIVATE";
	public static final String VENT_IOR = "IOR";
	public static final String RADI = "RADI";
	public static final String ANGLE_INCREMENT = "ANGLE_INCREMENT";
	public static final String CH4_BANDS = "CH4_BANDS";
	public static final String KAPPA0 = "KAPPA0";
	public static final String NMIEANG = "NMIEANG";	
	public static final String NUMBER_RADIATION_ANGLES = "NUMBER_RADIATION_ANGLES";	
	public static final String PATH = "PATH";	
	public static final String RADTMP = "RADTMP";
	public static final String TIME_STEP_INCREMENT = "TIME_STEP_INCREMENT";
	public static final String WIDE_BAND_MODEL = "WIDE_BAND_MODEL";

    /**
     * First token of the parsed text, or whatever setType assigned; stays null when the text lacks
     * the KEY=value layout.
     */
    private String d_type;
    /**
     * Free text from the caller; parsing never reads or changes it.
     */
    private String d_comment;
    /**
     * Maps each key to a Boolean, Double or String, to null for a key not yet given a value, or to
     * a Vector once a key has received several values.
     */
    private PropHash d_properties;
    /**
     * Set only by the constructors that take debug info, before parsing starts.
     */
    private FDSInputRecordDebugInfo d_debugInfo = null;

    /**
     * Starts at 0; only its setter and getter use it here, and clone does not copy it.
     */
    private int d_numDecimals;

    /**
     * Keeps keys in insertion order; a repeated key collects its values in a Vector.
     */
    class PropHash extends LinkedHashMap implements Serializable
    {
    	static final long serialVersionUID = 1L;

		/**
		 * Registers a key before its value is known. put treats a null it finds as absent, so the
		 * next value replaces this null rather than joining it; if the key already holds a value,
		 * the null is added to it as one more entry.
		 */
		public void put(String key)
        {
            put(key, null);
        }

        /**
         * Example: put("XB", 1.0) stores 1.0, put("XB", 2.0) replaces that with Vector [1.0, 2.0],
         * and put("XB", 3.0) appends to give [1.0, 2.0, 3.0].
         */
        public void put(String key, Object value)
        {
            Object existingValue = get(key);
            if(existingValue == null)
            {
                super.put(key, value);
                return;
            }
            // Any Collection already stored is changed in place, so every holder of that object,
            // including a cloned record, sees the new element.
            if(existingValue instanceof Collection)
            {
                ((Collection)existingValue).add(value);
                return;
            } else
            {
                Vector vec = new Vector();
                vec.add(existingValue);
                vec.add(value);
                super.put(key, vec);
                return;
            }
        }

        PropHash()
        {
        }
    }

    private PyroMod d_pyroMod;

    /**
     * The other constructors chain here, so d_properties is never null.
     */
    public FDSInputRecord()
    {
        d_properties = new PropHash();
    }

    /**
     * Comment and debug info are left null.
     */
    public FDSInputRecord(String record) throws FDSRecordFormatException
    {
        this(record, ((String) (null)));
    }

    public FDSInputRecord(String record, FDSInputRecordDebugInfo debugInfo) throws FDSRecordFormatException
    {
        this(record, ((String) (null)), debugInfo);
    }

    public FDSInputRecord(String record, String comment) throws FDSRecordFormatException
    {
        this();
        d_comment = comment;
        parseRecord(record);
    }

    /**
     * Debug info is stored before parsing, so it is already on the record that parseRecord passes
     * to any FDSRecordFormatException it throws.
     */
    public FDSInputRecord(String record, String comment, FDSInputRecordDebugInfo debugInfo) throws FDSRecordFormatException
    {
        this();
        d_comment = comment;
        d_debugInfo = debugInfo;
        parseRecord(record);
    }

    public void setNumDecimals(int num)
    {
        d_numDecimals = num;
    }

    public int getNumDecimals()
    {
        return d_numDecimals;
    }

    /**
     * Example: OBST XB=1,2 SURF_ID='a b' gives the tokens OBST, XB, =, 1, 2, SURF_ID, =, 'a b'.
     * OBST becomes the type, XB ends up as Vector [1.0, 2.0] and SURF_ID as "a b".
     */
    private void parseRecord(String record) throws FDSRecordFormatException
    {
        // returnDelims is true so that '=' and the quote reach the loop as tokens, and delimiters
        // inside quotes can be put back word for word.
        StringTokenizer strTok = new StringTokenizer(record, " ,=\n\r\t'", true);
        Vector tokens = new Vector();
        do
        {
            if(!strTok.hasMoreTokens())
                break;
            String curr = strTok.nextToken();
            if(curr.equals("'"))
            {
                // quoted text is kept as one token, including its quotes
                StringBuffer concatString = new StringBuffer();
                // Inside quotes every token, delimiters included, is appended unchanged, so 'a, b'
                // keeps its comma and space.
                do
                {
                    String innerCurr = "";
                    try
                    {
                        innerCurr = strTok.nextToken();
                    }
                    catch(NoSuchElementException e)
                    {
                        // The type is set from the first token, when there is one, before this
                        // record is handed to the exception.
                        if(tokens.size() > 0)
                            d_type = (String)tokens.get(0);
                        throw new FDSRecordFormatException(this, "Unterminated string constant");
                    }
                    if(innerCurr.equals("'"))
                        break;
                    concatString.append(innerCurr);
                } while(true);
                // The quotes are put back so that putValue can tell quoted text from bare words
                // and numbers; '' yields the empty string there.
                tokens.add((new StringBuilder(String.valueOf('\'')))
                        .append(concatString.toString())
                        .append('\'')
                        .toString());
            } else
            if(!isDelimTok(curr))
                tokens.add(curr);
        } while(true);
        // Needs a type, a key and '=' at indexes 0 to 2, plus at least one more token. Otherwise
        // the method returns with no exception, leaving the type null and no properties; "OBST
        // XB=" has only three tokens and is dropped this way.
        if(tokens.size() > 3 && tokens.get(2).toString().equals("="))
        {
            d_type = (String)tokens.get(0);
            String curr = null;
            String next = null;
            String currKey = null;
            // Each token is classed by its right neighbour: one followed by '=' is a key, and any
            // other token that is not '=' is a value for the latest key. Stopping one short keeps
            // i + 1 in range, so the last token is handled after the loop.
            for(int i = 1; i < tokens.size() - 1; i++)
            {
                curr = (String)tokens.get(i);
                next = (String)tokens.get(i + 1);
                if(curr.equals("="))
                    continue;
                if(next.equals("="))
                {
                    currKey = curr;
                    // The key is entered as soon as it is seen, which fixes its place in the
                    // insertion order.
                    d_properties.put(currKey);
                } else
                {
                    putValue(currKey, curr);
                }
            }

            // The last token is always taken as a value; for text ending in "KEY=" that token is
            // the '=' itself and is stored as the String "=".
            putValue(currKey, next);
            return;
        }
    }

    /**
     * Checks in order: .TRUE. or .FALSE. in any case becomes a Boolean, quoted text its inner
     * String, text Double.parseDouble accepts a Double, and anything else stays the raw String.
     * Example: ".true." gives Boolean.TRUE, "'x'" gives x and "1.5e3" gives 1500.0, while "1.5D3"
     * is not accepted by parseDouble and stays a String.
     */
    private void putValue(String key, String value)
    {
        if(value.compareToIgnoreCase(".TRUE.") == 0)
            d_properties.put(key, Boolean.TRUE);
        else
        if(value.compareToIgnoreCase(".FALSE.") == 0)
            d_properties.put(key, Boolean.FALSE);
        else
        if(value.length() > 1 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
        {
            d_properties.put(key, value.substring(1, value.length() - 1));
        } else
        {
            // Whole numbers are stored as Double too, so "3" becomes 3.0, which extractInt later
            // narrows back.
            try
            {
                Double d = new Double(Double.parseDouble(value));
                d_properties.put(key, d);
            }
            catch(NumberFormatException e)
            {
                d_properties.put(key, value);
            }
        }
    }

    /**
     * The quote and '=' are not on this list, so they stay in the token stream for the quote
     * handling and the key/value pass.
     */
    private boolean isDelimTok(String tok)
    {
        if(tok.equals(" ") || tok.equals(",") || tok.equals("\n") || tok.equals("\r") || tok.equals("\t"))
            return true;
        else
            return false;
    }

    public void setType(String type)
    {
        d_type = type;
    }

    public String getType()
    {
        return d_type;
    }

    /**
     * Keys come in the order they were first seen, matching the order of getValues, which clone
     * relies on to pair them up.
     */
    public String[] getKeys()
    {
        return (String[])d_properties.keySet().toArray(new String[d_properties.size()]);
    }

    /**
     * The array holds the stored objects themselves, so a Vector taken from it is the same one the
     * record keeps.
     */
    public Object[] getValues()
    {
        return d_properties.values().toArray();
    }

    /**
     * Returns null both for an absent key and for a key registered without a value.
     */
    public Object getValue(String key)
    {
        return d_properties.get(key);
    }

    /**
     * Goes through PropHash.put, so on a key that already has a value it collects old and new into
     * a Vector rather than replacing; removing the key first gives a plain replacement.
     */
    public void setValue(String key, Object value)
    {
        d_properties.put(key, value);
    }

    /**
     * Returns false when the key is absent and also when it held null; in the second case the key
     * is still removed.
     */
    public boolean removeValue(String key)
    {
        if(d_properties.remove(key) != null)
            return true;
        else
            return false;
    }

    @Override
    public Object clone()
    {
        // Copies type, comment and every key/value pair into a new record; a Vector value ends up
        // shared by both records, and neither the decimal count nor the debug info is carried
        // over. The keys are distinct, so setValue never collects here.
        FDSInputRecord newFile = new FDSInputRecord();
        newFile.setComment(getComment());
        newFile.setType(getType());
        String keys[] = getKeys();
        Object values[] = getValues();
        int m;
        for(m = 0; m < keys.length; m++)
            newFile.setValue(keys[m], values[m]);

        return newFile;
    }

    public String getComment()
    {
        return d_comment;
    }

    public void setComment(String comment)
    {
        d_comment = comment;
    }

    public FDSInputRecordDebugInfo getDebugInfo()
    {
        return d_debugInfo;
    }

    /**
     * A key registered with a null value still counts as non-empty; a parse that rejected the text
     * leaves the record empty.
     */
    public boolean empty()
    {
        if(d_properties.size() == 0)
            return true;
        else
            return false;
    }

	/**
	 * An absent key yields defaultValue, since useDefIfNoValue is true.
	 */
	public double extractDouble(String valueKey, double defaultValue, DoubleValueRange range) 
		throws ClassCastException, FDSRecordFormatException
	{
		return extractDouble(valueKey, defaultValue, range, true);
	}

	/**
	 * The stored value must be a Double; a String, a Boolean or a Vector from a repeated key
	 * throws ClassCastException. Only stored values are checked against range, never defaultValue,
	 * and a null range skips the check; on failure the message is the key, "must be" and the
	 * range's own description.
	 */
	public double extractDouble(String valueKey, double defaultValue, DoubleValueRange range, 
									boolean useDefIfNoValue) 
		throws ClassCastException, FDSRecordFormatException
	{
		Double D = (Double)getValue(valueKey);
		double d = defaultValue;
		if (D != null)
		{
			if (range != null)
			{
				if (!range.checkValue(D))
					throw new FDSRecordFormatException(this, valueKey + " must be "
						+ range.describeRange() + ".");
			}
			d = D.doubleValue();
		}
		else
		{
			// In this mode a missing key is an error, and defaultValue is never returned.
			if (!useDefIfNoValue)
				throw new FDSRecordFormatException(this, valueKey + " must be specified.");
		}
		
		return d;
	}
	
	public UnitDouble extractDouble(String valueKey, Unit unit, UnitDouble defaultValue, 
									UnitDoubleValueRange range) 
		throws ClassCastException, FDSRecordFormatException
	{
		return extractDouble(valueKey, unit, defaultValue, range, true);
	}

	/**
	 * The stored number is taken to be in the given unit and wrapped as a UnitDouble before the
	 * range check. defaultValue is returned exactly as given, in whatever unit it already carries.
	 */
	public UnitDouble extractDouble(String valueKey, Unit unit, UnitDouble defaultValue, 
									UnitDoubleValueRange range, boolean useDefIfNoValue) 
		throws ClassCastException, FDSRecordFormatException
	{
		Double D = (Double)getValue(valueKey);
		UnitDouble val = defaultValue;
		if (D != null)
		{
			val = new UnitDouble(D.doubleValue(), unit);
			if (range != null)
			{
				if (!range.checkValue(val))
					throw new FDSRecordFormatException(this, valueKey + " must be "
						+ range.describeRange() + ".");
			}
		}
		else
		{
			if (!useDefIfNoValue)
				throw new FDSRecordFormatException(this, valueKey + " must be specified.");
		}
		
		return val;
	}
	
	public int extractInt(String valueKey, int defaultValue, IntValueRange range) 
		throws ClassCastException, FDSRecordFormatException
	{
		return extractInt(valueKey, defaultValue, range, true);
	}

	/**
	 * intValue truncates toward zero before the range check: 2.9 gives 2 and -2.9 gives -2, and
	 * values outside the int range clamp to Integer.MIN_VALUE or MAX_VALUE.
	 */
	public int extractInt(String valueKey, int defaultValue, IntValueRange range, 
						  boolean useDefIfNoValue) 
		throws ClassCastException, FDSRecordFormatException
	{
		Double D = (Double)getValue(valueKey);
		int i = defaultValue;
		if (D != null)
		{
			i = D.intValue();
			if (range != null)
			{
				if (!range.checkValue(new Integer(i)))
					throw new FDSRecordFormatException(this, valueKey + " must be "
						+ range.describeRange() + ".");
			}
		}
		else
		{
			if (!useDefIfNoValue)
				throw new FDSRecordFormatException(this, valueKey + " must be specified.");
		}
	
		return i;
	}
	
	/**
	 * Has no range check and no required mode; a stored value that is not a Boolean, such as the
	 * Double 1.0, throws ClassCastException.
	 */
	public boolean extractBoolean(String valueKey, boolean defaultValue) throws ClassCastException
	{
		Boolean B = (Boolean)getValue(valueKey);
		boolean b = defaultValue;
		if (B != null)
			b = B.booleanValue();	
		return b;
	}

}
