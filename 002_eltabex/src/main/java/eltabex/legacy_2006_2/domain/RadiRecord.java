package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * Represents a set of FDS radiation input options.
 */

public class RadiRecord extends ADomainObject<PyroMod>
    implements Serializable, IFDSRenderable, IPyroObject
{
    /** Serialize */
    private static final long serialVersionUID = 1L;

    public static final String
        RADI                     = "RADI",
        ANGLE_INCREMENT          = "ANGLE_INCREMENT",
        CH4_BANDS                = "CH4_BANDS",
        KAPPA0                   = "KAPPA0",
        NMIEANG                  = "NMIEANG",
        NUMBER_RADIATION_ANGLES  = "NUMBER_RADIATION_ANGLES",
        PATH                     = "PATH",
        RADTMP                   = "RADTMP",
        TIME_STEP_INCREMENT      = "TIME_STEP_INCREMENT",
        WIDE_BAND_MODEL          = "WIDE_BAND_MODEL";

    /** Standard default values of the radiation fields. */

    public static final Map DEFAULT = new Hashtable ();

    /**
     * These are the values a field holds before any change. toRecord writes a field only when its
     * value differs from its default.
     */
    static
    {
        UnitSystem uSys = FdsSISystem.getInstance ();
        
        DEFAULT.put (ANGLE_INCREMENT, new Integer (5));
        DEFAULT.put (CH4_BANDS, Boolean.FALSE);
        DEFAULT.put (KAPPA0, new UnitDouble (0.0, uSys.getKappa0Unit ()));
        DEFAULT.put (NMIEANG, new Integer (15));
        DEFAULT.put (NUMBER_RADIATION_ANGLES, new Integer (100));
        DEFAULT.put (PATH, new UnitDouble (0.0, uSys.getLengthUnit ()));
        DEFAULT.put (RADTMP, new UnitDouble (900.0, uSys.getTempUnit ()));
        DEFAULT.put (TIME_STEP_INCREMENT, new Integer (3));
        DEFAULT.put (WIDE_BAND_MODEL, Boolean.FALSE);
    }

    /** Default values (do not change reference) */

    private final Map d_defaults;

    /** Current values, initially a copy of the defaults. */

    private final Map d_values;

    public RadiRecord (Map defs)
    {
        super ();

        // d_defaults is the map passed in, not a copy, so imprint with newDefaults clears and
        // refills that same map. d_values starts as its own copy.
        d_defaults = defs;
        d_values = new Hashtable (d_defaults);
    }

    public String getTypeDescription ()
    {
        return "RADI Record";
    }

    /**
     * Render this object into a series of input records.
     *
     * @param recs collector of records created
     */

    public void getInputRecords (Collection<FDSInputRecord> recs)
    {
        // Nothing is added when every field still equals its default.
        FDSInputRecord radiRec = toRecord ();

        if (radiRec.getKeys ().length == 0)
            return;
        
        recs.add (toRecord ());
    }

    /** Copy the values and defaults of the passed record into this record.
     *
     * @param radi radi with the values to use
     * @param newDefaults true if the current values and defaults should be
     *        cleared before copying those of <code>radi</code>.
     *        Otherwise, they are merged into the current ones.
     */

    public void imprint (RadiRecord radi, boolean newDefaults)
    {
        // With newDefaults, keys absent from radi are dropped. Without it, radi's keys overwrite
        // matching ones and other keys stay.
        if (newDefaults)
        {
            d_values.clear ();
            d_defaults.clear ();
        }

        d_values.putAll (radi.d_values);
        d_defaults.putAll (radi.d_defaults);

        // Listeners are notified once, after values and defaults are both updated.
        PyroDomainEvent<?, RadiRecord> evt =
            new PyroDomainEvent<> (this,
                                             RadiRecord.class,
                                             PyroDomainEvent.OBJECT_CHANGED);

        fireDomainEvent (evt);
    }

    /** Compare this with another RadiRecord object.  The objects are considered
     * equal if they have the same values and defaults.
     *
     * @param obj object to compare
     * @return <code>true</code> if the objects are equal, <code>false</code>
     *         otherwise
     */

    public boolean equals (Object obj)
    {
        if (obj == this)
            return true;

        if (!(obj instanceof RadiRecord))
            return false;

        RadiRecord rr = (RadiRecord) obj;

        // Values and defaults must both match, so records with equal values but different defaults
        // are not equal.
        if (!d_values.equals (rr.d_values))
            return false;

        if (!d_defaults.equals (rr.d_defaults))
            return false;

        return true;
    }

    public FDSInputRecord toRecord ()
    {
        FDSInputRecord rec = new FDSInputRecord ();
        rec.setType (RADI);

        // Fields are written in this fixed order. Each one must be present in d_values, or isSet
        // throws NullPointerException.
        addIfSet (ANGLE_INCREMENT, rec);
        addIfSet (CH4_BANDS, rec);
        addIfSet (KAPPA0, rec);
        addIfSet (NMIEANG, rec);
        addIfSet (NUMBER_RADIATION_ANGLES, rec);
        addIfSet (PATH, rec);
        addIfSet (RADTMP, rec);
        addIfSet (TIME_STEP_INCREMENT, rec);
        addIfSet (WIDE_BAND_MODEL, rec);

        return rec;
    }

    /**
     * Get a boolean for an FDS field name.
     *
     * @param key key to get data for
     * @return requested data
     */

    public boolean getBool (String key)
    {
        return ((Boolean) d_values.get (key)).booleanValue ();
    }

    /**
     * Get an int for an FDS field name.
     *
     * @param key key to get data for
     * @return requested data
     */

    public int getInt (String key)
    {
        return ((Integer) d_values.get (key)).intValue ();
    }

    /**
     * Get a UnitDouble for an FDS field name.
     *
     * @param key key to get data for
     * @return requested data
     */

    public UnitDouble getUD (String key)
    {
        return (UnitDouble) d_values.get (key);
    }

    /**
     * Set a value to the FDS field name.
     *
     * @param field field to set data for
     * @param value value to set
     * @return this object
     */

    public RadiRecord set (String field, Object value)
    {
        // The value is not type-checked. The getters cast to Boolean, Integer or UnitDouble, so a
        // value of another type fails there with ClassCastException.
        d_values.put (field, value);

        PyroDomainEvent<?, RadiRecord> evt =
            new PyroDomainEvent<> (this,
                                             RadiRecord.class,
                                             PyroDomainEvent.OBJECT_CHANGED);
        fireDomainEvent (evt);

        return this;
    }
        
    // private methods ..................................................

    /** @return <code>true</code> when the value of <code>key</code> is not
     * the same as that stored in {@link #d_defaults}. */

    private boolean isSet (String key)
    {
        // A field missing from d_defaults counts as set, since a stored value never equals null.
        return !d_values.get (key).equals (d_defaults.get (key));
    }

    // Adds the value of key, in FDS units, only when it differs from its default.

    private FDSInputRecord addIfSet (String key, FDSInputRecord rec)
    {
        if (isSet (key))
        {
            Object obj;
            
            // The three UnitDouble fields are written as plain numbers in FDS SI units, and the
            // Integer and Boolean fields are written as stored. For example, a RADTMP of 900.0 in
            // the FDS temperature unit equals its default and is omitted.
            if (key.equals (KAPPA0))
            {
                Unit uKappa = FdsSISystem.getInstance ().getKappa0Unit ();
                obj = ((UnitDouble) d_values.get (key)).getValue (uKappa);
            }
            else if (key.equals (RADTMP))
            {
                Unit uTemp = FdsSISystem.getInstance ().getTempUnit ();
                obj = ((UnitDouble) d_values.get (key)).getValue (uTemp);
            }
            else if (key.equals (PATH))
            {
                Unit uLen = FdsSISystem.getInstance ().getLengthUnit ();
                obj = ((UnitDouble) d_values.get (key)).getValue (uLen);
            }
            else
                obj = d_values.get (key);

            rec.setValue (key, obj);
        }

        return rec;
    }

    public String getFDSType ()
    {
        return RADI;
    }

}
