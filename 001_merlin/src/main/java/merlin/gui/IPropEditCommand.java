package merlin.gui;

/**
 * Writes an edited value to its properties; finished is false while the user is still typing.
 */
public interface IPropEditCommand
{
	public void updateProp(boolean finished);
}
