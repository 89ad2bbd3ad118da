package merlin.actions;

import merlin.MerlinApp;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Hands the model's events to an observer whenever objects of a given type change, which
 * includes their selection.
 */
public class SelectionObserver
{
	public static void add(final IEventObserver observer, final Class<?> type)
	{
		MerlinApp.getApp().getData().getEvents().addObserver(new IEventObserver()
		{
			public void update(Events events)
			{
				if (events.isChannelAffected(type))
					observer.update(events);
			}
		});
	}
}
