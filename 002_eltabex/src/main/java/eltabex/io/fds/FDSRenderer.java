package eltabex.io.fds;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.texture.Texture;
import eltabex.domain.texture.TextureDB;
import eltabex.domain.texture.TextureInfo;
import eltabex.io.GE1File;

import melvotra.util.FilteredCollection;

public abstract class FDSRenderer {
	private final PyroMod d_model;
	
	
	/**
	 * Gathers everything to write. Each output list object is added ahead of its own entries,
	 * evacuation lists only when evacuation is enabled, and anything not enabled for FDS is
	 * filtered out at the end.
	 */
	private Collection<IPyroObject> collectPyroObjects() {
		Collection<IPyroObject> objs = new ArrayList<IPyroObject>();
		//  add many objects to render:
		objs.add(d_model.getSimParams());
		objs.addAll(d_model.getFDSObjectManager().toCollection());
		objs.addAll(d_model.getGridManager().toCollection());
		objs.addAll(d_model.getZoneMgr().sortByName());
		objs.addAll(d_model.getExSpecList().sortByName());
		//  only the active reaction is written
		Reaction activeReac = d_model.getReactions().getActiveReaction();
		// No active reaction means no reaction record at all, not a default one.
		if(activeReac != null) {
			objs.add(activeReac);
		}
		objs.addAll(d_model.getDevices().sortByName());
		objs.add(d_model.getBoundaryOutput());
		objs.add(d_model.getPlot3d());
		//  go through all the output lists and add them, too:
		objs.add(d_model.getIsofList());
		objs.addAll(d_model.getIsofList().toCollection());
		objs.add(d_model.getProfList());
		objs.addAll(d_model.getProfList().sortByName());
		objs.add(d_model.getSlcfList());
		objs.addAll(d_model.getSlcfList().sortByName());
		objs.addAll(d_model.getMsrStatMgr().toCollection());
		// FDS Evac Objects
		if(d_model.getFdsEvacEnabled() == true) {
			objs.addAll(d_model.getPersList().toCollection());
			objs.addAll(d_model.getExitList().toCollection());
			objs.addAll(d_model.getEvacList().toCollection());
			objs.addAll(d_model.getEntrList().toCollection());
			objs.addAll(d_model.getEvhoList().toCollection());
			objs.addAll(d_model.getDoorList().toCollection());
			objs.addAll(d_model.getCorrList().toCollection());
			objs.addAll(d_model.getEvssList().toCollection());
		}
		//  take only the objects that are actually enabled
		//  for FDS
		objs = new FilteredCollection<IPyroObject>(
			objs,
			IPyroObject.class,
			new FDSEnabledFilter());
		return objs;
	}
	
	protected abstract void renderObjects(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs, DepSnapshot deps);
	protected abstract void renderFileForVersion(File file, FDSRenderProps props, Collection<? extends IPyroObject> objs, DepSnapshot deps) throws IOException;
	
	protected FDSRenderer(PyroMod model) {
		d_model = model;
	}
	
	protected PyroMod getModel() {
		return d_model;
	}
	
	/**
	 * Render a file, collecting up all objects that should be written to FDS.
	 *
	 * @param file The file to render to
	 * @param props The renderer properties
	 *
	 */
	public void renderFile(File file, FDSRenderProps props) throws IOException {
		renderFile(file, props, collectPyroObjects());
	}
	
	/**
	 * Render a file, including the given objects rather than finding it using
	 * collectPyroObjects.
	 * 
	 * @param file The file to render to
	 * @param props The renderer properties
	 * @param pyroObjects The collection of objects to render. 
	 */
	public void renderFile(File file, FDSRenderProps props, Collection<? extends IPyroObject> pyroObjects) throws IOException {

		//  this will hold all of the objects that the objects here depend on.
		//  we need this stuff (drawables, variables, etc.)
		DepSnapshot deps = collectDependedOns(pyroObjects);
		renderFileForVersion(file, props, pyroObjects, deps);
	}
	
	
	/**
	 * Render snapshots of all the objects to the IFDSRecordRenderer.
	 * 
	 * This also uses the internal collectPyroObjects to determine which objects
	 * are actually used.
	 * 
	 * @param props The renderer to render properties with.
	 */
	public void renderAllObjects(IFDSRecordRenderer props) {
		Collection<IPyroObject> allObjs = collectPyroObjects();
		
		// Goes through the two-argument overload so dependencies are gathered for exactly this
		// filtered set.
		renderObjects(props, allObjs);
	}

	/**
	 * Render snapshots of all the given objects to the IFDSRecordRenderer.
	 * 
	 * @param props The renderer to render properties with.
	 */
	public void renderObjects(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
		//  this will hold all of the objects that the objects here depend on.
		//  we need this stuff (drawables, variables, etc.)
		DepSnapshot deps = collectDependedOns(objs);
		
		renderObjects(props, objs, deps);
	}
	
	
	private static DepSnapshot collectDependedOns(Collection<? extends IPyroObject> objs) {
		DepSnapshot dp = DepSnapshot.collectAllReverse();
		//  the null object won't have any dependedOns
		dp.add(null, objs);
		// This runs after the add so the given objects' own entries are dropped once their
		// dependencies have been gathered.
		dp.removeMappings(objs);
		return dp;
	}
	
