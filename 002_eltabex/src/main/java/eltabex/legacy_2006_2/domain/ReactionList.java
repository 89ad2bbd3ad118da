package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import eltabex.legacy_2006_2.melvotra.util.Task;

/** The reactions of the model by ID. */
public class ReactionList extends APyroList<Reaction> implements Serializable {
	static final long serialVersionUID = 1L;

	public ReactionList() {
		super(Reaction.class);
	}

	protected String getKey(Reaction r) {
		return r.getName();
	}

	protected Task taskSetKey(Reaction r, String name) {
		return null;
	}
}
