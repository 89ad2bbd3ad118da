package melvotra.gui;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melvotra.util.IResponder;

/**
 * Asks the user a question over a component and returns the option chosen (the default when the
 * question is closed). It may be asked from any thread.
 */
public class guiResponder implements IResponder<String> {

	private final Component d_parent;

	public guiResponder(Component parent) {
		d_parent = parent;
	}

	public String getResponse(final String title, final String message, final String def, final String[] options) {
		final String[] answer = { def };
		Runnable ask = new Runnable() {
			public void run() {
				int i = JOptionPane.showOptionDialog(d_parent, message, title, JOptionPane.DEFAULT_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, def);
				if (i >= 0)
					answer[0] = options[i];
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			ask.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(ask);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return answer[0];
	}
}
