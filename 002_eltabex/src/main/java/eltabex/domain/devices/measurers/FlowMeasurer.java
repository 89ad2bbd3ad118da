/*
 * A measuring device placed on an axis-aligned rectangle, with a direction code saying how flow
 * through it is counted: positive along the axis normal to the rectangle's plane, negative, or
 * both. The rectangle and the code live in two fields. getGeom packs them into a private rectangle
 * subclass so that geometry transforms carry the direction along. setGeom unpacks that subclass
 * back into the fields, with both setters run between pauseUpdates and resumeUpdates. A
 * measurement is valid when its type equals getQuantityType and its output mask contains every bit
 * of getOutputType.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.IGeomSrc;
import eltabex.domain.devices.IAARectDevice;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.geom.PrimProps;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.IGeom;
import melvotra.util.HashPool;

public class FlowMeasurer extends AMeasuringDevc implements IAARectDevice {

	static final long serialVersionUID = 1L;
	
	/**
	 * Direction codes: POS and NEG map to the positive and negative unit vector of the rectangle's
	 * normal axis in toFlowVec, while BOTH has no vector.
	 */
	public static final int FLOWDIR_POS = 0;
	public static final int FLOWDIR_NEG = 1;
	public static final int FLOWDIR_BOTH = 2;
	
	private AARectangle d_rect;
	private int d_flowDir;

	/**
	 * Rectangle geometry that also carries the flow code, so the direction stays with the shape
	 * through transforms.
	 */
	private static class FlowMsrGeom extends AARectangle {
		
		public FlowMsrGeom(AARectangle baseRect, int flowDir) {
			super(baseRect.d_plane, baseRect.d_planeVal, baseRect.d_minx, baseRect.d_miny,
					baseRect.d_maxx, baseRect.d_maxy);
			this.flowDir = flowDir;
		}
		
		public final int flowDir;
		
		@Override
		public FlowMsrGeom optimize(final HashPool<Point3d> pool) { return this; }
		
		@Override
		public IDOG getDOG() { return IDOG.ALIGNED; }
		
		@Override
		public FlowMsrGeom transform(final Matrix4d xform) {
			// The two bounding-box corners are transformed and a new rectangle is built from them.
			// Example: a plane-0 rectangle with FLOWDIR_POS gives +X, and a 180 degree rotation
			// about Z turns that into -X, which toFlowDir reads as FLOWDIR_NEG.
			AABox bb = new AABox();
			getBoundingBox(bb);
			Point3d p1 = Util3D.xform(xform, bb.getMin());
			Point3d p2 = Util3D.xform(xform, bb.getMax());
			AARectangle newRect = AARectangle.construct(p1, p2);
			int newFlowDir = flowDir;
			// BOTH is kept as it is, because toFlowVec returns null for it.
			if (flowDir != FLOWDIR_BOTH) {
				Vector3d flowVec = toFlowVec(this, flowDir);
				flowVec = Util3D.xform(xform, flowVec);
				// Normalizing lets the 1e-09 comparisons in toFlowDir still match after a scaling
				// transform.
				flowVec.normalize();
				newFlowDir = toFlowDir(flowVec);
			}
			return new FlowMsrGeom(newRect, newFlowDir);
		}
	}
	
	public FlowMeasurer(String name, Measurement measurment, AARectangle rect, int flowDir) {
		super(name, measurment);
		d_rect = rect;
		d_flowDir = flowDir;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FlowMeasurer)) { return(false); }
		FlowMeasurer flow = (FlowMeasurer) obj;
		if (!super.equals(obj) || d_flowDir != flow.d_flowDir || !d_rect.equals(flow.d_rect)) {
			return(false);
		}
		return(true);
	}
	
	/**
	 * A vector within 1e-09 of any negative axis gives NEG. Every other vector gives POS,
	 * including one that lies off all three axes.
	 */
	private static int toFlowDir(Vector3d vec) {
		if (vec.epsilonEquals(GeomConstants.VEC3D_XNEG, 1e-09) ||
				vec.epsilonEquals(GeomConstants.VEC3D_YNEG, 1e-09) ||
				vec.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-09)) {
			return(FLOWDIR_NEG);
		}
		else { return(FLOWDIR_POS); }
	}
	
	// Plane 0 is normal to X, 1 to Y, 2 to Z
	private static Vector3d toFlowVec(AARectangle rect, int dir) {
		// Returns null for BOTH and for any plane outside 0 to 2.
		switch (rect.d_plane) {
		case 0:
			switch (dir) {
				case FLOWDIR_POS: return(GeomConstants.VEC3D_XPOS);
				case FLOWDIR_NEG: return(GeomConstants.VEC3D_XNEG);
				default: return(null);
			} 
		case 1:
			switch (dir) {
				case FLOWDIR_POS: return(GeomConstants.VEC3D_YPOS);
				case FLOWDIR_NEG: return(GeomConstants.VEC3D_YNEG);
				default: return(null);
			} 
		case 2:
			switch (dir) {
				case FLOWDIR_POS: return(GeomConstants.VEC3D_ZPOS);
				case FLOWDIR_NEG: return(GeomConstants.VEC3D_ZNEG);
				default: return(null);
			}
		}
		return(null);
	}
	
	/* (non-Javadoc)
	 * @see eltabex.domain.devices.IAARectDevice#getRect()
	 */
	public AARectangle getRect() {
		return d_rect;
	}
	
	public void setRect(AARectangle rect) {
		d_rect = rect; changedEvt();
	}
	
	public int getFlowDir() { return d_flowDir; }
	public void setFlowDir(int dir) { d_flowDir = dir; changedEvt(); }
	
	public static int getQuantityType() { return 2; }
	public static int getOutputType() { return 2; }
	
	public static Set<Measurement> getValidMeasurements(final Measurements measurements) {		
		return measurements.getQuantities(getOutputType(), getQuantityType());
	}
	
	public static boolean isMeasurementValid(Measurement msr) {
		// Example: an output mask of 3 gives 3 & 2 == 2, so the mask passes, while a mask of 1
		// fails.
		if ( ((msr.getOutputTypes() & getOutputType()) == getOutputType())
				&& (msr.getType() == getQuantityType()) ) { return(true); }
		else { return(false); }
	}

	/**
	 * Half-transparent yellow display properties, shared by all instances.
	 */
	private static final PrimProps s_primProps = new PrimProps(new Color(1.0f, 1.0f, 0.0f, 0.5f));
	@Override
	public IGeomSrc.DisplayGeom getDisplayGeom(IGeomSrc.DisplayProps drawProps) {
		return new IGeomSrc.DisplayGeom(getGeom(), s_primProps);
	}

	@Override
	public IGeom getGeom() {
		// A new wrapper is built on each call, so changing it does not change this device until it
		// is passed back through setGeom.
		return new FlowMsrGeom(d_rect, d_flowDir);
	}

	@Override
	public void setGeom(IGeom geom) {
		// The wrapper is copied into a plain AARectangle before it is stored. A plain rectangle
		// replaces only the rectangle and keeps the current direction, and any other geometry is
		// ignored.
		if (geom instanceof FlowMsrGeom) {
			FlowMsrGeom f = (FlowMsrGeom) geom;
			pauseUpdates();
			setRect(new AARectangle(f.d_plane, f.d_planeVal, f.d_minx, f.d_miny, f.d_maxx, f.d_maxy));
			setFlowDir(f.flowDir);
			resumeUpdates();
		}
		else if (geom instanceof AARectangle) {
			setRect((AARectangle) geom);
		}
	}
}
