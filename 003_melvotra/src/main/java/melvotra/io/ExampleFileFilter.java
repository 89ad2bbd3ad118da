package melvotra.io;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * A convenience implementation of FileFilter that filters out
 * all files except for those type extensions that it knows about.
 *
 * Extensions are of the type ".foo", which is typically found on
 * Windows and Unix boxes, but not on Macinthosh. Case is ignored.
 *
 *
 */
public class ExampleFileFilter extends FileFilter {
   
        /** The accepted extensions, lower-cased. */
        private Vector d_filters = null;

        /** The description. */
        private String d_description = null;

        /** The full description. (Includes individual extension list.) */
        private String d_fullDescription = null;

        /**  Indicates whether the extensions are used in describing the file filter. */
        private boolean d_useExtensionsInDescription = true;

        /** Statement that indicates an unknown file type. */
        private static String TYPE_UNKNOWN = "Type Unknown";

        /** Statement that indicates a hidden file. */
        private static String HIDDEN_FILE = "Hidden File";

        /**
         * Creates a file filter with no extensions. Until extensions
         * are added, only directories are accepted.
         *
         * @see #addExtension
         */
        public ExampleFileFilter() {
                // Starts empty, so only directories pass until an extension is added.
                this.d_filters = new Vector();
        }

        /**
         * Creates a file filter that accepts files with the given extension.
         * Example: new ExampleFileFilter("jpg");
         *
         * @see #addExtension
         *
         * @param extension
         */
        public ExampleFileFilter(String extension) {
                this(extension, null);
        }

        /**
         * Creates a file filter that accepts the given file type.
         * Example: new ExampleFileFilter("jpg", "JPEG Images");
         * Note that the "." before the extension is not needed.
         *
         * @see #addExtension
         *
         * @param extension
         * @param description
         */
        public ExampleFileFilter(String extension, String description) {
                this();

                if (extension != null) {
                        addExtension(extension);
                }

                if (description != null) {
                        setDescription(description);
                }
        }

        /**
         * Creates a file filter from the given string array.
         * Example: new ExampleFileFilter(String {"gif", "jpg", "tiff"});
         * Note that the "." before the extension is not needed.
         *
         * @see #addExtension
         *
         * @param filters
         */
        public ExampleFileFilter(String[] filters) {
                this(filters, null);
        }

        /**
         * Creates a file filter from the given string array and description.
         * Example: new ExampleFileFilter(String {"gif", "jpg"}, "Card Images");
         * Note that the "." before the extension is not needed.
         *
         * @see #addExtension
         *
         * @param filters
         * @param description
         */
        public ExampleFileFilter(String[] filters, String description) {
                this();

                // A null array throws here. Null entries are skipped by addExtension.
                for (int i = 0, size = filters.length; i < size; i++) {

                        // add filters one by one
                        addExtension(filters[i]);
                }

                if (description != null) {
                        setDescription(description);
                }
        }

        /**
         * Return true if this file should be shown in the directory pane,
         * false if it shouldn't.
         *
         * @param f
         */
        @Override
		public boolean accept(File f) {
                // A null file is rejected rather than throwing.
                if (f != null) {
                        if (f.isDirectory()) {
                                return true;
                        }

                        String extension = getExtension(f);

                        // Both the stored extensions and getExtension are lower-cased, so the
                        // match ignores case: "RUN.FDS" matches "fds".
                        if ((extension != null) && this.d_filters.contains(extension)) {
                                return true;
                        }
                }

                return false;
        }

        /**
         * Return the lower-cased extension portion of the file's name,
         * or null if it has none.
         *
         * @param f
         */
        public static String getExtension(File f) {
                if (f != null) {
                        String filename = f.getName();
                        int i = filename.lastIndexOf('.');

                        // i > 0 gives a leading-dot name such as ".profile" no extension. i <
                        // length - 1 gives a trailing-dot name such as "run." none either.
                        // "Data.FDS" yields "fds".
                        if ((i > 0) && (i < (filename.length() - 1))) {
                                return filename.substring(i + 1).toLowerCase();
                        }
                }

                return null;
        }

