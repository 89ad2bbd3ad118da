package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import melvotra.io.MRUFileList;

/**
 * This class provides a menu that updates to reflect a set of most recently 
 * used files.  Strings are stored in a MRUFileList.
 */
public class MRUMenu extends guiMenu {

    private class ItemListener implements ActionListener {

        private String d_name;
        protected int d_index;

        public ItemListener(String name, int index) {
            d_name = name;
            d_index = index;
        }

        /**
         * If the listener accepts the file, the file moves to the top of the list. If it rejects
         * the file, the file is removed. With no listener nothing happens.
         */
        public void actionPerformed(ActionEvent e) {
            if (d_listener != null) {
                if (d_listener.itemSelected(d_index, d_name)) {
                    // valid file selected: reorder the recently used file list, since this file is more 
                    // recently used
                    usedFile(d_name);
                } else {
                    // invalid file: remove from most recently used file list
                    removeFile(d_name);
                }
            }
        }
    }
    private MRUFileList d_mru;
    private MRUListener d_listener;

    /**
     * Constructor.
     * @param text the name of the menu
     * @param mru the stored list of file names
     * @param listener call back to notify when a selection is made
     */
    public MRUMenu(
            String text,
            MRUFileList mru,
            MRUListener listener) {
        super(text);
        d_mru = mru;
        d_listener = listener;
        update();
    }

    /**
     * notify menu a file has been used.  <br>
     * If it is recently used it will be moved to the menu top.
     * If it is not a recently used file it will be inserted, 
     * possibly replacing the old last file in the list.
     * @param filename
     */
    public void usedFile(String filename) {
        d_mru.usedFile(filename);
        update();
    }

    /**
     * remove a file from the most recently used file list and the menu
     * @param filename
     */
    public void removeFile(String filename) {
        d_mru.removeFile(filename);
        update();
    }

    /**
     * Rebuilds every item from the list. Each item keeps the name and index it had at build time,
     * so every change to the list must be followed by this call. An empty list disables the menu.
     */
    private void update() {
        this.removeAll();

        String[] files = d_mru.getFileList();
        for (int i = 0; i < files.length; i++) {
            JMenuItem item = new JMenuItem(files[i]);
            item.addActionListener(new ItemListener(files[i], i));
            this.add(item);
        }
        this.setEnabled(files.length > 0);
    }
}
