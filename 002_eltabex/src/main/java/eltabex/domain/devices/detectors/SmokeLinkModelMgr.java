/*
 * Registry of SmokeLinkModel objects built on the shared dependency-aware unique map. It adds a
 * helper that fills the registry with five preset models: four Cleary variants and one Heskestad.
 */
package eltabex.domain.devices.detectors;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.managers.ADepPyroUniqueMap;

import melvotra.units.UnitDouble;

/**
 * Smoke link model manager
 */
public class SmokeLinkModelMgr extends ADepPyroUniqueMap<SmokeLinkModel> implements Serializable {
    static final long serialVersionUID=1L;
    
    /*************************************************************************
     * Type
     *************************************************************************/
    /**
     * Creates an instance
     */
    public SmokeLinkModelMgr() {
        super(false);
    }

    /**
     * The type token that tells the generic manager which class it holds.
     */
    @Override public Class<SmokeLinkModel> getType() { return SmokeLinkModel.class; }
    
    /*************************************************************************
     * App interaction
     *************************************************************************/
    /**
     * Adds the default Cleary and Heskestad smoke link models,
     * all using the default activation obscuration.
     */
    public void addDefaults() {
        // A temporary model is built only to read the default activation obscuration, so the
        // presets always match the single-argument constructor's default.
        SmokeLinkModel def = new SmokeLinkModel("default");
        UnitDouble defObsc = def.getActivationObscuration();
        // Each preset is added by building its add task and running it at once. All presets share
        // the default obscuration and have no smoke species. The Cleary arguments follow the order
        // cAlpha, cBeta, eAlpha, eBeta.
        taskAdd(new SmokeLinkModel(Intl.__("Cleary Ionization I1"), defObsc, null, new SmokeLinkModel.Cleary(0.8,-0.9,  2.5,-0.7))).run();
        taskAdd(new SmokeLinkModel(Intl.__("Cleary Ionization I2"), defObsc, null, new SmokeLinkModel.Cleary(1.0,-0.8,  1.8,-1.1))).run();
        taskAdd(new SmokeLinkModel(Intl.__("Cleary Photoelectric P1"), defObsc, null, new SmokeLinkModel.Cleary(1.0,-0.8,  1.8,-1.0))).run();
        taskAdd(new SmokeLinkModel(Intl.__("Cleary Photoelectric P2"), defObsc, null, new SmokeLinkModel.Cleary(0.8,-0.8,  1.8,-0.8))).run();
        // The Heskestad preset uses 1.8 m, the same as the Heskestad default length.
        taskAdd(new SmokeLinkModel(Intl.__("Heskestad Ionization"), defObsc, null, new SmokeLinkModel.Heskestad(new UnitDouble(1.8,SI.METER)))).run();
    }
}
