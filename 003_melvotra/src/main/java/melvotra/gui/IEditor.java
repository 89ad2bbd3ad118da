package melvotra.gui;

import java.util.Observer;

/**
 * An editor panel for objects of type T, used by the manager dialogs: init loads an object into
 * the editor, commit writes the edits into an object, preview returns a copy with the edits.
 */
public interface IEditor<T> {

	public void init(T obj);

	public T commit(T obj);

	public T preview(T obj);

	public guiPanel getEditorPanel();

	public boolean isModified();

	public void addObserver(Observer o);

	public void removeObserver(Observer o);
}
