package melvotra.gui;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * The root of a domain (a model): views and model objects communicate through its Events. Model
 * objects report additions, removals and changes to the events; observers registered with the
 * events are then notified. While updates are paused, changes are collected, and they are sent
 * out together when the outermost pause is resumed.
 */
public abstract class Mediator {

	private Events d_events = new Events();

	/** Whether the changes sent out are printed to the console. */
	private boolean d_printDebugStatements = System.getProperty("debug") != null;

	/** Held here because Events keeps its observers only weakly. */
	private final IEventObserver d_debugPrinter = new IEventObserver() {
		public void update(Events e) {
			if (!d_printDebugStatements)
				return;
			for (EventChannel channel : e.getChannels()) {
				if (channel.hasChanged())
					System.out.println("->Firing Event " + e.hashCode() + ": "
							+ channel.getObjectType().getSimpleName());
			}
			System.out.flush();
		}
	};

	public Mediator() {
		d_events.addObserver(d_debugPrinter);
	}

	public Events getEvents() {
		return d_events;
	}

	public void setEvents(Events events) {
		d_events = events;
		d_events.addObserver(d_debugPrinter);
	}

	public void setDebugPrintingEnabled(boolean enabled) {
		d_printDebugStatements = enabled;
	}

	/** Whether new changes are currently recorded (false inside a pause that ignores them). */
	public boolean isListening() {
		return d_events.isListening();
	}

	/** Defers notification until resumeUpdates; changes made meanwhile are collected. */
	public void pauseUpdates() {
		d_events.pause();
	}

	/**
	 * @param listenToEvents whether changes made during the pause are collected (true) or
	 *            ignored (false)
	 */
	public void pauseUpdates(boolean listenToEvents) {
		d_events.pause(listenToEvents);
	}

	/**
	 * Ends one pause; the outermost resume notifies the observers of the collected changes.
	 * @return true if notifications were sent
	 */
	public boolean resumeUpdates() {
		return d_events.resume();
	}
}
