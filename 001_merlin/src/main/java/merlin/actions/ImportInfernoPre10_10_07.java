/*
 * Reads a sectioned text stream line by line and turns it into floor geometry and agents in the
 * given MerlinData. Bracketed header lines choose the section. Node lines create named
 * GeomComposite objects, vertex lines fill a point list, and geommesh lines join three of those
 * points into a triangle that goes to the room chosen by the inherited findMergeGeom. Occupant
 * lines are held back and turned into agents only after the whole stream is read. The name map and
 * point list exist only during one parse call, so [verts] and [nodes] must come before [geommesh]
 * in the file.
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

public class ImportInfernoPre10_10_07 extends ImportInferno {
    public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Import16.gif"); //$NON-NLS-1$
    public static final UIHook UI_HOOK = new UIHook(new ImportInfernoPre10_10_07(), Intl.__("Import Inferno Pre 10/10/2007..."), ICON);
    
    private Map<String, Composite> d_nodeNameMap;
    private Map<String, EgressType> d_nodeGeomTypeMap;
    private List<Point3d> d_points;

    @Override
    protected void parse(final InputStream stream, final MerlinData data) {
	d_nodeGeomTypeMap = new HashMap<String, EgressType>();
	d_points = new ArrayList<Point3d>();
	d_nodeNameMap = new HashMap<String, Composite>();
	// -1 matches no case, so data lines before the first header go to the default branch and are
	// dropped.
	int section = -1;
	final Scanner scanner = new Scanner(stream);
	final List<String> occupantLines = new ArrayList<String>();
	// Scanner.hasNext() looks for a further token, so trailing lines holding only whitespace end
	// the loop without being read.
	while (scanner.hasNext()) {
	    String line = scanner.nextLine();
	    line = line.trim();
	    // Trimming comes first, so an indented "#" line is still skipped as a comment.
	    if (line.length() == 0 || line.startsWith("#")) { //$NON-NLS-1$
		continue;
	    }
	    // Headers must match the whole trimmed line, ignoring case, so "[Nodes]" switches section
	    // but "[nodes] extra" does not.
	    if (line.equalsIgnoreCase("[nodes]")) { //$NON-NLS-1$
		section = 0;
	    }
	    if (line.equalsIgnoreCase("[occupants]")) { //$NON-NLS-1$
		section = 1;
	    }
	    if (line.equalsIgnoreCase("[verts]")) { //$NON-NLS-1$
		section = 2;
	    }
	    if (line.equalsIgnoreCase("[vis]")) { //$NON-NLS-1$
		section = 5;
	    }
	    // Both [mesh] and [navmesh] map to section 3, whose lines are read and dropped.
	    if (line.equalsIgnoreCase("[mesh]")) { //$NON-NLS-1$
		section = 3;
	    }
	    if (line.equalsIgnoreCase("[navmesh]")) { //$NON-NLS-1$
		section = 3;
	    }
	    if (line.equalsIgnoreCase("[geommesh]")) { //$NON-NLS-1$
		section = 4;
	    }
	    if (line.equalsIgnoreCase("[param]")) { //$NON-NLS-1$
		section = 6;
	    }
	    // Any line starting with "[" is treated as a header and never parsed as data, even when it
	    // names no known section; the previous section then stays active.
	    if (line.startsWith("[")) { //$NON-NLS-1$
		System.out.println("reading " + line.replaceAll("[\\[\\]]", "")); //$NON-NLS-1$ //$NON-NLS-2$
	    } else {
		switch (section) {
		case 0:
		    parseNode(line, data);
		    break;
		case 1:
		    occupantLines.add(line);
		    break;
		case 2:
		    parseVert(line, data);
		    break;
		case 3:
		    break;
		case 4:
		    parseMeshTri(line, data);
		    break;
		case 5:
		    parseVis(line, data);
		    break;
		case 6:
		    parseParam(line, data);
		    break;
		default:
		}
	    }
	}
	// Occupants are parsed last, so agents are created only after all nodes and mesh triangles
	// have been added to the floor.
	for (final String line : occupantLines) {
	    parseOcc(line, data);
	}
	
	// Clearing the fields frees the per-file lookup state once the parse is done.
	d_nodeGeomTypeMap = null;
	d_points = null;
	d_nodeNameMap = null;
    }
    
    /**
     * parse a node definition from inferno translate it to a composite in Merlin.
     * 
     * @param line
     * @param data
     */
    private void parseNode(final String line, final MerlinData data) {
	// Splits on space, parentheses, comma and double quote, so the line "hall" (1,2) yields hall,
	// 1, 2, and only the first token is used.
	final String[] tokens = cleanSplit(line, "[ (,)\"]"); //$NON-NLS-1$
	final String name = tokens[0];
	final GeomComposite comp = new GeomComposite(name);
	// A repeated name replaces the earlier map entry, so mesh lines reach only the last composite,
	// yet both stay on the floor.
	d_nodeNameMap.put(name, comp);
	data.activeFloor().add(comp);
    }
    
    private void parseVis(final String line, final MerlinData data) {
	// ignore
    }
    
    /**
     * parse an occupant definition from an inferno file and translate to an Agent in Merlin.
     * 
     * @param line
     * @param data
     */
    private void parseOcc(final String line, final MerlinData data) {
	// A line needs at least five tokens, since tokens 2, 3 and 4 go to addOcc; tokens 1 and 5 to 9
	// are not imported.
	final String[] tokens = cleanSplit(line, "[ (,)\"]"); //$NON-NLS-1$
	final String name = tokens[0];
	// the optional occupant parameters are checked but not imported
	if (tokens.length > 5) {
	    if (!tokens[5].equals("*")) { //$NON-NLS-1$
	    }
	}
	if (tokens.length > 6) {
	    if (!tokens[6].equals("*")) { //$NON-NLS-1$
	    }
	}
	if (tokens.length > 9) {
	    if (!tokens[7].equals("*") && !tokens[8].equals("*") && !tokens[9].equals("*")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    }
	}
	// create an agent
	final OccProfile prof = (OccProfile) data.profiles.getMembers().iterator().next();
	final EgressAgent occ = new EgressAgent(prof);
	occ.setName(name);
	
	addOcc(data, occ, tokens[2], tokens[3], tokens[4]);
	
    }
    
    /**
     * parse an vertex definition from an inferno file.
     * 
     * @param line
     * @param data
     */
    private void parseVert(final String line, final MerlinData data) {
	// Whitespace or comma separates the values, so "1.5, 2, 0" gives the point (1.5, 2.0, 0.0);
	// tokens after the third are ignored.
	final String[] tokens = cleanSplit(line, "[\\s,]"); //$NON-NLS-1$
	final Point3d pt = new Point3d(Double.parseDouble(tokens[0]), 
		Double.parseDouble(tokens[1]), Double.parseDouble(tokens[2]));
	d_points.add(pt);
    }
    
    private void parseMeshTri(final String line, final MerlinData data) {
	// Token 0 is a node name, token 1 the type, and tokens 2 to 4 are zero-based positions in
	// d_points, counted in file order.
	final String[] tokens = cleanSplit(line, "[ (,)\"]"); //$NON-NLS-1$
	final String gn = tokens[0];
	final String type = tokens[1];
	// A type other than open, stair or goal leaves gt null, and it is passed on like that.
	EgressType gt = null;
	if (type.equalsIgnoreCase("open")) { //$NON-NLS-1$
	    gt = EgressType.OPEN;
	} else if (type.equalsIgnoreCase("stair")) { //$NON-NLS-1$
	    gt = EgressType.STAIR;
	} else if (type.equalsIgnoreCase("goal")) { //$NON-NLS-1$
	    gt = EgressType.OPEN;
	}
	final int i0 = Integer.parseInt(tokens[2]);
	final int i1 = Integer.parseInt(tokens[3]);
	final int i2 = Integer.parseInt(tokens[4]);
	// An unknown node name gives a null composite here.
	final Composite comp = d_nodeNameMap.get(gn);
	final Point3d p0 = d_points.get(i0);
	final Point3d p1 = d_points.get(i1);
	final Point3d p2 = d_points.get(i2);
	final EgressRoom mg = findMergeGeom(data, comp, gt, p0, p1, p2);
	// The triangle is added only when findMergeGeom returns a room and toTempRoom builds one.
	if (mg != null) {
	    final EgressRoom room = toTempRoom(p0, p1, p2);
	    if (room != null) {
		mg.add(room);
	    }
	}
    }
    
    private void parseParam(final String line, final MerlinData data) {
	// ignore
    }
    
    /**
     * Splits the string by the given regex and removes empty tokens.
     * 
     * @param inputStr
     * @param inputDelims
     * @return
     */
    private String[] cleanSplit(String inputStr, String inputDelims) {
	final String regex = inputDelims;
	// The split leaves empty strings where delimiters touch or lead the line: "a" (1) splits into
	// "", a, "", "", 1, which removeEmpty reduces to a, 1.
	return removeEmpty(inputStr.split(regex));
    }
    
    /**
     * returns the tokens with empty ones removed.
     * 
     * @param tokens
     * @return
     */
    private String[] removeEmpty(String[] tokens) {
	final List<String> l = new ArrayList<String>();
	for (final String t : tokens) {
	    if (t.length() > 0) {
		l.add(t);
	    }
	}
	return l.toArray(new String[l.size()]);
    }
}
