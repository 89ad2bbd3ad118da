package eltabex.domain.devices.detectors;

import org.jscience.physics.units.SI;

import eltabex.domain.NamedPyroObject;
import eltabex.domain.devices.IDeviceModel;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * The HeatLinkModel contains the attributes common to the settings of a single heat detector link (eg. RTI, activation temperature)
 */
public class HeatLinkModel extends NamedPyroObject implements IDeviceModel {
    static final long serialVersionUID=1L;
    
    /*************************************************************************
     * Constructors
     *************************************************************************/
    public HeatLinkModel(String name) {
        // Defaults are an RTI of 100 in the SI RTI unit, no initial temperature and a 74 °C
        // activation temperature.
        this(name, new UnitDouble(100, SIUS.getInstance().getRtiUnit()) /* default rti */, null, new UnitDouble(74,SI.CELSIUS) /* default activation temperature */);
    }

    public HeatLinkModel(String name, UnitDouble rti, UnitDouble activationTemp) {
        // Leaves the initial temperature unset (null).
        this(name, rti, null, activationTemp);
    }

    public HeatLinkModel(String name, UnitDouble rti, UnitDouble initTemp, UnitDouble activationTemp) {
        super(name);
        d_rti = rti;
        d_activationTemp = activationTemp;
        // initTemp may be null. The comparison and hash below use null-tolerant helpers for it,
        // while rti and activationTemp must be non-null.
        d_initTemp = initTemp;
    }

    /*************************************************************************
     * Other properties
     *************************************************************************/
    /**
     * Free-form FYI text. An unset value reads as an empty string.
     */
    public String getFYI() { return d_fyi==null ? "" : d_fyi; }
    /**
     * Fires a change event even when the text is unchanged.
     */
    public void setFYI(String fyi) { d_fyi=fyi; changedEvt(); }
    // FYI is not part of the equality checks below.
    
    /*************************************************************************
     * PyroObject
     *************************************************************************/
    @Override public boolean equals(Object obj) {
        if (obj==this) return true;
        // Requires both the inherited equality and matching property fields.
        if (super.equals(obj) && propEquals(obj)) return true;
        return false;
    }
    
    /** Returns true if the property fields of this match that of the passed object */
    public boolean propEquals(Object obj) {
        if (!(obj instanceof HeatLinkModel)) return false;
        HeatLinkModel mod=(HeatLinkModel)obj;
        // Initial temperatures count as equal when both are null.
        if (d_rti.equals(mod.d_rti) &&
                d_activationTemp.equals(mod.d_activationTemp) &&
                theUtil.equal(d_initTemp, mod.d_initTemp)) return true;
        return false;
    }
    
    /** Returns the hashcode of the property fields of this */
    public int propHash() { return d_rti.hashCode()+d_activationTemp.hashCode()+theUtil.hashCode(d_initTemp); }


    /*************************************************************************
     * DiscreteHeatSensor
     *************************************************************************/
    public UnitDouble getRti() { return d_rti; }
    public void setRti(UnitDouble rti) {
        d_rti = rti;
        changedEvt();
    }
    
    public UnitDouble getInitialTemp() { return d_initTemp; }
    public void setInitialTemp(UnitDouble initTemp) {
        d_initTemp = initTemp;
        changedEvt();
    }
    
    public UnitDouble getActivationTemp() { return d_activationTemp; }
    public void setActivationTemp(UnitDouble actTemp) {
        d_activationTemp = actTemp;
        changedEvt();
    }
    
    private String d_fyi;
    private UnitDouble d_rti;
    private UnitDouble d_activationTemp;
    private UnitDouble d_initTemp;
}
