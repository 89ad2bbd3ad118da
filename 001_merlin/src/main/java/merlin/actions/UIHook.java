/*
 * Swing Action that wraps a MerlinOp for menu items and dispatches it when triggered. Enabled
 * state is mirrored both ways: the op's ENABLED_CHANGED property events update the action, and
 * setEnabled on the action updates the op. The description string can carry a mnemonic, a Ctrl
 * shortcut and tooltip texts. Triggering passes the op to pushWorkerOp or pushEventOp through a
 * runner. The runner shows progress for trackable ops and reports any throwable in an error
 * dialog.
 */
package merlin.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import merlin.MerlinApp;
import merlin.gui.ActionErrorDialog;

import melvotra.gui.Trackable;
import melvotra.gui.guiFrame;
import melvotra.gui.guiProgressMonitor;

public class UIHook extends AbstractAction implements PropertyChangeListener
{
	private final boolean d_workerOp;
	private final boolean d_wait;

	private final MerlinOp d_callback;

	/**
	 * Uppercase mnemonic character from the description, or -1 when the description has none.
	 */
	private int mnemonicKey = -1;

	/**
	 * Unless given, initFromName is true, workerOp is true and wait is false.
	 */
	public UIHook(MerlinOp callback, String desc)
	{
		this(callback, desc, null);
	}

	public UIHook(MerlinOp callback, String desc, boolean workerOp, boolean wait)
	{
		this(callback, desc, null, workerOp, wait);
	}

	public UIHook(MerlinOp callback, String desc, Icon icon)
	{
		this(callback, desc, icon, true);
	}

	public UIHook(MerlinOp callback, String desc, Icon icon, boolean workerOp, boolean wait)
	{
		this(callback, desc, icon, true, workerOp, wait);
	}

	public UIHook(MerlinOp callback, String desc, Icon icon, boolean initFromName)
	{
		this(callback, desc, icon, initFromName, true, false);
	}

