package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import melvotra.io.FilenameManager;

public class CreateResultsFile extends AMerlinOp {
	
	public static final UIHook UI_HOOK = new UIHook(new CreateResultsFile(), Intl.__("Create PathFinder Results File..."));

	/** keys for the various paths */
	public static final String ANIM_PROP = "AnimFile";
	public static final String MESH_PROP = "MeshFile";
	public static final String IMPORT_GEOM_PROP = "ImportedGeomFile";

	/** these properties can be set by the setFiles convenience function */
	private static File s_saveFile;
	private static File s_animFile;
	private static File s_meshFile;
	private static File s_geomFile;
	
	
	/**
	 * convenience function for setting the files for a results file
	 * @param resultsFile	where to save the file
	 * @param anim			the data file
	 * @param mesh			the mesh file
	 * @param geom			the imported geometry file
	 */
	public static void setFiles(File resultsFile, File anim, File mesh, File geom) {
		s_saveFile = resultsFile;
		s_animFile = anim;
		s_meshFile = mesh;
		s_geomFile = geom;
	}


	@Override
	public void run(MerlinApp a, MerlinData d) {
		if(s_animFile == null && s_meshFile == null && s_geomFile == null) {
			// nothing to do
			return;
		}

		if(s_saveFile == null) {
			s_saveFile = guiUtil.getSaveFile(a.getMainFrame(), "LastDir.Open", null, Intl.__("PathFinder Results File"), Intl.__("pfr"));
			if(s_saveFile == null) {
				return;
			}
		}

		// Paths are made relative to s_saveFile, so it must be resolved first. Hashtable order is
		// unspecified, so the line order in the file is not fixed.
		Hashtable<String, String> fileProps = new Hashtable<>();
		if(s_animFile != null) {
			
			fileProps.put(ANIM_PROP, getPath(s_animFile));
		}
		if(s_meshFile != null) {
			fileProps.put(MESH_PROP, getPath(s_meshFile));
		}
		if(s_geomFile != null) {
			fileProps.put(IMPORT_GEOM_PROP, getPath(s_geomFile));
		}
		
		PrintWriter out = null;
		try {
			// Failing to open the file throws. Later write errors are not thrown by PrintWriter.
			out = new PrintWriter(s_saveFile);
			for(Map.Entry<String, String> e : fileProps.entrySet()) {
				out.printf("%s=%s\n", e.getKey(), e.getValue());
			}
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, Intl.__("Unable to write the results file") + "\n" + e.getMessage(), Intl.__("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		} finally {
			if(out != null) {
				out.close();
			}
		}
	}
	
	private static String getPath(File f) {
		return FilenameManager.getRelativeFilename(s_saveFile, f, true, true);
	}
}
