package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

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

	/**
	 * Adds an observer that is held weakly, so it does not keep its owner alive.
	 */
	public void addWeakObserver(Observer o) {
		addObserver(new WeakObserver(this, o));
	}

	public void deleteWeakObserver(Observer o) {
		deleteObserver(new WeakObserver(this, o));
	}

	private static class WeakObserver implements Observer {
		private final WeakReference<Observable> d_subject;
		private final WeakReference<Observer> d_ref;

		WeakObserver(Observable subject, Observer o) {
			d_subject = new WeakReference<Observable>(subject);
			d_ref = new WeakReference<Observer>(o);
		}

		public void update(Observable s, Object arg) {
			Observer o = d_ref.get();
			if (o != null)
				o.update(s, arg);
			else
				s.deleteObserver(this);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof WeakObserver && ((WeakObserver) other).d_ref.get() == d_ref.get()
				&& ((WeakObserver) other).d_subject.get() == d_subject.get();
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(d_ref.get());
		}
	}
}
