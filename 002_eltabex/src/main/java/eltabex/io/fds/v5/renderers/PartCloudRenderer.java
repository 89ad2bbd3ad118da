/*
 * Writes a particle cloud as an FDS 5 PART record. Its ID comes from the name map for the cloud
 * and its name, followed by the initial droplet count, mass per volume, static flag and box
 * extents. The cloud's particle description is copied in through ParticleRenderer.renderPartDesc.
 * A cloud without a particle writes nothing and returns false. Otherwise the record goes to the
 * caller's renderer and true is returned.
 */
package eltabex.io.fds.v5.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.PartCloud;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

import melvotra.geometry.objs.AABoxGeom;

public class PartCloudRenderer extends AFDS5UniqueRenderer {
    public PartCloudRenderer(final FDSNameMap nameMap) {
        super(nameMap);
    }

    @Override
    public void
        getPyroTypes(final Set<Class<? extends IPyroObject>> types) {
        types.add(PartCloud.class);
    }

    @Override
    protected boolean render(
            final IFDSRecordRenderer props,
            final IPyroObject o) {

        final PartCloud obj = (PartCloud)o;

        if (obj.getParticle() == null) {
            return false;
        }

        final FDSRenderRecord rec = FDS5Const.newRenderRecord("PART");

        final String id = getNameMap().mapToName("PART", obj,
                obj.getName());

        rec.setValue("ID", id);

        // The droplet count is computed by the initial-drops setting with the cloud passed in.
        rec.setValue("NUMBER_INITIAL_DROPLETS",
                obj.getInitDrops().getNumDrops(obj), false);

        rec.setValue("MASS_PER_VOLUME", obj.getDensity(), false);

        rec.setValue("STATIC", obj.isStatic(), false);

        final AABoxGeom geom = obj.getGeom();

        renderXB(rec, "XB", geom.min, geom.max);

        ParticleRenderer.renderPartDesc(rec, obj.getParticle()
            .getDescription());

        props.render(rec, o);

        return true;
    }
}
