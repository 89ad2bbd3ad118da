/*
 * Writes particle definitions as FDS 5 PART records and exposes renderPartDesc so part-cloud
 * records carry the same description keys. The description's concrete type selects the keys.
 * Tracers are written massless with optional color and output settings. Water and fuel add their
 * flag and then share the generic path for droplet rate, output, coloring, size distribution,
 * thermal properties and pyrolysis. Particles whose only dependents are part clouds are skipped,
 * since each cloud record embeds the description itself.
 */
package eltabex.io.fds.v5.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.FuelPartDesc;
import eltabex.domain.particle.FuelPyrolysis;
import eltabex.domain.particle.GenericPartDesc;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.IParticleDesc;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.Pyrolysis;
import eltabex.domain.particle.SizeDistribution;
import eltabex.domain.particle.ThermalProps;
import eltabex.domain.particle.TracerPartDesc;
import eltabex.domain.particle.WaterPartDesc;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.common.ParticleQuantityMap;
import eltabex.unitsystem.SIUS;

public class ParticleRenderer extends AFDS5UniqueRenderer {
    public ParticleRenderer(final FDSNameMap nameMap) {
        super(nameMap);
    }

    @Override
    public void getPyroTypes(final Set<Class<? extends IPyroObject>> types) {
        types.add(Particle.class);
    }

