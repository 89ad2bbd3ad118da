/*
 * Models a named, mutable reaction holding an active flag, a free-text note and three immutable
 * parameter groups: fuel, suppression and byproducts. Each setter stores its value and then calls
 * changedEvt. imprint replaces all three groups at once with a single event.
 */
package eltabex.domain.reaction;

import java.io.Serializable;

import eltabex.domain.NamedPyroObject;

import melvotra.util.theUtil;

/** A chemical reaction. */
public class Reaction extends NamedPyroObject implements Serializable
{
    static final long serialVersionUID = 1L;
    /**
     * May be null; getFYI reports it as an empty string then.
     */
    private String d_fyi;
    private boolean d_active;
    /**
     * Every new reaction starts with default fuel, suppression and byproducts objects.
     */
    private Fuel d_fuel = new Fuel();
    private FireSuppression d_suppression = new FireSuppression();
    private Byproducts d_byproducts = new Byproducts();
 
    public Reaction(String name) {
        super(name);
    }
    
    public String getFYI() {
        return (d_fyi == null ? "" : d_fyi);
    }
    
    public void setFYI(String fyi) {
        d_fyi = fyi;
        changedEvt();
    }
    
    /**
     * Compares inherited state through super.equals plus the three parameter groups; the active
     * flag and the note are not part of equality.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Reaction)) {
            return false;
        }
        Reaction r = (Reaction)obj;
        if (super.equals(obj) &&
            d_fuel.equals(r.d_fuel) &&
            theUtil.equal(d_suppression, r.d_suppression) &&
            d_byproducts.equals(r.d_byproducts)) 
        {
            return true;
        }
        return false;
    }
    
    /**
     * Takes only fuel, byproducts and suppression from reac; the name, active flag and note stay
     * unchanged.
     */
    public void imprint(Reaction reac) {
        d_fuel = reac.d_fuel;   // no new since all immutable
        d_byproducts = reac.d_byproducts;
        d_suppression = reac.d_suppression;
        changedEvt();
    }
    
    public boolean isActive() {
        return d_active;
    }
    
    public void setActive(boolean active) {
        d_active = active;
        changedEvt();
    }
        
    public Fuel getFuel() {
        return d_fuel;
    }
    
    public void setFuel(Fuel fuel) {    
        d_fuel = fuel;
        changedEvt();
    }
    
    public Byproducts getByproducts() {
        return d_byproducts;
    }
    
    public void setByproducts(Byproducts byproducts) {
        d_byproducts = byproducts;
        changedEvt();
    }

    public FireSuppression getSuppression() {
        return d_suppression;
    }
    
    public void setSuppression(FireSuppression suppression) {
        d_suppression = suppression;
        changedEvt();
    }
    
    /**
     * Returns true for every reaction.
     */
    public boolean invokesMixFrac() {
        return true;
    }
}
