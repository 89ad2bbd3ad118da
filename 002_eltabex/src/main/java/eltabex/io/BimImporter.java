/*
 * Reads a sectioned text file of building elements and merges it into the model held by the
 * Serialized argument. open reads the file line by line, switches section on bracketed headers,
 * and hands each data line to a parser that tokenizes it. Groups and materials are collected in
 * file order, and solids and holes look up their parent group and material by that order, so those
 * sections must come before the rows that refer to them. After reading, child groups are attached
 * to their parents, the materials go to the surface manager and the top-level groups become
 * obstructions.
 */
package eltabex.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.Serialized;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.Obstruction;

import melvotra.geometry.objs.AABoxGeom;

public class BimImporter
{
	/**
	 * Section codes held in parseType; while it is still -1 before the first header, data lines
	 * match no case and are ignored.
	 */
	private static final int PT_GROUPS = 0;
	private static final int PT_MATERIALS = 1;
	private static final int PT_WALLS = 2;
	private static final int PT_SLABS = 3;
	private static final int PT_FURNISHINGS = 4;
	private static final int PT_HOLES = 5;
	
	public static void open(Serialized ser, String filename) throws IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader(filename));
		
		// Surface given to solids whose material index is -1.
		Surface defSurf = ser.surfmgr.get("INERT");
		int parseType = -1;
		// Holds each group's parent index until the whole file is read; keyed by reference, so
		// each group object is its own entry whatever its equals method returns.
		Map<FDSComposite, Integer> groupParentMap = new IdentityHashMap<FDSComposite, Integer>();
		List<FDSComposite> groups = new ArrayList<FDSComposite>();
		List<Surface> surfaces = new ArrayList<Surface>();
		List<FDSObject> walls = new ArrayList<FDSObject>();
		List<FDSObject> holes = new ArrayList<FDSObject>();
		List<FDSObject> furnishings = new ArrayList<FDSObject>();
		List<FDSObject> slabs = new ArrayList<FDSObject>();
		
		int lineno = 0;
		
		try
		{
			String line;
			
			while((line = reader.readLine()) != null)
			{
				lineno++;
				// Trimming lets headers and blank lines carry surrounding whitespace.
				line = line.trim();
				
				if(line.equals("[groups]"))
				{
					parseType = PT_GROUPS;
				}
				else if(line.equals("[materials]"))
				{
					parseType = PT_MATERIALS;
				}
				else if(line.equals("[walls]"))
				{
					parseType = PT_WALLS;
				}
				else if(line.equals("[slabs]"))
				{
					parseType = PT_SLABS;
				}
				else if(line.equals("[furnishings]"))
				{
					parseType = PT_FURNISHINGS;
				}
				else if(line.equals("[holes]"))
				{
					parseType = PT_HOLES;
				}
				else if(line.length() > 0) // Non-empty lines only
				{
					// A nonempty line that is not one of the known headers is parsed as a row of
					// the current section, so an unknown header such as [doors] fails to tokenize
					// and aborts the import.
					switch(parseType)
					{
					case PT_GROUPS:
					{
						FDSComposite group = parseGroup(line, groupParentMap);
						
						if(group != null)
						{
							groups.add(group);
						}
						
						break;
					}
					case PT_MATERIALS:
					{
						Surface surf = parseMaterial(line);
						
						if(surf != null)
						{
							surfaces.add(surf);
						}
						
						break;
					}
					case PT_WALLS:
					{
						FDSObject obj = parseSolid(line, groups, defSurf, surfaces);
						
						if(obj != null)
						{
							walls.add(obj);
						}
						
						break;
					}
					case PT_SLABS:
					{
						FDSObject obj = parseSolid(line, groups, defSurf, surfaces);
						
						if(obj != null)
						{
							slabs.add(obj);
						}
						
						break;
					}
					case PT_FURNISHINGS:
					{
						FDSObject obj = parseSolid(line, groups, defSurf, surfaces);
						
						if(obj != null)
						{
							furnishings.add(obj);
						}
						
						break;
					}
					case PT_HOLES:
					{
						FDSObject obj = parseHole(line, groups);
						
						if(obj != null)
						{
							holes.add(obj);
						}
						
						break;
					}
					}
				}
			}
		}
		catch(IOException e)
		{
			// Any IOException from reading or parsing is rethrown with the count of lines read so
			// far, which is the line being parsed; other exceptions, such as an out-of-range
			// parent or material index, pass through without it.
			throw new IOException(String.format(Intl.__("Error on line %d: %s"), lineno, e.getMessage()));
		}
		finally
		{
			// Closed on success and on failure.
			reader.close();
		}
		
		List<FDSComposite> rootGroups = new ArrayList<FDSComposite>();
		
		// Add children to parents
		for(Map.Entry<FDSComposite, Integer> entry : groupParentMap.entrySet())
		{
			// Parent -1 marks a top-level group; any other value is a position in groups, e.g.
			// with groups A then B read in that order, the row 1: 0 "B" places B inside A. Because
			// this runs after the whole file is read, a group may name a parent listed later in
			// the section.
			if(entry.getValue() == -1)
			{
				rootGroups.add(entry.getKey());
			}
			else
			{
				groups.get(entry.getValue()).taskAdd(entry.getKey()).run();
			}
		}
		
		// Add surfaces to surface manager
		ser.surfmgr.taskAddAll(surfaces).run();
		
		// Add groups to obstruction area
		ser.obstructions.taskAddAll(rootGroups).run();
	}
	
	/**
	 * Numbers come back as TT_NUMBER with the value in nval, double-quoted text as one token of
	 * type '"' with the text in sval, and other characters such as ':' as their own character
	 * code.
	 */
	private static StreamTokenizer newTokenizer(String line)
	{
		StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(line));
		tokenizer.eolIsSignificant(false);
		tokenizer.lowerCaseMode(false);
		tokenizer.parseNumbers();
		tokenizer.quoteChar('"');
		
		return tokenizer;
	}
	
	/**
	 * Consumes exactly one token and fails on any other type, so every row must list its fields in
	 * fixed order with none optional.
	 */
	private static void checkToken(StreamTokenizer tok, int expectedType) throws IOException
	{
		int type = tok.nextToken();
		
		if(type != expectedType)
		{
			throw new IOException(Intl.__("Could not read file"));
		}
	}
	
	private static String readString(StreamTokenizer tok) throws IOException
	{
		checkToken(tok, '"');
		return tok.sval;
	}
	
	private static double readDouble(StreamTokenizer tok) throws IOException
	{
		checkToken(tok, StreamTokenizer.TT_NUMBER);
		return tok.nval;
	}
	
	private static int readInt(StreamTokenizer tok) throws IOException
	{
		checkToken(tok, StreamTokenizer.TT_NUMBER);
		// Numeric tokens are doubles; the cast truncates toward zero, so 2.9 reads as 2.
		return (int)tok.nval;
	}
	
	private static void skipChar(StreamTokenizer tok, char c) throws IOException
	{
		checkToken(tok, c);
	}
	
	/**
	 * Row layout: a number that is read and discarded, a colon, the parent index and a quoted
	 * name. Since that first number is discarded, later rows refer to this group by its position
	 * in groups, not by that number.
	 */
	private static FDSComposite parseGroup(String line, Map<FDSComposite, Integer> groupParentMap) throws IOException
	{
		StreamTokenizer tok = newTokenizer(line);
		readInt(tok);
		skipChar(tok, ':');
		int parentid = readInt(tok);
		String name = readString(tok);
		
		FDSComposite group = new FDSComposite(name);
		groupParentMap.put(group, parentid);
		
		return group;
	}
	
	/**
	 * Same layout without a parent index; solids refer to the material by its position in
	 * surfaces, and the surface reaches the surface manager only when open finishes.
	 */
	private static Surface parseMaterial(String line) throws IOException
	{
		StreamTokenizer tok = newTokenizer(line);
		readInt(tok);
		skipChar(tok, ':');
		String name = readString(tok);
		
		Surface surf = new Surface(name);

		return surf;
	}
	
	/**
	 * Six numbers in min then max pairs for x, then y, then z; e.g. 0 5 0 0.2 0 3 is a box 5 by
	 * 0.2 by 3.
	 */
	private static AABoxGeom readGeom(StreamTokenizer tok) throws IOException
	{
		double minx = readDouble(tok);
		double maxx = readDouble(tok);
		double miny = readDouble(tok);
		double maxy = readDouble(tok);
		double minz = readDouble(tok);
		double maxz = readDouble(tok);
		
		return new AABoxGeom(new Point3d(minx, miny, minz), new Point3d(maxx, maxy, maxz), 0);
	}
	
	/**
	 * Row layout: number, colon, parent index, quoted name, material index (-1 for the default
	 * surface), then the six box numbers.
	 */
	private static FDSObject parseSolid(String line, List<FDSComposite> groups, Surface defSurf, List<Surface> surfaces) throws IOException
	{
		StreamTokenizer tok = newTokenizer(line);
		
		readInt(tok);
		skipChar(tok, ':');
		int parentid = readInt(tok);
		String name = readString(tok);
		int matlid = readInt(tok);
		AABoxGeom geom = readGeom(tok);
		
		Surface surf = (matlid != -1) ? surfaces.get(matlid) : defSurf;
		
		FDSObject obj = new Obstruction(name, geom, new Surface[]{surf});
		
		if(parentid != -1)
		{
			// The solid joins its parent while the file is still being read, so the parent group
			// must already be in groups.
			groups.get(parentid).taskAdd(obj).run();
			return obj;
		}
		
		return null;
	}
	
	/**
	 * Same layout as a solid without the material index; the result is a Hole rather than an
	 * Obstruction.
	 */
	private static FDSObject parseHole(String line, List<FDSComposite> groups) throws IOException
	{
		StreamTokenizer tok = newTokenizer(line);
		
		readInt(tok);
		skipChar(tok, ':');
		int parentid = readInt(tok);
		String name = readString(tok);
		AABoxGeom geom = readGeom(tok);
		
		FDSObject obj = new Hole(name, geom);
		
		if(parentid != -1)
		{
			groups.get(parentid).taskAdd(obj).run();
			return obj;
		}
		
		return null;
	}
}
