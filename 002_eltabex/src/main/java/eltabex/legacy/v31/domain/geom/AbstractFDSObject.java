/*
 * Shared state and conversion helpers for the older geometry objects: name, faces, colour,
 * visibility, control input pin, texture origin and evacuation properties. Each subclass's convert
 * builds a new domain object. It uses convertSurfs for the face surfaces, convertOptions for the
 * solid flags, and convertProps to copy the shared state onto the new object. readObject fills in
 * evacuation properties that older data lacks.
 */
package eltabex.legacy.v31.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;
import java.util.Vector;

import eltabex.domain.APyroObject;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;

public abstract class AbstractFDSObject extends APyroObject implements
		FDSObject {
	static final long serialVersionUID = 1L;

	protected String d_name;
	protected Vector<IFace> d_faces;

	protected Color d_color = null;
	protected boolean d_visible = true;
	protected IInPin d_controlPin;
	protected TexOrigin d_texOrigin;
	
	protected EvacProps d_evac;

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();

		if (d_evac == null) // older saved data has no evac properties
			d_evac = EvacProps.DEFAULT;
	}

	protected Surface[] convertSurfs() {
		// Collects one surface per face, in face order. When GeomUtil.isUniform reports them all
		// alike, a one-element array holding the first surface is returned instead.
		Surface[] surfs = new Surface[d_faces.size()];
		for (int m = 0; m < d_faces.size(); m++) {
			surfs[m] = d_faces.get(m).getSurface();
		}
		return (GeomUtil.isUniform(surfs)) ? new Surface[] { surfs[0] } : surfs;
	}

	/**
	 * Packs the three flags into the IObstruction bit set, with sawtooth inverted. For example,
	 * permitHoles=true, thicken=false, sawtooth=true yields only OPTION_PERMIT_HOLE, while
	 * sawtooth=false would add OPTION_SMOOTH.
	 */
	protected static int convertOptions(boolean permitHoles, boolean thicken,
			boolean sawtooth) {
		int options = 0;
		if (permitHoles)
			options |= IObstruction.OPTION_PERMIT_HOLE;
		if (thicken)
			options |= IObstruction.OPTION_THICKEN;
		if (!sawtooth)
			options |= IObstruction.OPTION_SMOOTH;
		return options;
	}

	protected void convertProps(eltabex.domain.geom.FDSObject obj, int solidOptions) {
		// Only the first connection from the iterator is carried over, through a single connect
		// call on the new input pin. d_controlPin is dereferenced here, so it must be set.
		Set<? extends IOutPin> connections = d_controlPin.getConnections();
		
		if (!connections.isEmpty())
			obj.getInputPin().connect(connections.iterator().next());
		
		obj.setEvac(d_evac);
		obj.setColors(d_color);
		obj.setVisible(d_visible);
		obj.setEnabled(isEnabled());
		
		// Obstructions get both the solid options and the texture origin, and vents get only the
		// texture origin. Any other object ignores solidOptions, which is why callers for those
		// objects pass 0.
		if (obj instanceof IObstruction) {
			((IObstruction) obj).setOptions(solidOptions, true);
			((IObstruction) obj).setTextureOrigin(d_texOrigin);
		} else if (obj instanceof eltabex.domain.geom.Vent) {
			((eltabex.domain.geom.Vent) obj).setTextureOrigin(d_texOrigin);
		}

		obj.setDomain(getDomain());
	}

	public IInPin getInputPin() {
		return d_controlPin;
	}

	/**
	 * Records this object's dependency on its control pin in the snapshot and returns the result
	 * of that add.
	 */
	public boolean takeDepSnapshot(DepSnapshot deps) {
		return deps.add(this, d_controlPin);
	}
}
