package melvotra.gui;

/**
 * A DlgListener that ignores every button; subclasses override the ones they handle.
 */
public abstract class AbstractDlgListener implements DlgListener {

	public void okPressed() {
	}

	public void applyPressed() {
	}

	public void resetPressed() {
	}

	public void cancelPressed() {
	}

	public void closePressed() {
	}

	public void helpPressed() {
	}
}
