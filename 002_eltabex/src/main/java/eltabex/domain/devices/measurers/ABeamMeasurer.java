/*
 * An abstract measuring device whose region is a line segment, the beam, stored with units.
 * getGeom builds a new LineSeg from the beam's endpoints in the Geometry.LU length unit. setGeom
 * accepts only a LineSeg and stores it through setBeam, which fires a change event. Equality adds
 * the beam to the inherited comparison.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;

import eltabex.domain.IGeomSrc;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.measure.Measurement;
import eltabex.geom.Geometry;
import eltabex.geom.PrimProps;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.units.UnitLineSeg3D;

public abstract class ABeamMeasurer extends AMeasuringDevc implements IBeamDevice {
	static final long serialVersionUID = 1L;
	private UnitLineSeg3D d_beam;
	public ABeamMeasurer(String name, Measurement measurment, UnitLineSeg3D beam) {
		super(name, measurment);
		d_beam = beam;
	}
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ABeamMeasurer)) return false;
		if (super.equals(obj) && 
			d_beam.equals(((ABeamMeasurer)obj).d_beam))
			return true;
		return false;
	}
	
	
	public void setBeam(UnitLineSeg3D beam) {
		d_beam = beam;
		changedEvt();
	}
	
	@Override
	public UnitLineSeg3D getBeam() {
		return d_beam;
	}
	private static final PrimProps s_primProps = PrimProps.linePrimProps(new Color(0.7f, 0.7f, 0.0f));

	@Override
	public IGeomSrc.DisplayGeom getDisplayGeom(@SuppressWarnings("unused") IGeomSrc.DisplayProps drawProps) {
		return new IGeomSrc.DisplayGeom(getGeom(), s_primProps);
	}
	@Override
	public IGeom getGeom() {
		// Each call returns a new segment; editing it does not change the beam.
		return new LineSeg(d_beam.getP1(Geometry.LU), d_beam.getP2(Geometry.LU));
	}
	@Override
	public void setGeom(IGeom geom) {
		// Any other geometry kind is ignored, and the beam stays as it was.
		if (geom instanceof LineSeg) {
			LineSeg ls = (LineSeg)geom;
			setBeam(new UnitLineSeg3D(ls.p1, ls.p2,Geometry.LU));
		}
	
	}


}
