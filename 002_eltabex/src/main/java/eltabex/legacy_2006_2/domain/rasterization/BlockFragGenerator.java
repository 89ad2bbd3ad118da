package eltabex.legacy_2006_2.domain.rasterization;

import javax.vecmath.Point3d;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.AFDSFaceProps;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.melvotra.rasterization.IFragGenerator;

/** Fills raster cells with obstruction blocks carrying the material and options of a face. */
public class BlockFragGenerator implements IFDSFragGenerator {
	private final AFDSFaceProps d_props;
	private final int d_priority;

	public BlockFragGenerator(AFDSFaceProps props, int priority) {
		d_props = props;
		d_priority = priority;
	}

	public int getPriority() {
		return d_priority;
	}

	public boolean canMerge(IFragGenerator<?> other) {
		return other instanceof BlockFragGenerator && d_props.equals(((BlockFragGenerator) other).d_props);
	}

	public FDSObject generate(Point3d min, Point3d max) {
		AlignedBlock b = new AlignedBlock(new UnitPoint3D(min, Geometry.GEOM_LENGTH_UNIT),
				new UnitPoint3D(max, Geometry.GEOM_LENGTH_UNIT), "", d_props.getColor(), d_props.getMaterial());
		b.setPermitsHole(d_props.permitsHoles());
		b.setIsSawtoothed(d_props.isSawtoothed());
		b.setIsThickened(d_props.isThickened());
		return b;
	}
}
