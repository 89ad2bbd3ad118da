/*
 * Reads a sectioned text file line by line and rebuilds egress geometry and occupants on the
 * active floor. Section headers switch a state that routes each data line to a parser. Node lines
 * create named composites, vert lines store points by id, mesh lines turn vertex triples into room
 * faces under their node, and occupant lines are held back until the end. Three maps shared by the
 * parsers live only for one parse call, so nodes and verts must come before the mesh lines that
 * name them.
 */
package merlin.actions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.swing.Icon;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.EgressAgent;
import merlin.data.EgressRoom;
import merlin.data.EgressType;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.OccProfile;

public class ImportInerno6686 extends ImportInferno {
	public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Import16.gif");
	public static final UIHook UI_HOOK = new UIHook(new ImportInerno6686(), Intl.__("Import Inferno 6686..."), ICON);

	/**
	 * Keyed by the ids in the file; the three maps are filled and read only during parse and
	 * nulled afterwards.
	 */
	private Map<String, Composite> d_nodeNameMap;
	/**
	 * Holds OPEN or STAIR per node id. Node types other than open, goal and stair leave no entry,
	 * so findMergeGeom gets null for them.
	 */
	private Map<String, EgressType> d_nodeGeomTypeMap;
	private Map<String, Point3d> d_pointMap;

	@Override
	protected void parse(InputStream in, MerlinData data) {
		// The state stays -1 until the first known header, so lines before it fall to the default
		// case and are dropped. A header not in the list keeps the previous state, so its lines go
		// to the previous section's parser.
		int state = -1;

		d_nodeGeomTypeMap = new HashMap<String, EgressType>();
		d_pointMap = new HashMap<String, Point3d>();
		d_nodeNameMap = new HashMap<String, Composite>();

		// add the occupants last by scanning them after the full file has been read
		List<String> occLines = new ArrayList<String>();

		Scanner scanner = new Scanner(in);

		while (scanner.hasNext()) {
			String line = scanner.nextLine().trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}

			// HACK search
			if (line.equalsIgnoreCase("[nodes]")) {
				state = 0;
			}

			// HACK search
			if (line.equalsIgnoreCase("[occupants]")) {
				state = 1;
			}

			// HACK search
			if (line.equalsIgnoreCase("[verts]")) {
				state = 2;
			}

			// HACK search
			if (line.equalsIgnoreCase("[vis]")) {
				state = 4;
			}

			// HACK search
			if (line.equalsIgnoreCase("[mesh]")) {
				state = 3;
			}

			// HACK search
			if (line.equalsIgnoreCase("[param]")) {
				state = 6;
			}

			// section header lines carry no data
			if (line.startsWith("[")) {
				continue;
			}

			switch (state) {
			case 0:
				parseNode(line, data);
				break;
			case 1:
				occLines.add(line);
				break;
			case 2:
				parseVert(line);
				break;
			case 3:
				parseMeshTri(line, data);
				break;
			case 4:
				parseDirTo(line);
				break;
			case 6:
				parseParam(line);
				break;
			default:
				break;
			}
		}

		// add the occupants last
		for (String line : occLines) {
			parseOcc(line, data);
		}

		// release maps
		d_nodeGeomTypeMap = null;
		d_pointMap = null;
		d_nodeNameMap = null;
	}

	private void parseNode(String line, MerlinData data) {
		// Splits on spaces, parentheses, commas and quotes. For example, n1 ("open") gives "n1"
		// and "open" once the empty pieces are removed.
		String[] tokens = cleanSplit(line, "[ (,)\"]");

		String id = tokens[0], sType = tokens[1];
		if (sType.equalsIgnoreCase("open")) {
			d_nodeGeomTypeMap.put(id, EgressType.OPEN);
		}
		else if (sType.equalsIgnoreCase("stair")) {
			d_nodeGeomTypeMap.put(id, EgressType.STAIR);
		}
		else if (sType.equalsIgnoreCase("goal")) {
			// goal maps to OPEN, the same as open.
			d_nodeGeomTypeMap.put(id, EgressType.OPEN);
		}

		GeomComposite comp = new GeomComposite(id);
		d_nodeNameMap.put(id, comp);

		// Every node gets a composite on the active floor, whatever its type. A repeated id
		// replaces the map entry, but both composites stay on the floor.
		data.activeFloor().add(comp);
	}

	private void parseOcc(String line, MerlinData data) {
		String[] tokens = cleanSplit(line, "[ (,)\"]");

		String id = tokens[0], sNodeID = tokens[1];

		// TODO support multiple profiles?
		OccProfile occProfile = (OccProfile) data.profiles.getMembers().iterator().next();
		EgressAgent ea = new EgressAgent(occProfile);

		ea.setName(id);

		// addOcc's result is ignored, so an occupant with no valid room location is dropped
		// without notice.
		addOcc(data, ea, tokens[2], tokens[3], tokens[4]);
	}

	private void parseVert(String line) {
		String[] tokens = cleanSplit(line, "[ (,)\"]");

		Point3d pt = new Point3d(Double.parseDouble(tokens[1]), Double.parseDouble(tokens[2]),
				Double.parseDouble(tokens[3]));
		// For example, v3 (1.0, 2.0, 0.0) maps "v3" to (1, 2, 0); a repeated id overwrites the
		// earlier point.
		d_pointMap.put(tokens[0], pt);
	}

	private void parseMeshTri(String s, MerlinData data) {
		String[] tokens = cleanSplit(s, "[ (,)\"]");

		// An unknown node id yields null here, and comp.getName() below then throws, which aborts
		// the whole import through run's catch.
		Composite comp = d_nodeNameMap.get(tokens[0]);

		Point3d pt0 = d_pointMap.get(tokens[1]);
		Point3d pt1 = d_pointMap.get(tokens[2]);
		Point3d pt2 = d_pointMap.get(tokens[3]);

		// Gets the node's existing room that has a face in the triangle's plane, or a new room
		// built from the triangle. The triangle is then added to it as its own room; triangles
		// that cannot form a face are skipped.
		EgressRoom g = findMergeGeom(data, comp, d_nodeGeomTypeMap.get(comp.getName()), pt0, pt1, pt2);
		if (g != null) {
			EgressRoom g2 = toTempRoom(pt0, pt1, pt2);
			if (g2 != null) {
				g.add(g2);
			}
		}
	}

	/**
	 * Lines of the param and vis sections end here and have no effect.
	 */
	private void parseParam(String s) {
		// ignore
	}

	private void parseDirTo(String s) {
		// ignore
	}

	private String[] cleanSplit(String line, String regex) {
		String[] tokens = line.split(regex);
		tokens = removeEmpty(tokens);

		return tokens;
	}

	/**
	 * Drops the empty strings that split leaves between adjacent delimiters, keeping the order of
	 * the rest.
	 */
	private String[] removeEmpty(String[] tokens) {
		List<String> lst = new ArrayList<String>();
		for (String s : tokens) {
			if (s.length() > 0) {
				lst.add(s);
			}
		}

		return lst.toArray(new String[lst.size()]);
	}
}
