package eltabex.domain.boundcond.surf;

import eltabex.domain.ExSpec;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;

public class SpeciesInjection extends TimeBasedValue<Object> {
    static final long serialVersionUID = 1; 

    public final ExSpec species;

    /**
     * constructor.
     * @param species      - extended species specifying the mixture fraction to inject and in which phase to do so
     * @param val          - value of injection (mass-flux (kg/m2/s) or mix-frac)
     */ 
    public SpeciesInjection(ExSpec species, Object val, TimeFunction func) {
        super(val,func);
        this.species = species;
    }
    
    /* overridden Object methods */
    public boolean equals(Object obj) {
        if (!(obj instanceof SpeciesInjection)) return false;
        SpeciesInjection inj = (SpeciesInjection)obj;
        if (!super.equals(obj) ||
                !(species.equals(inj.species))) return false;
        return true;
    }
    
}