	/**
	 * Write ge1 to a file
	 * filename - String: name of geometry file i.e. "example.ge1"
	 * model - PyroMod that holds the FDS data
	 */
	protected static boolean writeGE1(File outDir, String filename, PyroMod model) throws IOException
	{
		return GE1File.writeFile(new File(outDir, filename).getAbsolutePath(), model);
	}
	
	/**
	 * Write the smokeview *.ini
	 * filename - String: name of the ini file i.e. "example.ini"
	 * writeGE1 - true adds the line "BLOCKLOCATION" to the *.ini file
	 */
	protected static void writeSmokeViewIni(File outDir, String filename, boolean writeGE1) throws IOException
	{
		// FileWriter truncates any existing file of this name.
		final PrintWriter iniWriter = new PrintWriter(
				new BufferedWriter(
					new FileWriter(
						new File(outDir, filename))));
		
		if(writeGE1 == true) {
			writeSVINIPref(iniWriter, "BLOCKLOCATION", 5);
		}
		writeSVINIPref(iniWriter, "SHOWNORMALWHENSMOOTH", 1);
		writeSVINIPref(iniWriter, "SHOWALLTEXTURES", 1);
		
		iniWriter.close();
	}
	
	/**
	 * Each preference takes two lines, the name and then its value.
	 */
	private static void writeSVINIPref(final PrintWriter writer, final String pref, final Object value) {
		writer.println(pref);
		writer.println(value.toString());
	}

	protected static void copyTextures(TextureDB texDB, File outDir, Collection<? extends IPyroObject> objs) {
		// A TreeSet so that surfaces sharing a texture yield it once, visited in name order.
		Set<String> needed = new TreeSet<String>();
		for (IPyroObject o : objs) {
			if (o instanceof Surface) {
				final TextureInfo ti = ((Surface)o).getTextureInfo();
				if (ti != null) {
					String texname = ti.getTexID();
					needed.add(texname);
				}
			}
		}
		// what we have now in needed is the list of texture names
		for (String texname : needed) {
			assert texDB.names().contains(texname);
			// The output file is named after the default info's ID, not the name the surface asked
			// for.
			TextureInfo texinfo = texDB.getDefaultInfo(texname);
			if (texinfo == null) continue;
			final String texID = texinfo.getTexID();
			final Texture tex = texDB.getTexture(texID);
			final File texFile = new File(outDir, texID);
			try {
				// The boolean result is ignored, so an existing file is still passed to save; an
				// IOException skips only this texture.
				texFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
			final String ext = texID.substring(texID.lastIndexOf('.') + 1);
			tex.getImage().save(texFile.getAbsolutePath());
		}
	}
	
	protected static void copyFile(File src, File dest) throws IOException {
		FileChannel srcChan = new FileInputStream(src).getChannel();
		try {
			// FileOutputStream truncates dest before the copy.
			FileChannel destChan = new FileOutputStream(dest).getChannel();
			try {
				srcChan.transferTo(0, srcChan.size(), destChan);
			} finally {
				destChan.close();
			}
		} finally {
			srcChan.close();
		}
	}
	
	/**
	 * Example with max 8: "  dir/my case.v2.fds " becomes "my case.v2", then "my_case_v2", then
	 * "my_case_". Null gives null. A name like ".fds" gives "". A negative max makes substring
	 * throw.
	 */
	public static String getProperCHID(String requestedCHID, int maxChidLength) {
		if(requestedCHID == null) {
			return null;
		}
		
		String newCHID = requestedCHID.trim();
		File temp = new File(newCHID);
		// Keeps only the last path element, split on the platform separator.
		newCHID = temp.getName();
		
		// remove extension
		int extIndex = newCHID.lastIndexOf('.');
		if(extIndex >= 0) {
			newCHID = newCHID.substring(0, extIndex);
		}
		
		// replace invalid characters
		newCHID = newCHID.replace('.', '_');
		newCHID = newCHID.replace(' ', '_');
		
		// substring it!
		if(newCHID.length() > maxChidLength) {
			newCHID = newCHID.substring(0, maxChidLength);
		}
		
		return newCHID;
	}
	
	/**
	 * Null gives null. Only surrounding whitespace is trimmed; inner spaces survive, unlike the
	 * CHID.
	 */
	public static String getProperTitle(String requestedTitle, int maxTitleLength) {
		if(requestedTitle == null) {
			return null;
		}
		
		String newTitle = requestedTitle.trim();
		
		// substring
		if(newTitle.length() > maxTitleLength) {
			newTitle = newTitle.substring(0, maxTitleLength);
		}
		
		return newTitle;
	}
}
