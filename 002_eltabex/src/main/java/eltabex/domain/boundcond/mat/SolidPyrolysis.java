/*
 * A solid's pyrolysis model: an optional heat of combustion and any number of SolidReactions, none
 * by default.
 */
package eltabex.domain.boundcond.mat;

import java.util.ArrayList;
import java.util.Collection;

import eltabex.domain.dependencies.DepSnapshot;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 *
 * Immutable
 *
 */
public class SolidPyrolysis implements IPyrolysis
{
	static final long serialVersionUID = 1L;
	// -------------------------------------------------------------------- Fields
	public final UnitDouble d_heatOfCombustion;
	private final Collection<SolidReaction> d_reactions;
	// ------------------------------------------------------------- Construction
	public SolidPyrolysis()
	{
		// Defaults to a null heat of combustion and an empty ArrayList of reactions.
		this(null, new ArrayList<SolidReaction>());
	}
	public SolidPyrolysis(UnitDouble heatOfCombustion,
			Collection<SolidReaction> reactions)
	{
		d_heatOfCombustion = heatOfCombustion;
		// The collection is stored as passed, and getReactions returns that same object, so
		// changes made through any reference to it show up here.
		d_reactions = reactions;
	}
	// ---------------------------------------------------------------- Impl Methods
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof SolidPyrolysis)) return false;
		SolidPyrolysis py = (SolidPyrolysis)o;
		// Collection equality decides the reactions; for a List such as the default ArrayList,
		// that also requires the same order.
		if (theUtil.equal(d_heatOfCombustion, py.d_heatOfCombustion) &&
				d_reactions.equals(py.d_reactions))
		{
			return true;
		}
		else return false;
	}
	public Collection<SolidReaction> getReactions()
	{
		return d_reactions;
	}
	public boolean takeDepSnapshot(DepSnapshot deps)
	{
		// The whole reaction collection is handed to deps.add as the dependency.
		return deps.add(this, d_reactions);
	}
}
