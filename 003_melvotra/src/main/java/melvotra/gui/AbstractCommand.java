package melvotra.gui;

/**
 * Base of the plain (non-Swing) commands: a name and an icon path.
 */
public abstract class AbstractCommand implements Command {

	private final String d_name;
	private final String d_icon;
	/** Set by execute() of a command that wants the commands after it in a chain to stop. */
	protected boolean d_breakCommandChain = false;

	public AbstractCommand(String name, String icon) {
		d_name = name;
		d_icon = icon;
	}

	public String name() {
		return d_name;
	}

	public String getIcon() {
		return d_icon;
	}

	public void execute() {
		d_breakCommandChain = false;
	}

	public boolean breaksCommandChain() {
		return d_breakCommandChain;
	}

	public boolean isEnabled() {
		return true;
	}

	public String helpText() {
		return d_name;
	}
}
