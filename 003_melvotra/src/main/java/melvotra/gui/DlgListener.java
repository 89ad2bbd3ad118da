package melvotra.gui;

/**
 * Told by guiDialog which of its buttons was pressed.
 */
public interface DlgListener {

	public void okPressed();

	public void applyPressed();

	public void resetPressed();

	public void cancelPressed();

	public void closePressed();

	public void helpPressed();
}
