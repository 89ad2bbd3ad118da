package eltabex.io.eltabexV4V5;

import java.util.Arrays;

import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.LiquidReaction;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.legacy_2006_2.domain.Material;

import melvotra.units.UnitDouble;
import melvotra.util.WarningReport;

/*
    A V4 liquid fuel (or liquid thermoplastic) evaporates at its boiling temperature (TMPIGN) with the
    heat of vaporization, and the vapor burns with the heat of combustion.  In V5 it becomes a liquid
    material with one evaporation reaction in a single thermally thick layer.
*/
public class CvtLiquid {

    private static final String HEAT_OF_VAPORIZATION = "HEAT_OF_VAPORIZATION";
    private static final String HEAT_OF_COMBUSTION = "HEAT_OF_COMBUSTION";
    private static final String BURNING_RATE_MAX = "BURNING_RATE_MAX";
    private static final String FUEL_FRACTION = "FUEL_FRACTION";
    private static final String MASS_FLUX_CRITICAL = "MASS_FLUX_CRITICAL";
    private static final String BACKING = "BACKING";
    private static final String TMPIGN = "TMPIGN";
    private static final String TMPWAL0 = "TMPWAL0";
    private static final String A = "A";
    private static final String E = "E";
    private static final String ALPHA = "ALPHA";
    private static final String WALL_POINTS = "WALL_POINTS";
    private static final String DX_SOLID = "DX_SOLID";
    private static final String BURN_AWAY = "BURN_AWAY";
    private static final String SURFACE_DENSITY = "SURFACE_DENSITY";

    /**
     *  @param matOld   material to convert
     *  @param matsNew  Material Manager associated with the project.
     *  @param partInj  Generating surface particle description to attach to the nest SurfDesc.
     *  @return          The converted SurfDesc for the material.
     */
    public static ISurfDesc getDescLiqFuel(final Material matOld, MaterialManager matsNew, ParticleInjection partInj, WarningReport rpt) {

        UnitDouble hov = Convert.getUD(matOld, HEAT_OF_VAPORIZATION);
        UnitDouble hoc = matOld.isDefined(HEAT_OF_COMBUSTION) ? Convert.getUD(matOld, HEAT_OF_COMBUSTION) : null;
        double fuelFrac = Convert.getD(matOld, FUEL_FRACTION, 1.0);

        // Liquids are thermally thick: the heat goes into the pool below the surface.
        Convert.ThermalThickness thermalThickness = Convert.getThermalProps(matOld, true, rpt);

        LiquidPyrolysis defPyro = new LiquidPyrolysis();
        LiquidReaction.Rate rate = matOld.isDefined(TMPIGN)
                ? new LiquidReaction.Rate(Convert.getUD(matOld, TMPIGN))
                : new LiquidReaction.Rate();
        LiquidReaction reac = new LiquidReaction(rate,
                new ReacByproducts(fuelFrac, 0.0, 0.0, null, hov));

        eltabex.domain.boundcond.mat.Material liqMat = new eltabex.domain.boundcond.mat.Material(
                matOld.getName() + "_MATL",
                new LiquidPyrolysis(hoc, defPyro.d_iniVaporFlux, reac),
                thermalThickness.d_thermalProps);
        matsNew.taskMakeUnique(liqMat).run();
        matsNew.taskAdd(liqMat).run();

        SurfComposition.SurfLayer layer = new SurfComposition.SurfLayer(
                thermalThickness.d_thickness,
                Arrays.asList(new SurfComposition.SurfLayer.SurfComponent(1.0, liqMat)));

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

        ISurfDesc desc = new LayeredSurfDesc(
                LayeredSurfDesc.Geometry.FLAT,
                new Fuel.MaterialReac(),
                comp,
                null,       // Specified injection list
                partInj,
                burnAway,
                null,       // KeyPoint DuctWork
                surfDens);

        Convert.checkForUnusedMatFieldsFromUnused(
                matOld,
                rpt,
                BURNING_RATE_MAX,
                MASS_FLUX_CRITICAL,
                A,
                E,
                ALPHA,
                WALL_POINTS,
                DX_SOLID);

        return desc;
    }
}
