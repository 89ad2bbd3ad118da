package melvotra.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A named application command. Application keeps them in a list and finds them by name.
 */
public interface Command {

	public String name();

	public void execute();

	public boolean isEnabled();

	public String helpText();

	/**
	 * Appends the commands of b to those of a, leaving out any of b that is already in a.
	 */
	public static Command[] merge(Command[] a, Command[] b) {
		List<Command> v = new ArrayList<Command>(Arrays.asList(a));
		for (Command c : b) {
			if (!v.contains(c))
				v.add(c);
		}
		return v.toArray(new Command[v.size()]);
	}
}
