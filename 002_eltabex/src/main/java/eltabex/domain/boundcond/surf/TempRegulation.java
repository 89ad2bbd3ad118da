package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.domain.TimeFunction;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * Encapsulates data regarding how boundary conditions are specified for Pyrolysis surfaces.
 */
public class TempRegulation implements Serializable {
    static final long serialVersionUID = 1;
    
    /**
     * Non-null value if Net Heat Flux isused.  Used to compute convective, radiative heat
     * transfer at the boundary.
     */
    public final UnitDouble d_netHeatFlux;
    
    /**
     * The Temperature force at Fixed Heat Flux boundary.
     */
    public final UnitDouble d_temperature;
    
    /**
     * The Heat Flux to apply to the surface Fixed Heat Flux, computes Surface Temperature.
     */
    public final UnitDouble d_heatFlux;

    /**
     * The temperature ramp-up to use if the Fixed Heat Flux method is used.
     */
    public final TimeFunction d_rampup;
    
    /**
     * The emissivity of the Surface when Fixed Heat Flux is used.
     */
    public final double d_emissivity;

    private TempRegulation(UnitDouble netHeatFlux, UnitDouble temperature, UnitDouble heatFlux, TimeFunction rampup,
            double emissivity) {
        d_netHeatFlux = netHeatFlux;
        d_temperature = temperature;
        d_heatFlux = heatFlux;
        d_rampup = rampup;
        d_emissivity = emissivity;
    }
    
    public static TempRegulation newNetHeatFluxTR(UnitDouble netHeatFlux) {
        return new TempRegulation(netHeatFlux, null, null, null, 0.0);
    }
    
    public static TempRegulation newFixedHeatFluxTR(UnitDouble temperature, UnitDouble heatFlux, TimeFunction rampup,
            double emissivity) {
        return new TempRegulation(null, temperature, heatFlux, rampup, emissivity);
    }
    
    public static TempRegulation newDefault() {
        return new TempRegulation(null, null, SIUS.newud(0.0, UnitSystem.HEAT_FLUX),
                TimeFunction.newDefault(), 0.9);
    }
    
    /**
     * True if Net Heat Flux is the applied to calculate heat transfer at the boundary Surface.
     * @return true if a net heat flux is set, false otherwise.
     */
    public boolean isNetHeatFluxTR() {
        return (d_netHeatFlux != null);
    }
    
    /* Overridden Object Methods */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TempRegulation)) return false;
        TempRegulation reg = (TempRegulation)obj;
        if (d_netHeatFlux != null) {
            return d_netHeatFlux.equals(reg.d_netHeatFlux);
        } else if (!theUtil.equal(d_temperature, reg.d_temperature) ||
                   !d_heatFlux.equals(reg.d_heatFlux) ||
                   !d_rampup.equals(reg.d_rampup) ||
                   d_emissivity != reg.d_emissivity) {
            return false;
        }
        return true;
    }
    
}
