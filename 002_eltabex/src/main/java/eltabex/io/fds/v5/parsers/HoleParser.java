/*
 * Turns each HOLE record into a Hole object with box geometry, colour, evacuation settings and an
 * input connection named by DEVC_ID or CTRL_ID. That connection is registered with the shared
 * PinConnParser before the hole is added.
 */
package eltabex.io.fds.v5.parsers;

import java.awt.Color;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.geom.Hole;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.geometry.objs.AABoxGeom;

public class HoleParser extends AFDSObjParser {

	private final PinConnParser d_pinConns;

	public HoleParser(	FDS5ParsingInfo parsingInfo,
						PinConnParser pinConns) {

		super(parsingInfo);

		d_pinConns = pinConns;
	}

	public void getRecordTypes(Set<String> types) {
		types.add("HOLE");
	}

	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
   	}

	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		
		String name = generateName(rec, Intl.__("Hole"));

		AABoxGeom geom = parseXBGeom(rec, "HOLE", "XB", true);

		Hole hole = new Hole(name, geom);

		Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
		// Compared by identity with the INVISIBLE_COLOR constant. Such a hole is hidden and given
		// a single null colour instead of the parsed value.
		if (color == INVISIBLE_COLOR) {
			hole.setVisible(false);
			hole.setColors(new Color[] {null});
		}
		else {
			hole.setColors(color);
		}

		hole.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));

		markSingleInputForRetrieval(	rec, hole, d_pinConns,
										"DEVC_ID", "CTRL_ID");

		addObject(hole);

		return true;
	}
}
