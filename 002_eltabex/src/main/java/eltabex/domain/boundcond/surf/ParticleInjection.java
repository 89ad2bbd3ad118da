/*
 * Holds a boundary surface's particle injection: a template particle, a particle count per cell
 * and a mass flux. The template is the one dependency it reports. When that particle is replaced,
 * removeInvalidReplacements narrows the candidates to Particle instances, and taskReplaceDep
 * returns a task that repoints the template. The count and the flux are final and cannot be
 * changed after construction.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.Task;

/**
 * Param class for information about particles injected from some boundary
 * surface.  Holds a particle template, and mass flux.
 *
 */
public class ParticleInjection implements IDirectDependent, Serializable {
    static final long serialVersionUID = 1; 
    
    /**
     * Particle (temperary) that is the template for all injected particles.
     */
    private Particle d_particle;
    
    /**
     * Particles Per Cell
     */
    public final int d_numPartsPerCell;
    
    /**
     * Mass Flux of Particles leaving the Surface
     */
    public final UnitDouble d_massFlux;    
    
    public ParticleInjection() {
        // The default has no template particle, one particle per cell and a zero flux in the SI
        // mass-flux unit.
        this(null, 1, new UnitDouble(0., SIUS.unit(UnitSystem.MASS_FLUX)));
    }
    
    public ParticleInjection(Particle particle, int numPartsPerCell, UnitDouble massFlux) {
        d_particle = particle;
        d_numPartsPerCell = numPartsPerCell;
        d_massFlux = massFlux;
    }
    
    /* Overridden Object Methods */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ParticleInjection)) return false;
        ParticleInjection pi = (ParticleInjection) obj;
        // If the template or the flux is null on both sides, that field counts as equal; if it is
        // null on one side only, the objects are unequal.
        if (d_numPartsPerCell != pi.d_numPartsPerCell ||
                (d_particle == null ? pi.d_particle != null : !d_particle.equals(pi.d_particle)) ||
                (d_massFlux == null ? pi.d_massFlux != null : !d_massFlux.equals(pi.d_massFlux))) {
            return false;
        }
        return true;
    }

    /* Accessors */
    public Particle getParticle() {
        return d_particle;
    }
    
    /* 'Dependent Object' support */    
    public boolean takeDepSnapshot(DepSnapshot deps) {
        // Only the template particle is registered; the count and the flux are plain values.
        return deps.add(this, d_particle);
    }
    
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Any candidate that is not a Particle is dropped, so only a particle can take the
        // template's place.
        Util.removeAllNotOfType(objs, Particle.class, false);
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // The check is by reference, so a task is built only when old is the very object held
        // here; null means there is nothing here to replace.
        if (old != d_particle) return null;
        return new AReplaceRefTask<Particle>(old, replacement) {
            // The anonymous task supplies only the field write; AReplaceRefTask decides when set
            // is called.
            protected void set(Particle obj) {
                d_particle = obj;
            }
        };
    }

}