	public UIHook(MerlinOp callback, String desc, Icon icon, boolean initFromName, boolean workerOp, boolean wait)
	{
		super(desc, icon);
		if (initFromName)
			initFromName(this, desc);
		else
			putValue(NAME, desc);
		d_callback = callback;
		d_workerOp = workerOp;
		d_wait = wait;
		// Starts from the op's current state before listening for its changes.
		super.setEnabled(d_callback.isEnabled());
		d_callback.addPropertyChangeListener(this);
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals("ENABLED_CHANGED"))
			super.setEnabled((Boolean) evt.getNewValue());
	}

	public void setName(String desc)
	{
		putValue(NAME, desc);
	}

	public void setShortDesc(String desc)
	{
		putValue(SHORT_DESCRIPTION, desc);
	}

	public void setLongDesc(String desc)
	{
		putValue(LONG_DESCRIPTION, desc);
	}

	@Override
	public void setEnabled(boolean newValue)
	{
		super.setEnabled(newValue);
		d_callback.setEnabled(newValue);
	}
	
	public JMenuItem getMenuItem()
	{
		JMenuItem item = new JMenuItem(this);
		if (mnemonicKey != -1)
			item.setMnemonic(mnemonicKey);
		return item;
	}

	public MerlinOp getMerOp()
	{
		return d_callback;
	}

	public static Icon loadIcon(String filename)
	{
		try
		{
			// Resolved through the system class loader, and any failure is printed and yields
			// null.
			return new ImageIcon(ClassLoader.getSystemResource(filename));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * ampersands in description indicate mnemonic keys; char following ampersand indicates mnemonic
	 */
	public void initFromName(AbstractAction action, String actionDesc)
	{
		String[] tokens = actionDesc.split(",");
		for (int i = 0; i < tokens.length; i++)
			tokens[i] = tokens[i].trim();

		String name = tokens[0];
		int ampersand = name.indexOf('&');
		
		if (ampersand >= 0)
		{
			// The character after the first ampersand is the mnemonic, so the ampersand must not
			// end the name: "&Sort Alphabetically" gives name "Sort Alphabetically" and mnemonic
			// S.
			char mnemonic = name.charAt(ampersand + 1);
			name = name.replaceFirst("&", "");
			mnemonicKey = Character.toUpperCase(mnemonic);
		}
		action.putValue(NAME, name);

		// NAME, shortcut, shortDesc, optional longDesc
		if (tokens.length >= 2 && !tokens[1].equals("-"))
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(Character.toUpperCase(tokens[1].charAt(0)), KeyEvent.CTRL_MASK));
		// A dash leaves a field unset, and a lone short description also fills the long one:
		// "&Open, O, Open a file" gives Ctrl+O and both descriptions "Open a file". The shortcut
		// letter is uppercased because getKeyStroke(int, int) reads it as a key code, and letter
		// key codes equal uppercase characters.
		if (tokens.length >= 3 && !tokens[2].equals("-"))
		{
			putValue(SHORT_DESCRIPTION, tokens[2]);
			putValue(LONG_DESCRIPTION, tokens[2]);
		}
		if (tokens.length >= 4 && !tokens[3].equals("-"))
			putValue(LONG_DESCRIPTION, tokens[3]);
	}

	public void actionPerformed(ActionEvent e)
	{
		run();
	}
	
	public Future<?> run()
	{
		return run(d_callback, d_workerOp, d_wait);
	}

	public static Future<?> run(final MerlinOp callback, final boolean workerOp, boolean wait)
	{
		Future<?> retval = null;
		// Progress is shown only for worker ops that implement Trackable.
		final boolean trackable = workerOp && callback instanceof Trackable; 
		Runnable runnable = new MerOpRunner(callback, trackable);
		
		if (workerOp)
		{
			// Worker ops return their Future, while event ops are queued with the wait flag and
			// the method returns null.
			retval = MerlinApp.getApp().getData().pushWorkerOp(runnable);
		}
		else
		{
			MerlinApp.getApp().getData().pushEventOp(wait, runnable);
		}
		
		return retval;
	}
	
	public static void showErrorMsg(guiFrame parent, MerlinOp callback, Throwable e)
	{
		ActionErrorDialog dlg = new ActionErrorDialog(parent);
		StringBuffer buf = new StringBuffer();
		buf.append(callback.getClass().getName() + "\n");
		buf.append("\n");
		buf.append(e.getLocalizedMessage() + "\n");
		// Lists at most eight frames. With exactly nine, the ninth is printed rather than a
		// one-element summary, and 20 frames end with "... (12 more elements)".
		int trace_limit = 8;
		for (int i = 0; i < trace_limit && i < e.getStackTrace().length; i++)
		{
			buf.append("     " + e.getStackTrace()[i].toString());
			if (i < e.getStackTrace().length - 1)
				buf.append("\n");
		}
		if (e.getStackTrace().length - trace_limit > 1)
			buf.append("     ... (" + (e.getStackTrace().length - trace_limit) + " more elements)");
		else
			if (e.getStackTrace().length - trace_limit == 1)
				buf.append("     " + e.getStackTrace()[trace_limit].toString());
		
		dlg.setMsg(buf.toString());
		dlg.doModal();
	}
	
	
	
	private static class MerOpRunner implements Runnable
	{
		private final MerlinOp op;
		private final boolean trackable;

		public MerOpRunner(MerlinOp op, boolean trackable)
		{
			this.op = op;
			this.trackable = trackable;
		}

		public void run()
		{
			guiProgressMonitor progMon;
			Timer timer;
			if (trackable)
			{
				final Trackable trackable = (Trackable) op;
				progMon = new guiProgressMonitor(MerlinApp.getApp().getMainFrame(), "", "",
						0, trackable.getTotal());
				// Polls the op every 5 ms on the Swing timer to copy its total and current value
				// into the monitor, plus message, note and indeterminate flag for named
				// trackables.
				timer = new Timer(5, new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Once the user cancels, a named trackable is flagged and the monitor
						// stops being refreshed.
						if (progMon.isCancelled())
						{
							if (trackable instanceof INamedTrackable)
								((INamedTrackable) trackable).setCancelled(true);
							return;
						}
						progMon.setMaximum(trackable.getTotal());
						progMon.setProgress(trackable.getCurrent());
						if (trackable instanceof INamedTrackable)
						{
							INamedTrackable nt = (INamedTrackable) trackable;
							progMon.setMessage(nt.getMessage());
							progMon.setNote(nt.getNote());
							progMon.setIndeterminate(nt.isIndeterminate());
						}
					}
				});
				timer.start();
			}
			else
			{
				progMon = null;
				timer = null;
			}

			MerlinApp app = MerlinApp.getApp();
			try
			{
				if (op instanceof INamedTrackable)
				{
					INamedTrackable t = (INamedTrackable) op;
					// Clears a cancel left over from an earlier run before starting.
					t.setCancelled(false);
				}
				op.run(app, app.getData());
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				// Any throwable, errors included, is printed and shown in an error dialog instead
				// of escaping the runner.
				showErrorMsg(app.getActiveFrame(), op, e);
			}
			finally
			{
				// Timer and monitor are created together, so one null check covers both.
				if (timer != null)
				{
					timer.stop();
					progMon.close();
				}
			}
		}
	}
}
