package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.MerlinApp;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Hands the model's events to an observer whenever objects of a given type change, which
 * includes their selection.
 */
public class SelectionObserver
{
	/**
	 * The model's events hold their observers weakly, so the wrappers are kept here, as the ops
	 * they serve are kept by their UI hooks.
	 */
	private static final List<IEventObserver> s_wrappers = new ArrayList<IEventObserver>();

	public static void add(final IEventObserver observer, final Class<?> type)
	{
		IEventObserver wrapper = new IEventObserver()
		{
			public void update(Events events)
			{
				if (events.isChannelAffected(type))
					observer.update(events);
			}
		};
		s_wrappers.add(wrapper);
		MerlinApp.getApp().getData().getEvents().addObserver(wrapper);
	}
}
