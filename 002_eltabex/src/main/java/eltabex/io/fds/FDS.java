package eltabex.io.fds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import eltabex.PyroMod;
import eltabex.io.fds.v5.parsers.FDS5Parser;
import eltabex.io.fds.v5.renderers.FDS5Renderer;

/**
 * Static class which represents utility methods for generating parsers and renderers for FDS, and determining FDS versions.
 *
 */
public class FDS
{
	/**
	 * Represents FDS4 enum/flag value.
	 */
	public static final int V4 = 4;
	
	/**
	 * Represents FDS5 enum/flag value.
	 */
	public static final int V5 = 5;
	
	/**
	 * Represents an unknown/invalid FDS version enum/flag value.
	 */
	public static final int VUNKNOWN = -1;
	
	/**
	 * Generates a new FDS parser for the most recent version of FDS that IO is supported for.
	 * @return A new FDS parser.
	 */
	public static FDSParser newParser()
	{
		return newParser(FDS.V5);
	}
	
	/**
	 * Generates a new FDS parser for the FDS version implied by the file extension.
	 * @param filename The filename for the FDS data that is being parsed. Used for extension based FDS version detection.
	 * @return A new FDS parser, or <b>null</b> if the version is not supported.
	 */
	public static FDSParser newParser(String filename)
	{
		// A .data name maps to V4, which has no parser, so this returns null, as does any other
		// extension.
		return newParser(getVersionFromFilename(filename));
	}
	
	/**
	 * Generates a new FDS parser for the specified FDS version.
	 * @param version The FDS version.
	 * @return A new FDS parser.
	 */
	public static FDSParser newParser(int version)
	{
		switch (version)
		{
			case FDS.V5:
				return new FDS5Parser();
		}
		return null;
	}

	/**
	 * Generates a new FDS renderer for the most recent version of FDS that IO is supported for.
	 * @param model The pyro model data to render.
	 * @return A new FDS renderer.
	 */
	public static FDSRenderer newRenderer(PyroMod model)
	{
		return newRenderer(model, FDS.V5);
	}
	
	/**
	 * Generates a new FDS renderer for the specified FDS version.
	 * @param model The pyro model data to render.
	 * @param version The FDS version.
	 * @return A new FDS renderer.
	 */
	public static FDSRenderer newRenderer(PyroMod model, int version)
	{
		switch (version)
		{
			case FDS.V5:
				return new FDS5Renderer(model);
		}
		// Only V5 has a renderer, and any other version yields null.
		return null;
	}
	
	/**
	 * Determines the FDS version from the file extension.
	 * @param filename The file name to check.
	 * @return {@link FDS#V4}, {@link FDS#V5}, or {@link FDS#VUNKNOWN}.
	 */
	private static int getVersionFromFilename(String filename)
	{
		// Extension matching is case-sensitive, so a name with no dot, or one ending in ".FDS", is
		// VUNKNOWN.
		int extIx = filename.lastIndexOf('.');
		if (extIx >= 0)
		{
			String extension = filename.substring(extIx);
			if (extension.equals(".data"))
				return FDS.V4;
			else if (extension.equals(".fds"))
				return FDS.V5;
		}
		return FDS.VUNKNOWN;
	}
	
	/**
	 * Guesses the FDS version of a file from its extension and content.
	 * @param filename The file to check.
	 * @return {@link FDS#V4}, {@link FDS#V5}, or {@link FDS#VUNKNOWN}.
	 */
	public static int classify(String filename)
	{
		int scoreFDS4 = classifyScoreFDS4(filename);
		int scoreFDS5 = classifyScoreFDS5(filename);
		
		// A tie, including both scores being zero, yields VUNKNOWN. Each score is one point for
		// the matching extension plus one per distinct keyword found, so a .fds file containing
		// &MESH and &DEVC scores 3.
		if (scoreFDS4 > 0 && scoreFDS4 > scoreFDS5)
			return FDS.V4;
		else if (scoreFDS5 > 0 && scoreFDS5 > scoreFDS4)
			return FDS.V5;
		else
			return FDS.VUNKNOWN;
	}
	
	/**
	 * Analyzes a file to determine if it most likely is a FDS v4 data file.
	 * @param filename The file to check.
	 * @return The number of significant characteristics found that make the file look like a FDS v4 data file; zero means none were found.
	 */
	private static int classifyScoreFDS4(String filename)
	{
		int total = 0;
		
		if (filename.endsWith(".data"))
			total++;
		
		File f = new File(filename);
		total += findInFile(f, "&GRID", "&HEAT", "&PDIM", "&PIPE", "&PL3D", "&SPRK", "&THCP");
		
		return total;
	}
	
	/**
	 * Analyzes a file to determine if it most likely is a FDS v5 data file.
	 * @param filename The file to check.
	 * @return The number of significant characteristics found that make the file look like a FDS v5 data file; zero means none were found.
	 */
	private static int classifyScoreFDS5(String filename)
	{
		int total = 0;
		
		if (filename.endsWith(".fds"))
			total++;
		
		File f = new File(filename);
		total += findInFile(f, "&CLIP", "&CTRL", "&DEVC", "&DUMP", "&MATL", "&MESH", "&PROF", "&PROP", "&TABL", "&ZONE");
		
		return total;
	}
	
	/**
	 * Returns how many distinct needles occur anywhere in the file, each counted once, and stops
	 * reading once all are found. If opening or reading fails, the stack trace is printed and the
	 * count so far is returned, zero when the file could not be opened.
	 */
	private static int findInFile(File f, String... needles)
	{
		List<String> toFind = new ArrayList<String>();
		for (String needle : needles)
			toFind.add(needle);
		
		Scanner s = null;
		
		try
		{
			s = new Scanner(f);
			List<String> found = new ArrayList<String>();
			
			while (s.hasNextLine() && !toFind.isEmpty())
			{
				String line = s.nextLine();
				
				found.clear();
				for (String str : toFind)
					if (line.contains(str))
						found.add(str);
				toFind.removeAll(found);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			if (s != null)
				s.close();
		}
		
		return needles.length - toFind.size();
	}
}
