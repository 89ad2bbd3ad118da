/*
 * Describes what a reaction yields: fuel, water and residue fractions, an optional residue
 * material and a heat of reaction. Through the residue one material depends on another, so this
 * class can check for residue cycles and can filter out replacement candidates that would form
 * one. taskReplaceDep builds an undoable task that swaps the residue and adjusts its fraction. The
 * residue and its fraction are the only non-final fields.
 */
package eltabex.domain.boundcond.mat;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * The products of a reaction.
 */
public class ReacByproducts implements IDirectDependent, Serializable
{
	// ---------------------------------------------------------------------- Constants
	static final long serialVersionUID = 1L;
	// ---------------------------------------------------------------------- Fields
	public final double d_nuFuel;
	public final double d_nuWater;
	public       double d_nuResidue;

	private       Material d_residue;
	public final UnitDouble      d_heat;
	// --------------------------------------------------------------- Construction
	public ReacByproducts()
	{
		this(0., 0., 0., null, null);
	}
	public ReacByproducts(double nFuel, double nWater, double nResidue,
		Material residue, UnitDouble heat)
	{
		// The fractions may sum to at most one, with a small allowance for rounding, e.g. 0.3 +
		// 0.3 + 0.4. This is checked only when assertions are enabled.
		assert (nFuel + nWater + nResidue) <= 1.000001;
		d_nuFuel = nFuel;
		d_nuWater = nWater;
		d_nuResidue = nResidue;
		// A residue material is kept only for a positive residue fraction; with nResidue 0, any
		// residue argument is dropped and null is stored.
		if (d_nuResidue > 0) {
			assert residue != null;
			d_residue = residue;
		}
		else d_residue = null;
		d_heat = heat;
	}
	// ------------------------------------------------------------------- Impl
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ReacByproducts)) return false;
		ReacByproducts r = (ReacByproducts)o;
		if (d_nuFuel == r.d_nuFuel &&
				d_nuWater == r.d_nuWater &&
				d_nuResidue == r.d_nuResidue &&
				theUtil.equal(d_residue, r.d_residue) &&
				theUtil.equal(d_heat, r.d_heat))
		{
			return true;
		}
		else return false;
	}
	public Material getResidue()
	{
		return d_residue;
	}
	/**
	 * Does the given residue create a cycle?
	 *
	 * Recursive.
	 */
	public boolean residueCreatesCycle(Material residue)
	{
		// Walks each reaction of the candidate, and by recursion the reactions of every residue
		// below it, looking for this very byproducts object by identity. Finding it means the
		// candidate already leads back to the reaction that owns this, so making it the residue
		// would close a loop.
		for (Reaction reac : residue.getPyrolysis().getReactions()) {
			ReacByproducts byproducts = reac.d_byproducts;
			if (byproducts == this) return true;
			if (byproducts.d_residue != null) {
				if (residueCreatesCycle(byproducts.d_residue)) return true;
			}
		}
		return false;
	}
	public boolean takeDepSnapshot(DepSnapshot deps)
	{
		return deps.add(this, d_residue);
	}
	@SuppressWarnings("unchecked")
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> replacements)
	{
		// First drops every candidate that is not a Material, then every one that would form a
		// cycle; a null entry that survives the type filter is kept.
		Util.removeAllNotOfType(replacements, Material.class, false);
		Iterator<T> replit = replacements.iterator();
		while (replit.hasNext()) {
			Material residue = (Material)replit.next();
			if (residue == null || !residueCreatesCycle(residue))
				continue;
			replit.remove();
		}
	}
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement)
	{
		// Returning null means the object being replaced is not the current residue (compared by
		// identity), so there is nothing to do.
		if (old != d_residue) return null;
		else return new AUndoableTask() {
			private double d_oldNu;

			public void undo()
			{
				// Restores the residue passed as old together with the fraction that run saved, so
				// run must have been called first.
				d_residue = (Material)old;
				d_nuResidue = d_oldNu;
			}
			public void run()
			{
				// The old fraction is saved before any change so undo can restore it. A null
				// replacement zeroes the fraction, so a positive fraction still implies that a
				// residue is set.
				d_oldNu = d_nuResidue;
				d_residue = (Material)replacement;
				if (d_residue == null) d_nuResidue = 0;
			}
		};
	}
}
