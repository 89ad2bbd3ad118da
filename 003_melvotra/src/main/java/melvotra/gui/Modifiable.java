package melvotra.gui;

/**
 * Something the user can edit, which remembers whether it was edited.
 */
public interface Modifiable {

	public boolean isModified();

	public void setModified(boolean modified);
}
