package melvotra.gui.tool;

/**
 * A tool with properties the user can edit (the tool bar's properties button).
 */
public interface PropertyEditor {

	public void editProperties();
}
