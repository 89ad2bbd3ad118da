package melvotra.util;

import java.util.Observable;

/**
 * An Observable that its owner can mark changed and notify, for classes that cannot extend
 * Observable themselves.
 */
public class ObservableMediator extends Observable {
	@Override
	public synchronized void setChanged() {
		super.setChanged();
	}
}
