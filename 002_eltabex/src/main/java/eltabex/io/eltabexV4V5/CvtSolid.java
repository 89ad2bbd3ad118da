package eltabex.io.eltabexV4V5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/*
    With V5 Solids are described completely differently than in V4.

    Here is the strategy for converting Solids that contain geometry information.  That is,

    Cartesian Solids
    Cylindrical Solids
    Spherical Solids

    (Not sure what to do with faces materials, they may be tough to handle)

    A solid is an SurfDesc.

    We need to handle the various burning behaviors.

    If there is an A and an E, then it should be an n=0 reaction.  Using the layer thickness, we should be able to
    convert it into the 1/s rate.

    We also have a bunch of thermal properties which we can put in a material.  So in all cases, we should be able to
    create a material for each solid.  Our goal is to describe the material with an n=0 reaction where possible.
*/
public class CvtSolid {
    
    
    private static final String HEAT_OF_VAPORIZATION = "HEAT_OF_VAPORIZATION";
    private static final String HEAT_OF_COMBUSTION = "HEAT_OF_COMBUSTION";
    private static final String BURNING_RATE_MAX = "BURNING_RATE_MAX";

    private static final String HRRPUA = "HRRPUA";
    private static final String FUEL_FRACTION = "FUEL_FRACTION";
    private static final String EMISSIVITY = "EMISSIVITY";
    private static final String E_COEFFICIENT = "E_COEFFICIENT";
    private static final String BACKING = "BACKING";
    
    private static final String MASS_FLUX_CRITICAL = "MASS_FLUX_CRITICAL";
    
    private static final String A = "A";
    private static final String E = "E";
    private static final String TMPWAL = "TMPWAL";
    
    private static final String TAU_Q = "TAU_Q";
    private static final String RAMP_Q = "RAMP_Q";
    private static final String HEAT_FLUX = "HEAT_FLUX";
    private static final String TMPWAL0 = "TMPWAL0";

    private static final String KS = "KS";
    private static final String RAMP_KS = "RAMP_KS";
    private static final String C_P = "C_P";
    private static final String RAMP_C_P = "RAMP_C_P";
    private static final String DELTA = "DELTA";
    private static final String DENSITY = "DENSITY";
    private static final String SURFACE_DENSITY = "SURFACE_DENSITY";
    private static final String ALPHA = "ALPHA";
    private static final String WALL_POINTS = "WALL_POINTS";
    private static final String DX_SOLID = "DX_SOLID";
    private static final String BURN_AWAY = "BURN_AWAY";
    private static final String TMPIGN = "TMPIGN";
    private static final String C_DELTA_RHO = "C_DELTA_RHO";
    
    private static final String PHASE = "PHASE";

    private static final String MOISTURE_FRACTION = "MOISTURE_FRACTION";
    private static final String POROSITY = "POROSITY";
    
    private static final String PARTICLES = "PARTICLES";
    private static final String PART_ID = "PART_ID";
    private static final String NPPC = "NPPC";


