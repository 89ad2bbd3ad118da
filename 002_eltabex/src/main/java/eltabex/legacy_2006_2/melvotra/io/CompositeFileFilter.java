/*
 * Combines several file filters into one, accepting a file as soon as any added filter accepts it,
 * so an empty composite accepts nothing. Filters are held in a set, so adding the same instance
 * twice has no extra effect, and the description is fixed at construction.
 */
package eltabex.legacy_2006_2.melvotra.io;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

public class CompositeFileFilter extends FileFilter {

    private Set<FileFilter> d_filters;
    public final String d_description;
    
    public CompositeFileFilter(String desc) {
        super();
        d_filters = new HashSet<FileFilter>();
        d_description = desc;
    }
    
    public void addFilter(FileFilter f) {
        d_filters.add(f);
    }
    
    public void removeFilter(FileFilter f) {
        d_filters.remove(f);
    }
    
    public boolean accept(File f) {
        for (FileFilter s : d_filters) {
            if (s.accept(f)) {
                return true;
            }
        }
        
        return false;
    }
    
    public String getDescription() {
        return d_description;
    }

}
