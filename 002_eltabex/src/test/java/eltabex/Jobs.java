package eltabex;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import melvotra.gui.Application;
import melvotra.gui.guiDialog;

/**
 * Runs the editor's menu actions as the menu does, on the event thread, and answers each modal
 * dialog they open in turn (the app itself is made without showApp, so behind the licence check).
 */
public class Jobs {
	/** What to do with a dialog an action opened: set its fields and press one of its buttons. */
	public interface Step {
		void on(JDialog dlg) throws Exception;
	}

	/** Presses OK. */
	public static final Step OK = d -> ((guiDialog) d).fireButtonPressed(guiDialog.BUTTON_OK);

	public static PyroMod model() {
		System.setProperty("nosplash", "true");
		if (Application.getApp() == null) {
			// without the crash catcher, which would end the test run on an event-thread fault
			System.setProperty("debug", "true");
			new EltaBex();
			System.clearProperty("debug");
		}
		final EltaBex app = EltaBex.getApp();
		if (app.getTreeView() == null)
			// the views and menus as showApp makes them, before its licence check
			try {
				SwingUtilities.invokeAndWait(() -> {
					app.createTreeView();
					app.createModelView();
					app.getMediator().updateGeomSearchesEnabled(app.get3DView().isHoleCuttingEnabled());
					app.nowCreateMenuBar();
				});
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		return app.getMediator();
	}

	/** Presses the button with this text (in a dialog of the Swing option pane, for one). */
	public static Step click(final String text) {
		return d -> press(d, text);
	}

	/** Presses the button with this text inside c. */
	public static void press(Container c, String text) {
		AbstractButton b = find(c, k -> k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()));
		b.doClick();
	}

	/** The first component of this type inside c. */
	public static <T> T find(Container c, Class<T> type) {
		return find(c, type::isInstance);
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Container c, Predicate<Component> p) {
		for (Component k : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
			T t = p.test(k) ? (T) k : k instanceof Container ? find((Container) k, p) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/** The menu item with this text in the main window's menus. */
	public static JMenuItem menuItem(String text) {
		return find(EltaBex.getApp().getMainFrame().getJMenuBar(),
				k -> k instanceof JMenuItem && !(k instanceof JMenu) && text.equals(((JMenuItem) k).getText()));
	}

	/** File > New, answering No when asked to save the changes. */
	public static PyroMod newModel() throws Exception {
		model();
		Object tracker = field(EltaBex.getApp(), "d_modifiedTracker");
		Method m = tracker.getClass().getDeclaredMethod("isModified");
		m.setAccessible(true);
		if ((Boolean) m.invoke(tracker))
			run(EltaBex.getApp().getNewAction(), click("No"));
		else
			run(EltaBex.getApp().getNewAction());
		return EltaBex.getApp().getMediator();
	}

	/**
	 * Runs the action on the event thread; each step answers the next dialog that shows (one
	 * opened by an earlier step included).
	 */
	public static void run(final Action a, final Step... steps) throws Exception {
		final Throwable[] err = new Throwable[1];
		final Set<Window> seen = new HashSet<Window>();
		for (Window w : Window.getWindows())
			if (w.isShowing())
				seen.add(w);
		Thread answerer = new Thread(() -> {
			try {
				for (final Step s : steps) {
					final JDialog d = waitForDialog(seen);
					seen.add(d);
					// posted, not waited for: the step may open the dialog the next step answers
					SwingUtilities.invokeLater(() -> {
						try {
							s.on(d);
						} catch (Throwable t) {
							err[0] = t;
							d.dispose();
						}
					});
				}
			} catch (Throwable t) {
				if (err[0] == null)
					err[0] = t;
			}
		});
		answerer.start();
		final CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				a.actionPerformed(new ActionEvent(a, ActionEvent.ACTION_PERFORMED, ""));
			} catch (Throwable t) {
				if (err[0] == null)
					err[0] = t;
			}
			done.countDown();
		});
		answerer.join(20000);
		if (!done.await(10, TimeUnit.SECONDS)) {
			// a dialog no step expected: close it so the action returns
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && !seen.contains(w)) {
						err[0] = new AssertionError("unexpected dialog " + ((JDialog) w).getTitle());
						w.dispose();
					}
			});
			done.await(20, TimeUnit.SECONDS);
		}
		if (err[0] != null)
			throw new AssertionError(err[0]);
	}

	private static JDialog waitForDialog(Set<Window> seen) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !seen.contains(w))
					return (JDialog) w;
			Thread.sleep(50);
		}
		// close whatever is open so the action returns
		SwingUtilities.invokeLater(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					w.dispose();
		});
		fail("no dialog showed");
		return null;
	}

	/** A private field of a dialog or panel, by name. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}
}
