package eltabex.legacy_2006_2.domain;

import java.util.Collection;

/** Iterates over FDS objects and, depth first, over the members of every group. */
public class DeepFDSObjectIterator extends FDSObjectIterator {
	public DeepFDSObjectIterator(Collection<? extends FDSObject> objs) {
		super(objs, true);
	}

	/** The members of the group, not the group itself. */
	public DeepFDSObjectIterator(FDSComposite comp) {
		this(comp.toCollection());
	}
}
