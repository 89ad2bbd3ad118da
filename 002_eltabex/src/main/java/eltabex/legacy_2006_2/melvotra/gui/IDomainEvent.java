package eltabex.legacy_2006_2.melvotra.gui;

/**
 * A change in a domain, queued by the Mediator and merged with the other queued events before it is
 * dispatched to the listeners.
 */
public interface IDomainEvent {
	/**
	 * How the Mediator merges two queued events: the action and, for REPLACE_BOTH, the event that
	 * takes the place of both.
	 */
	public static class MergeResult {
		public static final int KEEP_CURRENT = 0;
		public static final int KEEP_NEXT = 1;
		public static final int KEEP_BOTH = 2;
		public static final int KEEP_NEITHER = 3;
		public static final int REPLACE_BOTH = 4;

		public final int Action;
		public final IDomainEvent Replacement;

		private MergeResult(int action, IDomainEvent replacement) {
			Action = action;
			Replacement = replacement;
		}

		public static MergeResult keepCurrent() { return new MergeResult(KEEP_CURRENT, null); }
		public static MergeResult keepNext() { return new MergeResult(KEEP_NEXT, null); }
		public static MergeResult keepBoth() { return new MergeResult(KEEP_BOTH, null); }
		public static MergeResult keepNeither() { return new MergeResult(KEEP_NEITHER, null); }
		public static MergeResult replaceBoth(IDomainEvent replacement) { return new MergeResult(REPLACE_BOTH, replacement); }
	}

	/** How this (earlier) event merges with the next one. */
	public MergeResult merge(IDomainEvent nextEvent);

	/** Called once the event has gone to every listener. */
	public void eventDispatched();
}
