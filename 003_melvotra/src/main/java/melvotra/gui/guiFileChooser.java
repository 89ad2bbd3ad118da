package melvotra.gui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import melvotra.Intl;
import melvotra.io.ExampleFileFilter;

/**
 * A file chooser that can insist on an existing file, adds the filter's extension to a name
 * typed without one (getFilename of a save dialog) and can offer a filter of all the file types
 * of its other filters.
 */
public class guiFileChooser extends JFileChooser {

	private boolean d_mustExist = false;
	private final FileFilter d_allSupported = new FileFilter() {
		public boolean accept(File f) {
			if (f.isDirectory())
				return true;
			for (FileFilter ff : getChoosableFileFilters()) {
				if (ff instanceof ExampleFileFilter && ff.accept(f))
					return true;
			}
			return false;
		}

		public String getDescription() {
			return Intl.__("All Supported Types");
		}
	};

	public guiFileChooser() {
		super();
	}

	public guiFileChooser(ExampleFileFilter filter) {
		super();
		addChoosableFileFilter(filter);
		setFileFilter(filter);
	}

	public guiFileChooser(String extension, String description) {
		this(new ExampleFileFilter(extension, description));
	}

	/** Whether only an existing file can be approved. */
	public void setMustExist(boolean mustExist) {
		d_mustExist = mustExist;
	}

	public void approveSelection() {
		File f = getSelectedFile();
		if (d_mustExist && (f == null || !f.exists())) {
			JOptionPane.showMessageDialog(this, Intl.__("The file does not exist: ") + (f == null ? "" : f.getPath()),
					getDialogTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		super.approveSelection();
	}

	/**
	 * The path of the selected file; in a save dialog a name without an extension of the chosen
	 * filter gets its first extension.
	 */
	public String getFilename() {
		File f = getSelectedFile();
		if (f == null)
			return null;
		if (getDialogType() == SAVE_DIALOG && getFileFilter() instanceof ExampleFileFilter)
			f = ((ExampleFileFilter) getFileFilter()).appendExtension(f);
		return f.getPath();
	}

	public FileFilter getAllSupportedTypesFilter() {
		return d_allSupported;
	}

	public void setAllSupportedTypesFilterEnabled(boolean enabled) {
		if (enabled)
			addChoosableFileFilter(d_allSupported);
		else
			removeChoosableFileFilter(d_allSupported);
	}

	/**
	 * Opens in dir (nothing changes when dir is null).
	 * @param create make the directory first when it does not exist
	 */
	public void setCurrentDirectory(File dir, boolean create) {
		if (dir == null)
			return;
		if (create && !dir.exists())
			dir.mkdirs();
		setCurrentDirectory(dir);
	}
}
