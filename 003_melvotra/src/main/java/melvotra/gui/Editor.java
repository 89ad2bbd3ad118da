package melvotra.gui;

/**
 * An editor brings its commands to the application (Application.addEditor).
 */
public class Editor {

	private final Command[] d_commands;

	public Editor(Command... commands) {
		d_commands = commands;
	}

	public Command[] getCommands() {
		return d_commands;
	}
}
