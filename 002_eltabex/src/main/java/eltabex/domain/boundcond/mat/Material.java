/*
 * A named material that combines thermal properties, a pyrolysis model and a free-text FYI note.
 * The pyrolysis model decides whether the material is solid or liquid. Its reactions' byproducts
 * point to residue materials, which getResidues walks to find repeats. Each setter swaps the held
 * object and then calls changedEvt. A static block registers two density measurement capabilities
 * when the class is initialized, and getMeasurements builds the measurement objects for them.
 */
package eltabex.domain.boundcond.mat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import eltabex.Intl;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDependent;
import eltabex.domain.measure.IMsrProducer;
import eltabex.domain.measure.ObjectMsr;
import eltabex.domain.measure.Util;
import eltabex.unitsystem.UnitSystem;

import melvotra.util.IdentityHashSet;

public class Material extends NamedPyroObject implements IDependent, IMsrProducer
{
	static final long serialVersionUID = 1L;
	// ------------------------------------------------------------------------ Event Types
	public static final Object EVT_FYI = new Object();
	// ---------------------------------------------------------------------- Msr Types
	public static final int MSR_MATL = 0;
	public static final int MSR_SOLID_DENSITY = 1;
	public static final int MAX_MSRS = 2;
	// ---------------------------------------------------------------------- Fields
	private ThermalProps d_thermalProps;
	private IPyrolysis   d_pyrolysis;
	private String       d_fyi;
	// ------------------------------------------------------------------ Construction
	public Material(String name)
	{
		// A new material defaults to a solid with no reactions and default thermal properties.
		this(name, new SolidPyrolysis(), new ThermalProps());
	}
	public Material(String name, IPyrolysis py, ThermalProps thermalProps)
	{
		super(name);
		d_pyrolysis = py;
		d_thermalProps = thermalProps;
		d_fyi = "";
	}
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}
	// --------------------------------------------------------------------- Impl
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Material)) return false;
		Material mat = (Material) o;
		// The FYI note plays no part in equality; only the inherited state, the thermal properties
		// and the pyrolysis are compared.
		if (super.equals(o) &&
				d_thermalProps.equals(mat.d_thermalProps) &&
				d_pyrolysis.equals(mat.d_pyrolysis))
		{
			return true;
		}
		else return false;
	}
	// -------------------------------------------------------------- Methods
	public boolean isValidResidue(Material m)
	{
		// This material can take m as a residue only if m's residue closure, which includes m
		// itself, has no repeats and never reaches this. Example: a.isValidResidue(a) is false,
		// and if b already leaves residue a, then a.isValidResidue(b) is false because b's closure
		// is {b, a}.
		Set<Material> residues = m.getResidues();
		return residues != null && !residues.contains(this);
	}
	/**
	 * True when no material is reached twice along the residue chain.
	 */
	public boolean hasValidResidues()
	{
		if (getResidues() != null) return true;
		return false;
	}
	public Set<Material> getResidues()
	{
		return getResidues(this);
	}
	/**
	 * Depth-first walk from root over each reaction's residue, tracked in an identity set. It
	 * returns null as soon as a material is popped a second time, which happens for a cycle and
	 * also when two paths reach one material. Example: root has two reactions that both leave
	 * residue B, so B is pushed twice and its second pop yields null. Otherwise the set holds root
	 * and every material reachable from it.
	 */
	private static Set<Material> getResidues(Material root)
	{
		Set<Material> closed = new IdentityHashSet<Material>();
		Stack<Material> open = new Stack<Material>();
		open.push(root);
		while (!open.isEmpty()) {
			Material m = open.pop();
			if (!closed.add(m)) return null;
			for (Reaction r : m.d_pyrolysis.getReactions()) {
				Material residue = r.d_byproducts.getResidue();
				if (residue != null) open.push(residue);
			}
		}
		return closed;
	}
	/**
	 * Is this a solid or liquid?
	 */
	public boolean isSolid()
	{
		// Neither this check nor isLiquid holds for a null pyrolysis or for another IPyrolysis
		// implementation.
		return d_pyrolysis instanceof SolidPyrolysis;
	}
	public boolean isLiquid()
	{
		return d_pyrolysis instanceof LiquidPyrolysis;
	}
	/**
	 * Get FYI info.
	 */
	public String getFYI()
	{
		return d_fyi;
	}
	/**
	 * Set FYI info.
	 */
	public void setFYI(String s)
	{
		d_fyi = s;
		changedEvt();
	}
	/**
	 * Get the pyrolysis reactions of this material.
	 *
	 * @return immutable pyrolysis.
	 */
	public IPyrolysis getPyrolysis()
	{
		return d_pyrolysis;
	}
	public void setPyrolysis(IPyrolysis pyr) {
		d_pyrolysis = pyr;
		changedEvt();
	}
	/**
	 * Get the thermal properties of this material.
	 *
	 * @return immutable thermal properties.
	 */
	public ThermalProps getThermalProps()
	{
		return d_thermalProps;
	}
	public void setThermalProps(ThermalProps tp)
	{
		d_thermalProps = tp;
		changedEvt();
	}
	public boolean takeDepSnapshot(DepSnapshot deps)
	{
		return deps.add(this, d_pyrolysis);
	}
	// -------------------------------------------------------- Msr Methods
	static
	{
		// Runs once at class initialization, so the capabilities are registered before any
		// Material measurement is created.
		registerMsrCaps();
	}
	private static void registerMsrCaps()
	{
		// Both capabilities use the density unit and differ in id, name and the last two codes,
		// which go unchanged to ObjectMsr.registerCaps.
		registerMsrCaps(MSR_MATL, Intl.__("Density"), UnitSystem.DENSITY, 0, 20906240);
		registerMsrCaps(MSR_SOLID_DENSITY, Intl.__("Solid Density"), UnitSystem.DENSITY, 1, 458753);
	}
	private static void registerMsrCaps(int id, String name, int loc, int qType, int aaoq)
	{
		ObjectMsr.registerCaps(Material.class, id, Intl.__("Material"), name, loc, qType, aaoq, false);
	}
	// ------------------------------------------------- IMsrProducer Implementation
	public List<ObjectMsr<Material>> getMeasurements()
	{
		return Util.getMeasurements(this, MAX_MSRS);
	}
	public ObjectMsr<Material> getMeasurement(int id)
	{
		// A fresh ObjectMsr is built on each call, and id is not checked against MAX_MSRS here.
		return new ObjectMsr<Material>(this, id);
	}
	public boolean invokesMixFrac()
	{
		for (Reaction reac : d_pyrolysis.getReactions())
		{
			// A reaction counts only when its fuel fraction is strictly positive; a material with
			// no reactions returns false.
			if (reac.d_byproducts.d_nuFuel > 0) return true;
		}
		return false;
	}
}