    /**
     *  Grab a UnitDouble from an old Material, returning it as a double in SI units.
     *  
     *  TODO: Move the following to its own file (really a better place)
     *  
     */
    private static double getUDVal(final String key, UnitDouble value) {
        
        // The unit type comes from the legacy key, not from the value, so the key must be one the
        // legacy Material knows. The value is then expressed in the SI unit for that type.
        int type = Convert.fromLegacyUnitType(eltabex.legacy_2006_2.domain.Material.getUnitType(key));
        
        return value.getValue(SIUS.unit(type));
    }
    
    
    /**
     *  Relies on the following parameters from the old material
     *    A
     *    E
     *    TMPIGN   (May or may not be defined)
     *    
     *  @param matOld
     *  @param layerThickness
     *
     */
    private static SolidReaction.Rate getSolidReacRate(final Material matOld, UnitDouble layerThickness, WarningReport rpt) {
        
        final SolidReaction.Rate rate;
       
        // Either key alone sends the material down the A/E branch, and both A and E are then read.
        // Only when neither is defined does the rate fall back to the reference form built from
        // TMPIGN.
        if (matOld.isDefined(A) || matOld.isDefined(E))
        {
            UnitDouble a = Convert.getUD(matOld, A);
            UnitDouble e = Convert.getUD(matOld, E);

            // A and E give the reaction rate in kg/m^2/s.
            //     At this point we do have the layerThickness as a UnitDouble.
             
            double aV = getUDVal(A, a);
            double thickness = layerThickness.getValue(SI.METER);
            // The layer thickness turns the legacy A into a per-thickness rate. For example, an A
            // of 0.5 in SI units over a 0.01 m layer gives 50. A zero thickness makes this double
            // division yield Infinity, or NaN when A is also zero; nothing here checks for it.
            aV = aV / thickness;    // Should produce 1/s
            // Only A is rescaled and replaced; E is passed on exactly as read from the old
            // material.
            a = SIUS.newud(aV, UnitSystem.PRE_EXPONENTIAL_FACTOR);
            
            // Do provide a partial RefSpec to the 'newer' AESpec with just A and E, V5 will try and do the
            // right thing.
            rate = new SolidReaction.Rate(
                        1.0,            // Not used
                        0.0,            // No temperature power - just A and E
                        null,           // Tm is 0
                        new SolidReaction.Rate.AESpec(a, e));
        }
        else {
            double tempExp = 0.0;
            UnitDouble tempign = null;
            
            // With TMPIGN defined, the rate gets a temperature exponent of 1 and the ignition
            // temperature as its reference. Without it, the exponent stays 0 and no reference
            // temperature is given.
            if (matOld.isDefined(TMPIGN)) {
                tempExp = 1.0;
                tempign = Convert.getUD(matOld, TMPIGN);
            }
            // Handle the reaction as if all of the fuel can burn away.
            rate = new SolidReaction.Rate(
                        1.0,
                        tempExp, 
                        tempign, 
                        new SolidReaction.Rate.RefSpec());
        }
        return rate;
    }

