package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * A named group of FDS objects in order; the model's obstructions are the root group. Members
 * belong to the models of their group.
 */
public class FDSComposite extends AbstractFDSObject implements Iterable<FDSObject>, Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private Vector<FDSObject> d_members = new Vector<FDSObject>();

	public FDSComposite() {
		this("Group");
	}

	public FDSComposite(String name) {
		super(name);
		d_faces = new Vector<IFace>(0);
	}

	public int size() {
		return d_members.size();
	}

	/** The member at the index. */
	public FDSObject get(Integer index) {
		return d_members.get(index);
	}

	public boolean contains(FDSObject obj) {
		return d_members.contains(obj);
	}

	/** Whether obj is a member of this group or of a group within it. */
	public boolean isDecendent(FDSObject obj) {
		for (FDSObject m : d_members)
			if (m == obj || (m instanceof FDSComposite && ((FDSComposite) m).isDecendent(obj)))
				return true;
		return false;
	}

	public Iterator<FDSObject> iterator() {
		return Collections.unmodifiableList(d_members).iterator();
	}

	public Collection<? extends FDSObject> toCollection() {
		return Collections.unmodifiableList(d_members);
	}

	private void add(FDSObject obj, int index) {
		d_members.add(index, obj);
		obj.setParent(this);
		ADomainObject.addDomains(obj, getDomains());
		fireDomainEvent(obj, 3);
	}

	private void remove(FDSObject obj) {
		for (int i = 0; i < d_members.size(); i++)
			if (d_members.get(i) == obj) {
				d_members.remove(i);
				break;
			}
		obj.setParent(null);
		ADomainObject.removeDomains(obj, getDomains());
		fireDomainEvent(obj, 4);
	}

	private void fireDomainEvent(FDSObject obj, int type) {
		for (PyroMod d : getDomains())
			d.fireDomainEvent(new PyroDomainEvent<FDSComposite, FDSObject>(this, obj, FDSObject.class, type));
	}

	public void addDomain(PyroMod owner) {
		super.addDomain(owner);
		for (FDSObject m : d_members)
			m.addDomain(owner);
	}

	public void removeDomain(PyroMod owner) {
		super.removeDomain(owner);
		for (FDSObject m : d_members)
			m.removeDomain(owner);
	}

	public Task taskAdd(FDSObject obj) {
		return taskAdd(obj, -1);
	}

	/** Adds obj at the index, or at the end for -1; undo removes it again. */
	public Task taskAdd(final FDSObject obj, final int index) {
		return new AAddTask<FDSObject>(getDomains(), Collections.singletonList(obj)) {
			protected boolean add(FDSObject o) {
				FDSComposite.this.add(o, index < 0 ? d_members.size() : index);
				return true;
			}

			protected boolean remove(FDSObject o) {
				FDSComposite.this.remove(o);
				return true;
			}
		};
	}

	public Task taskAddAll(List<? extends FDSObject> objs) {
		return new AAddTask<FDSObject>(getDomains(), new ArrayList<FDSObject>(objs)) {
			protected boolean add(FDSObject o) {
				FDSComposite.this.add(o, d_members.size());
				return true;
			}

			protected boolean remove(FDSObject o) {
				FDSComposite.this.remove(o);
				return true;
			}
		};
	}

	/** Removes the member at the index; undo puts it back there. */
	public Task taskRemove(final int index) {
		final FDSObject obj = d_members.get(index);
		return new ARemoveTask<FDSObject>(getDomains(), Collections.singletonList(obj)) {
			protected boolean remove(FDSObject o) {
				FDSComposite.this.remove(o);
				return true;
			}

			protected boolean add(FDSObject o) {
				FDSComposite.this.add(o, index);
				return true;
			}
		};
	}

	public Task taskRemove(FDSObject obj) {
		return taskRemove(d_members.indexOf(obj));
	}

	public void getGeometry(Geometry g) {
		for (FDSObject m : d_members)
			m.getGeometry(g);
	}

	public int getNumFaces() {
		return 0;
	}

	public Material getMaterial(int faceIndex) {
		return null;
	}

	public void setMaterial(int faceIndex, Material mat) {
	}

	public String getTypeDescription() {
		return "Group";
	}

	/** A group is written as its members. */
	public String getFDSType() {
		return "OBST";
	}

	public void getInputRecords(Collection<FDSInputRecord> recs) {
	}

	public boolean isRasterizable() {
		return false;
	}

	public boolean isSolid() {
		return false;
	}

	public IFDSFragGenerator getInteriorFragGenerator() {
		return null;
	}

	public boolean equals(Object obj) {
		return super.equals(obj) && obj instanceof FDSComposite && d_members.equals(((FDSComposite) obj).d_members);
	}

	/** The clone holds clones of the members. */
	public Object clone() {
		FDSComposite clone = (FDSComposite) super.clone();
		clone.d_members = new Vector<FDSObject>(d_members.size());
		for (FDSObject m : d_members) {
			FDSObject c = (FDSObject) m.clone();
			c.setParent(clone);
			clone.d_members.add(c);
		}
		return clone;
	}
}
