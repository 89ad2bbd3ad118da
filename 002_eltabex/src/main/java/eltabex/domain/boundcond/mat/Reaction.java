/*
 * Base for all reactions. It holds the byproducts shared by solid and liquid reactions, compares
 * on them alone and reports them as its dependency. Subclasses add a rate and extend equals to
 * check it.
 */
package eltabex.domain.boundcond.mat;

import java.io.Serializable;

import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDependent;

/**
 * Immutable.
 */
public abstract class Reaction implements Serializable, IDependent
{
	static final long 		          serialVersionUID = 1L;
	public final ReacByproducts 	d_byproducts;
	// --------------------------------------------------------------------- Construction
	public Reaction()
	{
		// The default byproducts have zero fractions, no residue and a null heat.
		this(new ReacByproducts());
	}
	public Reaction(ReacByproducts byproducts)
	{
		d_byproducts = byproducts;
	}
	// ---------------------------------------------------------- Impl Methods
	public boolean takeDepSnapshot(DepSnapshot deps)
	{
		return deps.add(this, d_byproducts);
	}
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Reaction)) return false;
		Reaction r = (Reaction)o;
		if (d_byproducts.equals(r.d_byproducts))
			return true;
		else return false;
	}
}