        /**
         * Returns the file unchanged if its extension is one of this filter's
         * extensions (or the filter has none); otherwise returns a file with
         * the first extension appended.
         *
         * @see #getExtension
         * @see FileFilter#accept
         */
        public File appendExtension(File f) {
                if (f == null) {
                        return null;
                }

                String[] filters = getFilters();

                // With no extensions there is nothing to append, so the file is returned as given.
                if (filters.length <= 0) {
                        return f;
                }

                String ext = getExtension(f);
                boolean matches = false;

                if (ext != null) {
                        // Both sides are lower-case, so "out.FDS" matches the filter "fds" and is
                        // left alone.
                        for (int m = 0; !matches && (m < filters.length); m++) {
                                if (ext.equals(filters[m])) {
                                        matches = true;
                                }
                        }
                }

                // The first extension added is appended to the absolute path. With filters
                // {"fds"}, "run" becomes "<abs>/run.fds" and "run.txt" becomes
                // "<abs>/run.txt.fds". An unchanged file keeps its original, possibly relative,
                // path.
                if (!matches) {
                        String name = f.getAbsolutePath();
                        name = name + "." + filters[0];
                        return new File(name);
                }

                return f;
        }

        /**
         * Adds a filetype "dot" extension to filter against.
         * For example: the following code will create a filter that filters
         * out all files except those that end in ".jpg" and ".tif":
         *
         * ExampleFileFilter filter = new ExampleFileFilter();
         * filter.addExtension("jpg");
         * filter.addExtension("tif");
         *
         * Note that the "." before the extension is not needed.
         */
        public void addExtension(String extension) {
                if (extension == null) {
                        return;
                }

                // Lower-cased here so that accept and appendExtension can compare against
                // lower-case input. Duplicates are kept and show twice in the description.
                // Clearing the cached text forces getDescription to rebuild it.
                this.d_filters.add(extension.toLowerCase());
                this.d_fullDescription = null;
        }

        /**
         * Returns the human readable description of this filter. For
         * example: "JPEG and GIF Image Files (.jpg, .gif)"
         *
         * @see #setDescription
         * @see #setExtensionListInDescription
         * @see #isExtensionListInDescription
         * @see FileFilter#getDescription
         */
        @Override
		public String getDescription() {
                // The text is built lazily and cached. Every setter and addExtension resets it to
                // null.
                if (this.d_fullDescription == null) {
                        // With no description, the extension list is always shown, whatever the
                        // flag says. "Images" with jpg and gif gives "Images (.jpg, .gif)". No
                        // description and no extensions gives "()".
                        if ((this.d_description == null) || isExtensionListInDescription()) {
                                this.d_fullDescription = (this.d_description == null)
                                                          ? "("
                                                          : (this.d_description + " (");

                                // build the description from the extension list
                                int numFilters = this.d_filters.size();

                                if (numFilters > 0) {
                                        this.d_fullDescription += ".";
                                        this.d_fullDescription += (String) this.d_filters.get(0);

                                        for (int i = 1; i < numFilters; i++) {
                                                this.d_fullDescription += ", .";
                                                this.d_fullDescription += (String) this.d_filters.get(i);
                                        }
                                }

                                this.d_fullDescription += ")";
                        } else {
                                this.d_fullDescription = this.d_description;
                        }
                }

                return this.d_fullDescription;
        }

        /**
         * Returns the list of filters corresponding to the extensions
         * of this filter.
         *
         * @see #addExtension
         * @see #getDescription
         * @see #setDescription
         */
        public String[] getFilters() {
                String[] returns = new String[this.d_filters.size()];
                // The array is a separate copy, so changing it does not alter this filter.
                return (String[]) this.d_filters.toArray(returns);
        }

        /**
         * Sets the human readable description of this filter. For
         * example: filter.setDescription("AGIF and JPEG files");
         *
         * @see setExtensionListInDescription
         * @see isExtensionListInDescription
         * @see FileFilter#getDescription
         */
        public void setDescription(String description) {
                this.d_description = description;
                // Resetting the cache makes the next getDescription use the new text.
                this.d_fullDescription = null;
        }

        /**
         * Determines whether the extension list (.jpg, .gif, etc) should
         * show up in the human readable description.
         *
         * Only relevent if a description was provided in the constructor
         * or using setDescription();
         *
         * @see getDescription
         * @see setDescription()
         * @see isExtensionListInDescription()
         */
        public void setExtensionListInDescription(boolean condition) {
                this.d_useExtensionsInDescription = condition;
                this.d_fullDescription = null;
        }

        /**
         * Returns whether the extension list (.jpg, .gif, etc) should
         * show up in the human readable description.
         *
         * Only relevent if a description was provided in the constructor
         * or using setDescription();
         *
         * @see getDescription
         * @see setDescription
         * @see setExtensionListInDescription
         */
        public boolean isExtensionListInDescription() {
                return this.d_useExtensionsInDescription;
        }
}
