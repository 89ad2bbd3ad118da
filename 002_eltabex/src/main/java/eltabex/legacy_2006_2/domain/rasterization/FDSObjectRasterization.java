package eltabex.legacy_2006_2.domain.rasterization;

import java.util.List;

import javax.vecmath.Point3i;

import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.melvotra.rasterization.IRasterization;

/** The cells of one grid that a face of an FDS object covers, and what fills them. */
public class FDSObjectRasterization implements IRasterization<FDSObject> {
	private final FDSObject d_obj;
	private final Grid d_grid;
	private final IFDSFragGenerator d_gen;
	private final List<Point3i> d_cells;

	public FDSObjectRasterization(FDSObject obj, Grid grid, IFDSFragGenerator gen, List<Point3i> cells) {
		d_obj = obj;
		d_grid = grid;
		d_gen = gen;
		d_cells = cells;
	}

	public FDSObject getObject() {
		return d_obj;
	}

	public Grid getGrid() {
		return d_grid;
	}

	public Iterable<Point3i> getCells() {
		return d_cells;
	}

	public IFDSFragGenerator getFragGenerator() {
		return d_gen;
	}
}
