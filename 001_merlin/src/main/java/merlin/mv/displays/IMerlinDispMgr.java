package merlin.mv.displays;

import melvotra.util.Events;

/**
 * Display managers implement this to react to a batch of change events.
 */
public interface IMerlinDispMgr {
	/**
	 * The top page of the events may not be what you're looking for; you may need to dig deeper by extracting the parent events. See the event desc names for details.
	 */
	public void update(Events data);
}
