package melvotra.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for file names.
 */
public class FilenameManager {
	/** filename with its extension (if any) replaced by ext, given without the dot. */
	public static String changeExtension(String filename, String ext) {
		int dot = filename.lastIndexOf('.');
		int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf(File.separatorChar));
		String base = (dot > sep + 1) ? filename.substring(0, dot) : filename;
		return base + "." + ext;
	}

	/**
	 * The path of target relative to base, e.g. "../data/run.csv". With baseIsFile, base names a
	 * file and the path is taken from its directory. With forwardSlashes the result uses '/'
	 * whatever the platform. A target on another root keeps its absolute path.
	 */
	public static String getRelativeFilename(File base, File target, boolean baseIsFile, boolean forwardSlashes) {
		File baseDir = base.getAbsoluteFile();
		if (baseIsFile && baseDir.getParentFile() != null)
			baseDir = baseDir.getParentFile();
		List<String> from = parts(baseDir), to = parts(target.getAbsoluteFile());
		String sep = forwardSlashes ? "/" : File.separator;
		if (from.isEmpty() || to.isEmpty() || !from.get(0).equals(to.get(0)))
			return forwardSlashes ? target.getAbsolutePath().replace(File.separatorChar, '/') : target.getAbsolutePath();
		int common = 0;
		while (common < from.size() && common < to.size() && from.get(common).equals(to.get(common)))
			common++;
		StringBuilder sb = new StringBuilder();
		for (int ix = common; ix < from.size(); ix++)
			sb.append("..").append(sep);
		for (int ix = common; ix < to.size(); ix++) {
			sb.append(to.get(ix));
			if (ix < to.size() - 1)
				sb.append(sep);
		}
		return sb.toString();
	}

	/** The root and names of the path, root first. */
	private static List<String> parts(File f) {
		List<String> parts = new ArrayList<String>();
		for (File p = f; p != null; p = p.getParentFile())
			parts.add(0, p.getParentFile() == null ? p.getPath() : p.getName());
		return parts;
	}
}
