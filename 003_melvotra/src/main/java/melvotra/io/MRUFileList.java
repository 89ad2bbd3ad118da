package melvotra.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The most recently used file names, newest first, kept in properties as prefix + index.
 */
public class MRUFileList {
	public static final int MAX_FILES = 4;

	private String d_prefix = "MRU.";
	private final List<String> d_files = new ArrayList<String>();

	public void setEntryPrefix(String prefix) {
		d_prefix = prefix;
	}

	/** Moves filename to the front, adding it (and dropping the oldest beyond the limit) if new. */
	public void usedFile(String filename) {
		d_files.remove(filename);
		d_files.add(0, filename);
		while (d_files.size() > MAX_FILES)
			d_files.remove(d_files.size() - 1);
	}

	public void removeFile(String filename) {
		d_files.remove(filename);
	}

	public String[] getFileList() {
		return d_files.toArray(new String[d_files.size()]);
	}

	public void load(Properties props) {
		d_files.clear();
		for (int ix = 0; ix < MAX_FILES; ix++) {
			String file = props.getProperty(d_prefix + ix);
			if (file != null && file.length() > 0 && !d_files.contains(file))
				d_files.add(file);
		}
	}

	public void store(Properties props) {
		for (int ix = 0; ix < MAX_FILES; ix++) {
			if (ix < d_files.size())
				props.setProperty(d_prefix + ix, d_files.get(ix));
			else
				props.remove(d_prefix + ix);
		}
	}
}
