/*
 * Point detector that carries a set of cable properties (mass per length, failure temperature,
 * diameter and jacket thickness) and is drawn as a blue point. The properties travel together as
 * one immutable CableInfo value. setCableInfo swaps the whole value and fires a change event only
 * when the new value differs by content. equals compares that value on top of the base detector
 * fields. CABLE_TEMPERATURE is a shared static measure definition in temperature units for this
 * detector type.
 */
package eltabex.domain.devices.detectors;

import java.awt.Color;
import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.measure.StaticMsr;
import eltabex.geom.PrimProps;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * Detector that watches a cable and trips an alarm when the cable
 * reaches its failure temperature.
 */
public class CableFailDetector extends APointDetector {
    static final long serialVersionUID=1L;
    
    /*************************************************************************
     * Constants
     *************************************************************************/
    /** Static measure for the cable temperature */
    public static final StaticMsr CABLE_TEMPERATURE = new StaticMsr(36690154, Intl.__("Cable Temperature"), UnitSystem.TEMPERATURE, 0, 1, false);

    /*************************************************************************
     * Constructors
     *************************************************************************/
    public CableFailDetector(String name, FreePointLoc loc, CableInfo ci) {
        super(name, 1, loc);
        // The cable info is stored as given. equals dereferences it, so a null cable info makes
        // equals throw NullPointerException.
        d_cableInfo = ci;
    }

    /*************************************************************************
     * IPyroObject
     *************************************************************************/
    @Override public boolean equals(Object obj) {
        // A detector compared with itself returns true at once, without the field comparisons.
        if (obj==this) return true;
        if (!(obj instanceof CableFailDetector)) return false;
        CableFailDetector cm=(CableFailDetector)obj;
        // The base detector fields, including the trip flags, must match before the cable
        // properties are compared by content.
        if (super.equals(obj) && d_cableInfo.equals(cm.d_cableInfo)) return true;
        return false;
    }

    /*************************************************************************
     * Properties
     *************************************************************************/
    /** Get the cable info */
    public CableInfo getCableInfo() { return d_cableInfo; }
    public void setCableInfo(CableInfo ci) {
        // Comparison is by content, so passing a CableInfo equal to the current one leaves the
        // field alone and fires no change event. ci must not be null, because its own equals is
        // called.
        if (ci.equals(d_cableInfo)) return;
        d_cableInfo = ci;
        changedEvt();
    }

    /*************************************************************************
     * Fields
     *************************************************************************/
    /** Cable information */
    private CableInfo d_cableInfo;

    /*************************************************************************
     * Class CableInfo
     *************************************************************************/
    public static class CableInfo implements Serializable {
        static final long serialVersionUID=1L;
        
        /**
         * All four quantities are final, so a CableInfo never changes after construction. Editing
         * a detector's cable means building a new instance and passing it to setCableInfo.
         */
        public final UnitDouble massPerLength;
        public final UnitDouble failureTemp;
        public final UnitDouble diameter;
        public final UnitDouble jacketThickness;

        public CableInfo() {
            // Defaults are 0.5 kg per metre, a 400 °C failure temperature, a 0.02 m diameter and a
            // 0.002 m jacket thickness.
            this(new UnitDouble(0.5,SI.KILOGRAM.divide(SI.METER)), new UnitDouble(400,SI.CELSIUS),new UnitDouble(0.02,SI.METER),new UnitDouble(0.002,SI.METER));
        }
        
        public CableInfo(UnitDouble massPerLength, UnitDouble failureTemp, UnitDouble diameter, UnitDouble jacketThickness) {
            this.massPerLength=massPerLength;
            this.failureTemp=failureTemp;
            this.diameter=diameter;
            this.jacketThickness=jacketThickness;
        }

        @Override
        public boolean equals(Object o) {
            if (o==this) return true;
            if (!(o instanceof CableInfo)) return false;
            CableInfo ci=(CableInfo)o;
            // Every one of the four quantities must match by UnitDouble.equals, so a single
            // differing value makes the two infos unequal.
            if (massPerLength.equals(ci.massPerLength) &&
                failureTemp.equals(ci.failureTemp) &&
                diameter.equals(ci.diameter) &&
                jacketThickness.equals(ci.jacketThickness)) return true;
            return false;
        }
    }

    /*************************************************************************
     * IDomainObjectFwd
     *************************************************************************/
    private static final PrimProps s_primProps = PrimProps.pointPrimProps(Color.BLUE);
    /**
     * All cable fail detectors share one blue point style.
     */
    @Override protected PrimProps getPrimProps() { return s_primProps; }
}