    @Override
    public boolean shouldRenderDependendedOn(final IPyroObject o,
            final DepSnapshot deps) {
        // particles depended on only by part clouds don't get rendered.
        // they're just used there internally.
        for (final IDirectDependent dep : deps.getDependents(o)) {
            // Returns true at the first dependent that is not a PartCloud. If there are no
            // dependents at all, the loop does not run and the particle is skipped.
            if (!(dep instanceof PartCloud)) {
                // if we're used elsewhere then we should still render.
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean render(final IFDSRecordRenderer props,
            final IPyroObject o) {

        final Particle obj = (Particle)o;

        final FDSRenderRecord rec = FDS5Const.newRenderRecord("PART");

        SIUS.getInstance();

        // Unlike the part-cloud path, no explicit name is passed, so the ID comes from the name
        // map for the particle alone.
        final String id = getNameMap().mapToName("PART",
                obj);

        rec.setValue("ID", id);

        rec.setValue("FYI", obj.getFYI(), false);

        renderPartDesc(rec, obj.getDescription());

        // Pushing first lets the pop after rendering restore the previous settings. Without the
        // pop, multi-line output would carry over to later records.
        props.props().pushProps();
        props.props().setRenderMultiLine(true);

        props.render(rec, o);

        props.props().popProps();

        return true;
    }

    /**
     * Water and fuel are tested before GenericPartDesc because both are passed on to renderGeneric
     * and so are generic descriptions. Testing generic first would drop their WATER or FUEL flag.
     * Null or any other type writes nothing.
     */
    public static void renderPartDesc(final FDSRenderRecord rec,
            final IParticleDesc desc) {
        if (desc instanceof TracerPartDesc) {
            renderTracer(rec, (TracerPartDesc)desc);
        } else if (desc instanceof FuelPartDesc) {
            renderFuel(rec, (FuelPartDesc)desc);
        } else if (desc instanceof WaterPartDesc) {
            renderWater(rec, (WaterPartDesc)desc);
        } else if (desc instanceof GenericPartDesc) {
            renderGeneric(rec, (GenericPartDesc)desc);
        }
    }

    private static void renderTracer(final FDSRenderRecord rec,
            final TracerPartDesc desc) {
        rec.setValue("MASSLESS", true, true);

        // Color is written only when set. Passing null as the transparency key writes no
        // transparency value.
        if (desc.d_color != null) {
            renderColor(rec, true, desc.d_color, "RGB",
                    "COLOR", null);

        }

        renderOutput(rec, desc.d_output);
    }

    private static void renderWater(final FDSRenderRecord rec,
            final WaterPartDesc desc) {
        rec.setValue("WATER", true, true);

        renderGeneric(rec, desc);
    }

    private static void renderFuel(final FDSRenderRecord rec,
            final FuelPartDesc desc) {
        rec.setValue("FUEL", true, true);

        renderGeneric(rec, desc);
    }

    private static void renderGeneric(final FDSRenderRecord rec,
            final GenericPartDesc desc) {
        // Output, size distribution, thermal properties and pyrolysis are dereferenced directly
        // and must be non-null; only the coloring is null-checked.
        rec.setValue("DROPLETS_PER_SECOND", desc.d_dropsPerSec, false);
        renderOutput(rec, desc.d_output);
        renderColoring(rec, desc.d_coloring);
        renderSizeDist(rec, desc.d_sizeDist);
        renderThemalProps(rec, desc.d_thermalProps);
        renderPyrolysis(rec, desc.d_pyrolysis);
    }

    private static void renderThemalProps(final FDSRenderRecord rec,
            final ThermalProps tp) {
        rec.setValue("INITIAL_TEMPERATURE", tp.d_initTemp, false);
        rec.setValue("DENSITY", tp.d_density, false);
        rec.setValue("SPECIFIC_HEAT", tp.d_specificHeat, false);
    }

    private static void renderPyrolysis(final FDSRenderRecord rec,
            final Pyrolysis py) {

        rec.setValue("MELTING_TEMPERATURE", py.d_meltingTemp, false);
        // EVAPORATE is always written. Vaporization temperature, heat and species are added only
        // when the particle evaporates, and SPEC_ID only when a species is set.
        rec.setValue("EVAPORATE", py.evaporates(), false);

        if (py.evaporates()) {
            rec.setValue("VAPORIZATION_TEMPERATURE", py.d_vapTemp, false);
            rec.setValue("HEAT_OF_VAPORIZATION", py.d_heatOfVap, false);
            if (py.getVaporizationSpecies() != null) {
                rec.setValue("SPEC_ID",
                        py.getVaporizationSpecies().getName(),
                        false);
            }
        }

        // Only the fuel pyrolysis subtype carries a heat of combustion.
        if (py instanceof FuelPyrolysis) {
            rec.setValue("HEAT_OF_COMBUSTION",
                    ((FuelPyrolysis)py).d_heatOfCombustion,
                    false);
        }
    }

    private static void renderColoring(final FDSRenderRecord rec,
            final IColoring coloring) {
        if (coloring == null) {
            return;
        }

        if (coloring instanceof ConstColoring) {
            renderColor(rec, true,
                    ((ConstColoring)coloring).d_color,
                    "RGB", "COLOR", null);

        } else if (coloring instanceof DropletColoring) {
            // Each property code is mapped to its FDS quantity name in the set's iteration order;
            // an empty set writes an empty list.
            final Set<Integer> props = ((DropletColoring)coloring).d_properties;

            final List<String> quantities = new ArrayList<>(props.size());

            for (final Integer prop : props) {
                quantities.add(ParticleQuantityMap.getFDSVal(prop));
            }

            rec.setValue("QUANTITIES", quantities, false);
        }
    }

    private static void renderSizeDist(final FDSRenderRecord rec,
            final SizeDistribution dist) {
        // DIAMETER is written for both distribution types. The Rosin-Rammler branch adds its shape
        // and diameter limits.
        rec.setValue("DIAMETER", dist.d_medianDiameter, false);

        if (dist.d_type instanceof SizeDistribution.Constant) {
            rec.setValue("MONODISPERSE", true, false);
        } else {
            // Any type other than Constant is cast to RosinRammler, so any other distribution type
            // throws ClassCastException.
            final SizeDistribution.RosinRammler type =
                (SizeDistribution.RosinRammler)dist.d_type;

            rec.setValue("MONODISPERSE", false, false);
            rec.setValue("GAMMA_D", type.d_gammaD, false);
            rec.setValue("MINIMUM_DIAMETER", type.d_minDiameter, false);
            rec.setValue("MAXIMUM_DIAMETER", type.d_maxDiameter, false);
            rec.setValue("SIGMA_D", type.d_sigma, false);
        }

    }

    private static void renderOutput(final FDSRenderRecord rec,
            final Output output) {
        rec.setValue("AGE", output.d_age, false);
        rec.setValue("DT_INSERT", output.d_dtInsert, false);
        rec.setValue("SAMPLING_FACTOR", output.d_samplingFactor, false);
    }
}
