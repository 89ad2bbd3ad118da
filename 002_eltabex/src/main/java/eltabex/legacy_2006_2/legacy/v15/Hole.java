package eltabex.legacy_2006_2.legacy.v15;

import eltabex.legacy_2006_2.domain.Material;

/** A hole as stored before version 15: a block without materials. Read only to be converted. */
public class Hole extends eltabex.legacy_2006_2.legacy.v16.AlignedBlock {
	static final long serialVersionUID = 1L;

	private Hole() {
		super((Material) null);
	}
}