    /**
     *  This is the most common case.  I believe that all of the materials that have an N0 reaction and
     *      a char reaction go into this area.
     *  
     *  @param matOld   material to convert
     *  @param matsNew  Material Manager associated with the project.
     *  @param partInj  Generating surface particle description to attach to the nest SurfDesc.
     *  @return          The converted SurfDesc for the material.
     */
    public static ISurfDesc getDescCharringFuel(final Material matOld, MaterialManager matsNew, ParticleInjection partInj, WarningReport rpt) {
        
        UnitDouble hov = Convert.getUD(matOld, HEAT_OF_VAPORIZATION);
        // Heat of combustion is optional and stays null when undefined. Heat of vaporization, by
        // contrast, is read unconditionally.
        UnitDouble hoc = matOld.isDefined(HEAT_OF_COMBUSTION) ? Convert.getUD(matOld, HEAT_OF_COMBUSTION) : null;
    
        // Following sets the 'rpt'
        Convert.ThermalThickness virginTherm = Convert.getThermalProps(matOld, true, rpt);
    
        // Get the main parts out and call them out as the thickness local variable.
        UnitDouble layerThickness = virginTherm.d_thickness;
        ThermalProps virginThermProps = virginTherm.d_thermalProps;
    
        // Char thermal properties come from the same old material as the virgin properties. They
        // are kept as a separate ThermalProps for the residue.
        ThermalProps charThermProps = Convert.getThermalPropsOfChar(matOld, true, rpt);
        
        //
        //  Create a char material and add it
        //
        eltabex.domain.boundcond.mat.Material charMat = new eltabex.domain.boundcond.mat.Material(
                    String.format(Intl.__("%s_CHAR"), matOld.getName()),
                    new SolidPyrolysis(
                            null,
                            new ArrayList<SolidReaction>(0)),
                    charThermProps);
        
        // The char material is registered before the virgin material. The virgin material's
        // reaction names charMat as its solid residue. Each material is made unique before it is
        // added.
        matsNew.taskMakeUnique(charMat).run();
    	matsNew.taskAdd(charMat).run();
    
    
        //
        // Create a reaction for the virgin material that creates char
        //
        SolidReaction charringReac = new SolidReaction(
                getSolidReacRate(matOld, layerThickness, rpt),
                new ReacByproducts(
                        0.5,     // Fuel fraction
                        0.0,                    // Water fraction
                        0.5,                    // Solid fraction
                        charMat,                // Solid material
                        hov)
                );
    
    	eltabex.domain.boundcond.mat.Material virginMat = new eltabex.domain.boundcond.mat.Material(
                String.format(Intl.__("%s_VIRGIN"), matOld.getName()),
                new SolidPyrolysis(
                					hoc,
                					Arrays.asList(charringReac)),
                virginThermProps);
    
        // TODO: If there is an emissivity on the wall, then we should set that on the mat.
        
    	matsNew.taskMakeUnique(virginMat).run();
    	matsNew.taskAdd(virginMat).run();
    
        //
        //  For Moisture using a moisture float number if it exists
        //
        double waterFrac = Convert.getD(matOld, MOISTURE_FRACTION, 0.0);
        // Moisture is split off the virgin share. For example, a MOISTURE_FRACTION of 0.1 gives a
        // virgin component of 0.9 and a water component of 0.1, so the two sum to 1.
        double virginFrac = 1.0 - waterFrac;
    
        // Composition is a yield plus the water molecule.
        List<SurfComposition.SurfLayer.SurfComponent> surfComps = new ArrayList<SurfComposition.SurfLayer.SurfComponent>();
        // The virgin component is always first in the layer. Water, when present, follows it.
        surfComps.add(new SurfComposition.SurfLayer.SurfComponent(virginFrac, virginMat));
    
        // Only a positive moisture fraction adds a water material and component. When the key is
        // absent, the default 0.0 leaves a single virgin component at 1.0.
        if (waterFrac > 0.0) {
            String waterName = Intl.__("Water");
    
            // Take all the defaults.
            ThermalProps defTP = new ThermalProps();
    
            // However we still need a reaction
            SolidReaction waterReac = new SolidReaction(
                    new SolidReaction.Rate(
                            1.0, 
                            1.0, 
                            new UnitDouble(100.0, SI.CELSIUS),    // Boiling point
                            new SolidReaction.Rate.AESpec(      
                                    SIUS.newud(1.0E20, UnitSystem.PRE_EXPONENTIAL_FACTOR), 
                                    SIUS.newud(162000.0, UnitSystem.ACTIVATION_ENERGY)
                                    )
                            ),
                    new ReacByproducts(
                            0.0,    // Fuel
                            1.0,    //  Water
                            0.0,    // Solid
                            null,   // Solid material    Not needed!
                            SIUS.newud(2260.0, UnitSystem.HEAT_OF_VAPORIZATION)
                            ));
    
            eltabex.domain.boundcond.mat.Material waterMat = new eltabex.domain.boundcond.mat.Material(
                    waterName,
                    new SolidPyrolysis(
                            null,
                            Arrays.asList(waterReac)),
                    new ThermalProps(
                            new IHeatBasedValue.Constant(SIUS.newud(0.6, UnitSystem.CONDUCTIVITY)),
                            SIUS.newud(1000.0, UnitSystem.DENSITY),
                            new IHeatBasedValue.Constant(SIUS.newud(4.19, UnitSystem.SPECIFIC_HEAT)),
                            1.0,
                            defTP.d_absorptionCoeff));   // Default absorption
    
            // An existing material named Water is reused only when it equals the one built here.
            // Otherwise the new one is made unique and added, so a differing Water already in the
            // manager is not replaced.
            eltabex.domain.boundcond.mat.Material existingWater = matsNew.get(waterName);
            if (null != existingWater && existingWater.equals(waterMat)) {
                waterMat = existingWater;
            } else {
	            matsNew.taskMakeUnique(waterMat).run();
	            matsNew.taskAdd(waterMat).run();
            }
    
            surfComps.add(new SurfComposition.SurfLayer.SurfComponent(waterFrac, waterMat));
        }
    
        // Now create layer with composition that contains the physical thickness.
        SurfComposition.SurfLayer layer = new SurfComposition.SurfLayer(
                layerThickness,
                surfComps);
    
        // The stored BACKING value is cast to String. A value of another type throws
        // ClassCastException.
        String backing = (String) matOld.getValue(BACKING);
        // TMPWAL0 is optional; null is passed on when it is not defined.
        UnitDouble tmpWal0 = matOld.isDefined(TMPWAL0) ? Convert.getUD(matOld, TMPWAL0) : null;
    
        SurfComposition comp = new SurfComposition(
                tmpWal0, 
                TimeFunction.newDefault(),
                Convert.getBacking(backing),
                false,          // Bubble flow
                null,           // Surface emissivity
                Arrays.asList(layer));
    
        // BURN_AWAY defaults to false and SURFACE_DENSITY to null when they are not set.
        boolean burnAway = Convert.getB(matOld, BURN_AWAY, false);
        UnitDouble surfDens = Convert.getUD(matOld, SURFACE_DENSITY, null);
    
        // Construct it.
        ISurfDesc desc = new LayeredSurfDesc(
                LayeredSurfDesc.Geometry.FLAT,
                new Fuel.MaterialReac(),
                comp,
                null,       // Specified injection list
                partInj,
                burnAway,
                null,       // KeyPoint DuctWork
                surfDens);
        
        // These are legacy fields this path does not carry over. FUEL_FRACTION is among them
        // because the char reaction fixes the fuel fraction at 0.5.
        Convert.checkForUnusedMatFieldsFromUnused(
                matOld, 
                rpt, 
                BURNING_RATE_MAX,
                MASS_FLUX_CRITICAL,
                FUEL_FRACTION,
                ALPHA,
                WALL_POINTS,
                DX_SOLID);
        
        // This warning is added for every charring conversion, whatever the input.
        rpt.addWarning(new Warning(
                String.format(Intl.__("SURF: %s"), matOld.getName()),
                Intl.__("Converted from a charring fuel.  Please review.")));
    
        return desc;
    
    }
    
    
    /**
     *  Materials that have an n=0 reaction would fit here.
     *  
     *  @param matOld   material to convert
     *  @param matsNew  Material Manager associated with the project.
     *  @param partInj  Generating surface particle description to attach to the nest SurfDesc.
     *  @param thick    True when the surface uses thermal thickness.
     *  @return          The converted SurfDesc for the material.
     *  
     */
    public static ISurfDesc getDescThermoplastic(final Material matOld, MaterialManager matsNew, ParticleInjection partInj, boolean thick, WarningReport rpt) {
    
        UnitDouble hov = Convert.getUD(matOld, HEAT_OF_VAPORIZATION);
        UnitDouble hoc = matOld.isDefined(HEAT_OF_COMBUSTION) ? Convert.getUD(matOld, HEAT_OF_COMBUSTION) : null;

        Convert.ThermalThickness thermalThickness = Convert.getThermalProps(matOld, thick, rpt);
        
        // FUEL_FRACTION defaults to 1.0. Without it, the thermoplastic reaction turns all of its
        // mass into fuel, since its water and solid fractions are zero.
        double fuelFrac = Convert.getD(matOld, FUEL_FRACTION, 1.0);
    
        //
        // Reactions
        //
        SolidReaction reac = new SolidReaction(
                getSolidReacRate(matOld, thermalThickness.d_thickness, rpt),
                new ReacByproducts(
                        fuelFrac,   // 'FUEL_FRACTION' present for thermoplastics??
                        0.0,        // Water fraction
                        0.0,        // Solid fraction
                        null,       // Solid material
                        hov));
    
    
    
        // The material name gets a plain "_MATL" suffix, not a localized format as in the charring
        // path.
        eltabex.domain.boundcond.mat.Material virginMat = new eltabex.domain.boundcond.mat.Material(
                matOld.getName() + "_MATL",
                new SolidPyrolysis(
                        hoc, 
                        Arrays.asList(reac)),
                thermalThickness.d_thermalProps);
    
        // The material is made unique before it is added to the manager.
        matsNew.taskMakeUnique(virginMat).run();
        matsNew.taskAdd(virginMat).run();
    
        SurfComposition.SurfLayer layer = new SurfComposition.SurfLayer(
                thermalThickness.d_thickness,
                Arrays.asList(
                        new SurfComposition.SurfLayer.SurfComponent(
                                1.0,
                                virginMat)));
    
        String backing = (String) matOld.getValue(BACKING);
        UnitDouble tmpWal0 = matOld.isDefined(TMPWAL0) ? Convert.getUD(matOld, TMPWAL0) : null;
    
        SurfComposition comp = new SurfComposition(
                tmpWal0, 
                TimeFunction.newDefault(), 
                Convert.getBacking(backing),
                false,          // Bubble
                null,
                Arrays.asList(layer));
    
        boolean burnAway = Convert.getB(matOld, BURN_AWAY, false);
        UnitDouble surfDens = Convert.getUD(matOld, SURFACE_DENSITY, null);
    
        // Construct it.
        ISurfDesc desc = new LayeredSurfDesc(
                LayeredSurfDesc.Geometry.FLAT,
                new Fuel.MaterialReac(),
                comp,
                null,       // Specified injection list
                partInj,
                burnAway,
                null,       // KeyPoint DuctWork
                surfDens);
        
        // FUEL_FRACTION is absent from this list because this path uses it at line 357.
        Convert.checkForUnusedMatFieldsFromUnused(
                matOld,
                rpt, 
                BURNING_RATE_MAX,
                MASS_FLUX_CRITICAL,
                ALPHA,
                WALL_POINTS,
                DX_SOLID
                );
    
        return desc;
    }
    
    
    /**
     *  As long as the data was in V4, the old solver should have known what to do.  This converter will honor all of V4 the data.
     *  
     *  @param matOld   material to convert
     *  @param matsNew  Material Manager associated with the project.
     *  @param partInj  Generating surface particle description to attach to the nest SurfDesc.
     *  @param thick    True when the surface uses thermal thickness.
     *  @return          The converted SurfDesc for the material.
     *  
     */
    public static ISurfDesc getDescForcedHRR(final Material matOld, MaterialManager matsNew, ParticleInjection partInj, boolean thick, WarningReport rpt) {
        
        String backing = (String) matOld.getValue(BACKING);
    
        UnitDouble tmpWal0 = matOld.isDefined(TMPWAL0) ? Convert.getUD(matOld, TMPWAL0) : null;
        // Heat of combustion stays null when undefined.
        UnitDouble hoc = matOld.isDefined(HEAT_OF_COMBUSTION) ? Convert.getUD(matOld, HEAT_OF_COMBUSTION) : null; 
    
        
    
        //    
        //  Workhorse preliminaries
        //    
        IPyrolysis pyrolysis = new SolidPyrolysis(
                hoc,
                new ArrayList<SolidReaction>(0));
    
        // TMPIGN, E_COEFFICIENT and HRRPUA are read unconditionally here. The reaction path above,
        // by contrast, checks whether TMPIGN is defined.
        UnitDouble tmpign = Convert.getUD(matOld, TMPIGN);
        UnitDouble eCoeff = Convert.getUD(matOld, E_COEFFICIENT);
        // Heat of vaporization is optional here but required in the charring and thermoplastic
        // paths.
        UnitDouble hov = matOld.isDefined(HEAT_OF_VAPORIZATION) ? 
                Convert.getUD(matOld, HEAT_OF_VAPORIZATION) : null;
    
        // Algorithmically get the HRR type
        UnitDouble hrrpua = Convert.getUD(matOld, HRRPUA);
        // The HRR ramp is built from TAU_Q and RAMP_Q, the same keys the heater path uses for its
        // heat flux.
        TimeFunction func = Convert.tfFromMaterial(matOld, TAU_Q, RAMP_Q);
    
        HeatRelease.Type heatReleaseType = new HeatRelease.HRRType(hrrpua, func);
    
        Fuel.IReaction reac = new Fuel.ManualReac(
                new HeatRelease(heatReleaseType, eCoeff),
                hov, 
                new Fuel.ManualReac.TemperatureIgnite(tmpign));
    
        Convert.ThermalThickness thermalThickness =  Convert.getThermalProps(matOld, thick, rpt);
    
        eltabex.domain.boundcond.mat.Material mat = new eltabex.domain.boundcond.mat.Material(
                matOld.getName() + "_MATL",
                pyrolysis,
                thermalThickness.d_thermalProps);
    
    
        matsNew.taskMakeUnique(mat).run();
    	matsNew.taskAdd(mat).run();
    
        List<SurfComposition.SurfLayer.SurfComponent> comps;
        comps = Arrays.asList(new SurfComposition.SurfLayer.SurfComponent(1.0, mat));
    
        List<SurfComposition.SurfLayer> layers;
        layers = Arrays.asList(new SurfComposition.SurfLayer(
                thermalThickness.d_thickness, 
                comps));
    
        SurfComposition surfComp;
        surfComp = new SurfComposition(
                tmpWal0, 
                TimeFunction.newDefault(), 
                Convert.getBacking(backing),
                false,
                null,           // Emissivity
                layers);
    
        // No species injection list is given, as in the other layered paths.
        SpecInjList specInj = null;
        
       
        boolean burnAway = Convert.getB(matOld, BURN_AWAY, false);
        UnitDouble surfDens = Convert.getUD(matOld, SURFACE_DENSITY, null);
    
        // FUEL_FRACTION and POROSITY are listed because a forced HRR surface takes no reaction
        // yields from the material.
        Convert.checkForUnusedMatFieldsFromUnused(matOld, rpt, 
                FUEL_FRACTION,
                POROSITY,
                ALPHA,
                WALL_POINTS,
                DX_SOLID
                );
    
        return new LayeredSurfDesc(
                LayeredSurfDesc.Geometry.FLAT,
                reac, 
                surfComp, 
                specInj, 
                partInj, 
                burnAway,
                null,       // KeyPoint DuctWork
                surfDens);
    
    }
    
    
    /**
     *  Conversion for Materials that are listed as Non-Flammable.  No reaction and just thermal properties.
     *  
     *  @param matOld  The old material to convert.
     *  @param partInj The particle injection to attach to the SurfDesc that is returned.
     *  @param thick   Boolean flag to indicate if we should do thermal thickness conversion.
     *  
     */
    public static ISurfDesc getDescNonFlammable(Material matOld, MaterialManager matsNew, ParticleInjection partInj, boolean thick, WarningReport rpt) {
    
        String backing = (String) matOld.getValue(BACKING);
    
        UnitDouble tmpWal0 = matOld.isDefined(TMPWAL0) ? Convert.getUD(matOld, TMPWAL0) : null;
    
    
        //    
        //  Workhorse preliminaries
        //    
        IPyrolysis pyrolysis = new SolidPyrolysis(
                null,   // No heat of combustion
                new ArrayList<SolidReaction>(0));
    
        Convert.ThermalThickness thermalThickness =  Convert.getThermalProps(matOld, thick, rpt);
    
        eltabex.domain.boundcond.mat.Material mat = new eltabex.domain.boundcond.mat.Material(
                matOld.getName() + "_MATL",
                pyrolysis,
                thermalThickness.d_thermalProps);
    
    
        matsNew.taskMakeUnique(mat).run();
    	matsNew.taskAdd(mat).run();
    
        List<SurfComposition.SurfLayer.SurfComponent> comps;
        comps = new ArrayList<SurfComposition.SurfLayer.SurfComponent>();
        comps.add(new SurfComposition.SurfLayer.SurfComponent(1.0, mat));
    
    
        List<SurfComposition.SurfLayer> layers;
        layers = new ArrayList<SurfComposition.SurfLayer>();
        layers.add(new SurfComposition.SurfLayer(
                thermalThickness.d_thickness, comps));
    
        SurfComposition surfComp;
        surfComp = new SurfComposition(
                tmpWal0, 
                TimeFunction.newDefault(), 
                Convert.getBacking(backing),
                false,
                null,           // Surface emissivity
                layers);
    
        // MaterialReac defers to the material, which has no reactions here. The surface therefore
        // only conducts heat.
        Fuel.IReaction reac = new Fuel.MaterialReac();
    
        SpecInjList specInj = null;
    
        boolean burnAway = Convert.getB(matOld, BURN_AWAY, false);
        UnitDouble surfDens = Convert.getUD(matOld, SURFACE_DENSITY, null);
    
        // This material has no specified fields that require handling.
        Convert.checkForUnusedMatFieldsFromUsed(
                matOld, 
                rpt, 
                BACKING,
                EMISSIVITY,
                PARTICLES,
                NPPC,
                PART_ID,
                PHASE,
                TMPWAL0,
                KS,
                RAMP_KS, 
                C_P,
                RAMP_C_P,
                DELTA,
                DENSITY,
                C_DELTA_RHO, 
                BURN_AWAY, 
                SURFACE_DENSITY);
        
        return new LayeredSurfDesc(
                LayeredSurfDesc.Geometry.FLAT, 
                reac, 
                surfComp, 
                specInj, 
                partInj, 
                burnAway,
                null,       // KeyPoint DuctWork
                surfDens);
    }
    
    
    /**
     *  Create a constant surface temperature SurfDesc.
     *  
     *  @param matOld   The material to convert.
     *  @param partInj  The description for the particles to be generated.
     *  @return         The converted SurfDesc.
     *  
     */
    public static ISurfDesc getDescHeater(final Material matOld, ParticleInjection partInj, WarningReport rpt) {
    
        // The heater surface has no material, layers or reaction; only the temperature regulation
        // and particles are kept.
        TempRegulation tReg = getTempRegulation(matOld, rpt);
    
        Convert.checkForUnusedMatFieldsFromUsed(
                matOld, 
                rpt, 
                PARTICLES, 
                NPPC, 
                PART_ID, 
                PHASE, 
                TMPWAL,
                HEAT_FLUX,
                TAU_Q, 
                RAMP_Q,
                EMISSIVITY);
    
        return new ConstantTempSurfDesc(tReg, partInj);
    }
    
    
    /**
     *  Produces a Temperature Regulation.
     *  
     *  @param     matOld the material to convert
     *  @return    The converted Temperature regulation.
     *  
     */
    public static TempRegulation getTempRegulation(final Material matOld, WarningReport rpt) {
        
    	// TMPWAL is optional and stays null when undefined. HEAT_FLUX is read unconditionally.
    	UnitDouble temp = matOld.isDefined(TMPWAL) ? Convert.getUD(matOld, TMPWAL) : null;
    	UnitDouble heatFlux = Convert.getUD(matOld, HEAT_FLUX);
    	TimeFunction tf = Convert.tfFromMaterial(matOld, TAU_Q, RAMP_Q);
    
    	// Emissivity defaults to 0.0 when EMISSIVITY is not set.
    	double emissivity = Convert.getD(matOld, EMISSIVITY, 0.0);
    
        return TempRegulation.newFixedHeatFluxTR(temp, heatFlux, tf, emissivity);
    }


}
