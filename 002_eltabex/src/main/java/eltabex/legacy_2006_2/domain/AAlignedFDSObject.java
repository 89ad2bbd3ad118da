package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.Prism;
import eltabex.legacy_2006_2.geom.PrimProps;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.util.VectorFromArray;

/**
 * An axis-aligned box (an FDS 4 XB) with six faces, min x, max x, min y, max y, min z, max z, each
 * with a material.
 */
public abstract class AAlignedFDSObject extends AbstractFDSObject implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	public static final byte MIN_X = 0;
	public static final byte MAX_X = 1;
	public static final byte MIN_Y = 2;
	public static final byte MAX_Y = 3;
	public static final byte MIN_Z = 4;
	public static final byte MAX_Z = 5;
	public static final int NUM_FACES = 6;

	private static final String[] FACE_NAMES = { "Min X", "Max X", "Min Y", "Max Y", "Min Z", "Max Z" };

	private UnitPoint3D d_minPoint;
	private UnitPoint3D d_maxPoint;

	public AAlignedFDSObject(String name, Material mat) {
		this(null, null, name, null, mat);
	}

	public AAlignedFDSObject(UnitPoint3D minPoint, UnitPoint3D maxPoint, String name, Material mat) {
		this(minPoint, maxPoint, name, null, mat);
	}

	public AAlignedFDSObject(UnitPoint3D minPoint, UnitPoint3D maxPoint, String name, Color c, Material mat) {
		super(name, c);
		d_minPoint = minPoint;
		d_maxPoint = maxPoint;
		d_faces = new Vector<IFace>(NUM_FACES);
		for (byte i = MIN_X; i <= MAX_Z; ++i)
			d_faces.add(new AAlignedFDSObjectFace(this, i, mat));
	}

	/** Copies a block of the version 16 format into a new block. */
	public static void fromLegacy(eltabex.legacy_2006_2.legacy.v16.AlignedBlock oldObj, AAlignedFDSObject newObj) {
		AbstractFDSObject.fromLegacy(oldObj, newObj);
		newObj.d_minPoint = oldObj.getMinPoint();
		newObj.d_maxPoint = oldObj.getMaxPoint();
	}

	protected void imprint(Object baseObject) {
		if (!(baseObject instanceof AAlignedFDSObject))
			return;
		ADomainObject.pauseUpdates(this, false);
		super.imprint(baseObject);
		AAlignedFDSObject obj = (AAlignedFDSObject) baseObject;
		for (Iterator<IFace> it = getFaceIterator(); it.hasNext();)
			((AAlignedFDSObjectFace) it.next()).d_block = this;
		d_minPoint = obj.d_minPoint == null ? null : (UnitPoint3D) obj.d_minPoint.clone();
		d_maxPoint = obj.d_maxPoint == null ? null : (UnitPoint3D) obj.d_maxPoint.clone();
		ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	public Object clone() {
		AAlignedFDSObject clone = (AAlignedFDSObject) super.clone();
		clone.d_faces = new Vector<IFace>(NUM_FACES);
		for (IFace f : d_faces) {
			AAlignedFDSObjectFace face = (AAlignedFDSObjectFace) f.clone();
			face.d_block = clone;
			clone.d_faces.add(face);
		}
		clone.d_minPoint = d_minPoint == null ? null : (UnitPoint3D) d_minPoint.clone();
		clone.d_maxPoint = d_maxPoint == null ? null : (UnitPoint3D) d_maxPoint.clone();
		return clone;
	}

	public boolean equals(Object obj) {
		if (!super.equals(obj) || !(obj instanceof AAlignedFDSObject))
			return false;
		AAlignedFDSObject b = (AAlignedFDSObject) obj;
		return (d_minPoint == null ? b.d_minPoint == null : d_minPoint.equals(b.d_minPoint))
				&& (d_maxPoint == null ? b.d_maxPoint == null : d_maxPoint.equals(b.d_maxPoint));
	}

	public String getPropertyHashString() {
		Unit meters = SI.METER;
		String hash = super.getPropertyHashString();
		if (d_minPoint != null)
			hash += d_minPoint.x(meters) + "," + d_minPoint.y(meters) + "," + d_minPoint.z(meters) + ";";
		if (d_maxPoint != null)
			hash += d_maxPoint.x(meters) + "," + d_maxPoint.y(meters) + "," + d_maxPoint.z(meters) + ";";
		return hash;
	}

	public void setMinPoint(UnitPoint3D minPoint) {
		d_minPoint = minPoint;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	public void setMaxPoint(UnitPoint3D maxPoint) {
		d_maxPoint = maxPoint;
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	public UnitPoint3D getMinPoint() {
		return d_minPoint;
	}

	public UnitPoint3D getMaxPoint() {
		return d_maxPoint;
	}

	public int getNumFaces() {
		return NUM_FACES;
	}

	public Material getMaterial(int faceIndex) {
		return d_faces.get(faceIndex).getMaterial();
	}

	public void setMaterial(int faceIndex, Material mat) {
		d_faces.get(faceIndex).setMaterial(mat);
		ADomainObject.fireDomainEvent(this, new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
	}

	/** Extra values of the record (PERMIT_HOLE, SAWTOOTH ...). */
	protected void fillExtraRecords(FDSInputRecord rec) {
	}

	public void getInputRecords(Collection<FDSInputRecord> recs) {
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType(getFDSType());
		Vector<Double> coords = new Vector<Double>(6);
		Unit u = FdsSISystem.getInstance().getLengthUnit();
		coords.add(d_minPoint.x(u));
		coords.add(d_maxPoint.x(u));
		coords.add(d_minPoint.y(u));
		coords.add(d_maxPoint.y(u));
		coords.add(d_minPoint.z(u));
		coords.add(d_maxPoint.z(u));
		rec.setValue("XB", coords);
		Material m0 = getMaterial(MIN_X);
		if (isUniformMaterial()) {
			if (m0 != null)
				rec.setValue("SURF_ID", m0.getName());
		} else if (m0 != getMaterial(MAX_X) || m0 != getMaterial(MIN_Y) || m0 != getMaterial(MAX_Y)) {
			Vector<String> mats = new Vector<String>(NUM_FACES);
			for (int i = 0; i < NUM_FACES; ++i)
				mats.add(getMaterial(i).getName());
			rec.setValue("SURF_ID6", mats);
		} else {
			rec.setValue("SURF_IDS", new VectorFromArray<String>(getMaterial(MAX_Z).getName(), getMaterial(MIN_X).getName(),
					getMaterial(MIN_Z).getName()));
		}
		Color c = getColor();
		if (c != null) {
			float[] rgb = c.getRGBComponents(null);
			rec.setValue("RGB", new VectorFromArray<Double>((double) rgb[0], (double) rgb[1], (double) rgb[2]));
		}
		fillExtraRecords(rec);
		rec.setComment(getName());
		Collection eventRecords = getEventInputRecords(rec);
		if (eventRecords.size() != 0)
			recs.addAll(eventRecords);
		else
			recs.add(rec);
	}

	public String toString() {
		String name = getName();
		return name == null || name.equals("") ? "" : " [" + name + "]";
	}

	/** One face of the box. */
	public static class AAlignedFDSObjectFace extends AbstractFace implements Serializable {
		static final long serialVersionUID = 1L;

		private AAlignedFDSObject d_block;
		private byte d_index;

		public AAlignedFDSObjectFace(AAlignedFDSObject block, byte index, Material material) {
			super(material);
			d_block = block;
			d_index = index;
		}

		public boolean equals(Object obj) {
			return super.equals(obj) && d_index == ((AAlignedFDSObjectFace) obj).d_index;
		}

		public String getName() {
			return FACE_NAMES[d_index];
		}

		public void getGeometry(Geometry g) {
			Unit lu = Geometry.GEOM_LENGTH_UNIT;
			if (d_block.d_minPoint != null && d_block.d_maxPoint != null)
				g.addQuad(Prism.getFaceForBox(d_block.d_minPoint.getValue(lu), d_block.d_maxPoint.getValue(lu), d_index,
						new PrimProps(getMaterial(), d_block.getColor())));
		}

		public eltabex.legacy_2006_2.UnitPoint3D[] getVerts() {
			return null;
		}

		public FDSObject getAttachedObj() {
			return d_block;
		}

		public IFDSFragGenerator getFDSFragGenerator() {
			return null;
		}
	}
}
