package eltabex.domain.devices.sprayers;

import eltabex.Intl;
import eltabex.domain.managers.ADepPyroUniqueMap;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;

import melvotra.units.UnitDouble;

/**
 * Holds spray models with unique entries and tracks the dependencies between them.
 */
public class SprayModelMgr extends ADepPyroUniqueMap<SprayModel> {
    static final long serialVersionUID = 1;
    
    private UnitDouble d_delay;
    
    public SprayModelMgr() {
        super(false);
    }

    @Override
    public Class<SprayModel> getType() {
        return SprayModel.class;
    }
    /** Adds default spray models, adding the default particles first. */
    public void addDefaults(ParticleList particles) {
        // Default particles go in first so the water and fuel particles can be found below.
        particles.addDefaults();
        Particle water = null, fuel = null;
        for (Particle part : particles) {
            if (part.isWater())
                water = part;
            else if (part.isFuel())
                fuel = part;
            // The scan stops as soon as both a water particle and a fuel particle are set.
            if (water != null && fuel != null)
                break;
        }
        
        /* Use the existing particles.  If no suitable particle is found, the model
         * gets a null particle. */
        taskAdd(new SprayModel(Intl.__("Fuel Spray"), fuel)).run();
        // The add tasks are run at once rather than queued as undoable steps.
        taskAdd(new SprayModel(Intl.__("Water Spray"), water)).run();
    }
}
