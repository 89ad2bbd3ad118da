package melvotra.util;

import java.util.Observable;

/**
 * An Observable whose subclasses flag a change with setChanged and then try to fire it: observers
 * are notified only when a change is pending.
 */
public abstract class theObservable extends Observable {
	protected void tryFireNotification() {
		notifyObservers();
	}

	protected void tryFireNotification(Object arg) {
		notifyObservers(arg);
	}
}
