/*
 * Lists particles, selecting the first one, or, with the second constructor, putting a nullName
 * entry first and selecting defaultValue.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;

public class ParticleComboBox extends PyroComboBox<Particle> {
    public ParticleComboBox(ParticleList manager) {
        super(manager, Particle.class);
    }
    
    public ParticleComboBox(ParticleList manager, Particle defaultValue, 
                                                  String nullName) {
        super(manager, defaultValue, nullName, Particle.class);
    }
}
