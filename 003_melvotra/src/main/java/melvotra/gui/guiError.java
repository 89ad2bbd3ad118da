package melvotra.gui;

/**
 * An error to show to the user (Application.error).
 */
public abstract class guiError {

	public abstract String getMessage();
}
