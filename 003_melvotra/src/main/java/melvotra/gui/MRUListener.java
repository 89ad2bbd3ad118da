package melvotra.gui;

/**
 * Told by MRUMenu when a recent file is picked. Returns false when the file could not be used, so
 * the menu drops it.
 */
public abstract class MRUListener {

	public abstract boolean itemSelected(int index, String filename);
}
