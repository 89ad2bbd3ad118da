package melvotra.gui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A frame of the application. Closing the window calls close(); a frame with a close command (the
 * main frame: quit) runs it instead of closing itself.
 */
public class guiFrame extends JFrame {

	private Command d_closeCommand;
	private View d_view;

	public guiFrame() {
		this("");
	}

	public guiFrame(String title) {
		super(title);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	public void setCloseCommand(Command cmd) {
		d_closeCommand = cmd;
	}

	public View getView() {
		return d_view;
	}

	public void setView(View view) {
		d_view = view;
	}

	/**
	 * Closes the frame. Returns false when it stays open.
	 */
	public boolean close() {
		if (d_closeCommand != null) {
			d_closeCommand.execute();
			return !isDisplayable();
		}
		Application app = Application.getApp();
		if (app != null)
			app.removeFrame(this);
		dispose();
		return true;
	}

	/** Sizes the frame to the given fraction of the screen. */
	public void setSize(double screenRatio) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		setSize((int) (screen.width * screenRatio), (int) (screen.height * screenRatio));
	}

	public void center() {
		setLocationRelativeTo(null);
	}
}
