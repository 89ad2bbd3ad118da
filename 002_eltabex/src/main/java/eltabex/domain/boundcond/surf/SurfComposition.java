package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDependent;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * <p>Represents the composition of solid Material that forms a Pyrolsis Surface.</p>
 * 
 * 
 */
public class SurfComposition implements Serializable, IDependent {
    
    static final long serialVersionUID = 1;
    
    /**
     * The initial temperature inside the Surface Material.  If null, the surface is assumed to be
     * initially at the ambient temp of the domain.
     */
    public final UnitDouble d_initInnerTemp;
    
    /**
     * The temperature ramp used for heating the interior of this surface above ambient temp.
     * Has no affect is d_initInnerTemp is null.
     */
    public final TimeFunction d_tempRamp;
    
    /**
     * The layers of composite Materials making up the Surface.
     */
    public final List<SurfLayer> d_layers;
    
    /**
     * The type of backing material (if any) forming the backside of this Surface.
     */
    public final Backing d_backing;
    
    /**
     * Is this Surface Porous in terms of heat transfer.  Used to calc. Biot number.
     */
    public final boolean d_porous;
    
    /**
     * The thickness of each Surface in terms of the number of layers.  May be in a middle of a layer.
     * If null, this Surface is assumed to be sub-thermal throughout (Biot < 1);
     */
    public final Double d_layerDivide;    
    
    public SurfComposition() {
        this(null, TimeFunction.newDefault(), Backing.newDefault(), false, null, new ArrayList<SurfLayer>(0));
    }
    
    public SurfComposition(final UnitDouble initialInnerTemp, final TimeFunction tempRamp, final Backing backing,
            final boolean porous, final Double layerDivide, final List<SurfLayer> layers) {
        d_initInnerTemp = initialInnerTemp;
        d_tempRamp = tempRamp;
        d_backing = backing;
        d_porous = porous;
        d_layerDivide = layerDivide;
        d_layers = Collections.unmodifiableList(layers);
        assert (d_layerDivide == null || (d_layerDivide <= d_layers.size() && d_layerDivide >= 0.0));
    }
    
    /* Overridden Object Methods */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SurfComposition)) return false;
        SurfComposition comp = (SurfComposition)obj;
        if (!(d_porous != comp.d_porous ||
                      !d_backing.equals(comp.d_backing) ||
                      !theUtil.equal(d_layerDivide, comp.d_layerDivide) ||
                      !theUtil.equal(d_initInnerTemp, comp.d_initInnerTemp) ||
                      !d_tempRamp.equals(comp.d_tempRamp) ||
                      !d_layers.equals(comp.d_layers))) return true;
        return false;
    }
    
    /* 'Dependent Object' support */
    public boolean takeDepSnapshot(DepSnapshot deps) {
        return deps.add(this, d_layers); 
    }
    
    /**
     * Associated class for the composite layers that make up a SurfComposition.
     *
     */
    public static class SurfLayer implements IDirectDependent, Serializable {
        static final long serialVersionUID = 1;

        /**
         * The thickness of the layer.
         */
        public final UnitDouble d_thickness;
        
        final Map<Material,SurfComponent> d_components;

        public SurfLayer(UnitDouble thickness, Collection<SurfComponent> comps) {
            d_thickness = thickness;
            d_components = new LinkedIdentityHashMap<Material,SurfComponent>();
            for (SurfComponent comp : comps) {
                d_components.put(comp.d_material, comp);
            }
        }

        /* Overridden Object Methods */
        public boolean equals(Object obj) {
            if (!(obj instanceof SurfLayer)) return false;
            SurfLayer layer = (SurfLayer)obj;
            if (!d_thickness.equals(layer.d_thickness) ||
                          !d_components.equals(layer.d_components)) return false;
            return true;
        }
        
        public Collection<SurfComponent> getComponents() {
            return d_components.values();
        }
        
        /* 'Dependent Object' support */
        public boolean takeDepSnapshot(DepSnapshot deps) {
            return deps.add(this, d_components.keySet());
        }

        public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
            Util.removeAllNotOfType(objs, Material.class, true);
        }

        public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
            if (!d_components.containsKey(old)) return null;
            
            return new AUndoableTask() {
                private Map<Material,SurfComponent> d_oldComp;
                
                public void undo() {
                    d_components.clear();
                    d_components.putAll(d_oldComp);
                    d_oldComp = null;
                }

                public void run() {
                    d_oldComp = new LinkedIdentityHashMap<Material,SurfComponent>(d_components);
                    SurfComponent oldComp = d_components.remove(old);
                    SurfComponent existingComp = d_components.get(replacement);
                    if (existingComp == null) {
                        SurfComponent newComp = new SurfComponent(oldComp.d_massFraction,(Material)replacement);
                        d_components.put((Material)replacement, newComp);
                    } else {
                        SurfComponent combinedComp = 
                            new SurfComponent(oldComp.d_massFraction + existingComp.d_massFraction, (Material)replacement);
                        d_components.put((Material)replacement, combinedComp);
                    }
                }
            };            
        }               

        /**
         * A Material and its Mass Fraction making up a layer.
         *
         */
        public static class SurfComponent implements Serializable {
            static final long serialVersionUID = 1;
            
            public final double d_massFraction;
            public final Material d_material;
            
            public SurfComponent(double massFraction, Material mat) {
                d_massFraction = massFraction;
                d_material = mat;
            }

            /* Overridden Object Methods */
            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof SurfComponent)) return false;
                SurfComponent comp = (SurfComponent)obj;
                if (d_massFraction != comp.d_massFraction ||
                    !d_material.equals(comp.d_material)) return false;
                return true;
            }
            
        }
    }
}
