/*
 * The older axis-aligned particle cloud. It is turned into the newer particle cloud with the same
 * particle, box geometry, density, static flag and initial droplet count, and then given the
 * shared properties.
 */
package eltabex.legacy.v31.domain.geom;

import java.awt.Color;

import eltabex.domain.particle.Particle;

import melvotra.units.UnitDouble;

public class PartCloud extends AAlignedFDSObject {
	static final long serialVersionUID = 1L;
	
	private static final Color s_defColor = new Color(.7f, .7f, .9f, .2f); 

	private Particle d_particle;
	private eltabex.domain.geom.PartCloud.IDropletCount d_initDropCount;
	private UnitDouble d_density;
	private boolean d_isStatic;
	
	public eltabex.domain.geom.FDSObject convert() {
		eltabex.domain.geom.PartCloud pc = new eltabex.domain.geom.PartCloud(d_name, d_particle, convertGeom());
		pc.setDensity(d_density);
		pc.setStatic(d_isStatic);
		pc.setInitDrops(d_initDropCount);
		// 0 is passed because the cloud has no solid flags of its own.
		convertProps(pc, 0);
		return pc;
	}
}
