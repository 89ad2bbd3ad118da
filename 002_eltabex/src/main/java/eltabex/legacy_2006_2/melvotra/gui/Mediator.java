package eltabex.legacy_2006_2.melvotra.gui;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

//----------------------------------------------------------------------------------------------
/**
 *  Lets views communicate with one another indirectly via this class. A view triggers
 *  domain changes and schedules listener updates by sending this mediator an event object
 *  of type IDomainEvent. Registered IDomainListener objects are then notified of the
 *  domain changes.
 *  <p>
 *  While updates are paused, events are queued. When the outermost pause is resumed, the
 *  queued events are merged (to reduce the number of updates sent out) and then fired.
 */
public abstract class Mediator
{
    private static final boolean MERGE_EVENTS = true;

    /** Whether the debug statements should be sent (to the console). */
    private boolean d_printDebugStatements =
        System.getProperty("debug") != null;

    /**
     *  How many times pauseUpdates() has been called (and not resumed yet).
     *  If this is not zero, then update listeners will not be called.
     */
    private int d_pauseUpdatesCounter = 0;

    /**
     *  Used internally to track the backlog of events from pauseUpdates()
     *  calls that have not been resumed yet.
     */
    private final Stack<List<IDomainEvent>> d_eventStack;

    /** Listeners that will be notified when the domain changes. */
    private final HashSet<IDomainListener> d_listeners;

    /**
     *  Whether new events should be queued or fired.
     *  If false, new events are ignored.
     */
    private boolean d_listening = true;

    /**
     *  The value of the pause counter at the last pause that kept listening
     *  to events.
     */
    private int d_lastListeningPos = 0;

    //------------------------------------------------------------------------------------------
    public Mediator()
    {
        // The bottom list is the queue used while not paused and is never popped. Each listening
        // pause pushes one more list, so the stack always holds d_lastListeningPos + 1 lists.
        d_eventStack = new Stack<List<IDomainEvent>>();
        d_eventStack.push(new ArrayList<IDomainEvent>());
        d_listeners = new HashSet<IDomainListener>();
    }

    //------------------------------------------------------------------------------------------
    /**
     *  Whether new events are currently being queued or fired (right away).
     */
    public boolean isListening()
    {
        return d_listening;
    }

    //------------------------------------------------------------------------------------------
    public void setDebugPrintingEnabled(boolean enabled)
    {
        // Only the per-dispatch printout checks this flag. The merge timing and the static debug
        // helpers read the "debug" property on every call, so this setter does not affect them.
        d_printDebugStatements = enabled;
    }

    //------------------------------------------------------------------------------------------
    /**
     *  Register a listener. All subsequent events will be sent to this
     *  listener until it is removed from the set.
     */
    public void addListener(IDomainListener listener)
    {
        d_listeners.add(listener);
    }

    //------------------------------------------------------------------------------------------
    /**
     *  Remove a listener.
     */
    public void removeListener(IDomainListener listener)
    {
        d_listeners.remove(listener);
    }

    //------------------------------------------------------------------------------------------
    /**
     *  Get the listeners registered with this mediator object.
     *  @returns a shallow copy of the set of listeners registered with this mediator.
     */
    public Set<IDomainListener> getAllListeners()
    {
        return new HashSet<IDomainListener>(d_listeners);
    }

    //------------------------------------------------------------------------------------------
    /**
     *  Send an event to the mediator object in order to schedule updates.
     *  <p>
     *  Note that if pauseUpdates() has been called, updates will be deferred
     *  until the event can be merged and dispatched.
     *  @param event
     *      The event to fire.
     *  @returns true if the event was fired; false if it was queued or ignored.
     */
    public boolean fireDomainEvent(IDomainEvent event)
    {
        if (!d_listening)
            return false;
        // The event always joins the top queue first, even when it is fired at once.
        d_eventStack.peek().add(event);

        // while updates are paused, the event stays queued until they are resumed
        if (d_pauseUpdatesCounter > 0)
            return false;

        // Passes a copy because fireEvents clears this queue before notifying, which would
        // otherwise empty the list being dispatched. Events that listeners fire during dispatch
        // land in the cleared queue and go out through their own nested call.
        fireEvents(new Vector<IDomainEvent>(d_eventStack.peek()));
        return true;
    }

    //------------------------------------------------------------------------------------------
    /**
     *  Defer dispatching update events until resumeUpdates() is called.
     *  Events fired in the meantime are queued.
     */
    public void pauseUpdates()
    {
        pauseUpdates(true);
    }

    //------------------------------------------------------------------------------------------
    /**
     *  Defer dispatching update events until resumeUpdates() is called.
     *  @param listenToEvents [IN] Whether events fired while paused are queued
     *      (true) or ignored (false).
     */
    public void pauseUpdates(boolean listenToEvents)
    {
        // The counter grows even for ignored nesting, so every pause needs exactly one matching
        // resume.
        d_pauseUpdatesCounter++;
        // a pause inside a pause that ignores events only counts the nesting
        if (!d_listening)
            return;

        // queue the events of this pause level separately
        d_listening = listenToEvents;
        if (d_listening)
        {
            d_eventStack.push(new ArrayList<IDomainEvent>());
            // Listening pauses always occupy the bottom levels 1..d_lastListeningPos. Any deeper
            // level is an ignoring pause or sits inside one.
            d_lastListeningPos = d_pauseUpdatesCounter;
        }
    }

    //------------------------------------------------------------------------------------------
    /**
     *  Resume updates, discarding the events queued since the matching pause,
     *  and then fire the given event.
     *  @param evt [IN] The event to fire once updates are resumed.
     *  @returns true if the event was fired; false if it was queued or ignored.
     */
    public boolean resumeUpdates(IDomainEvent evt)
    {
        // If a pause is still open after this, evt is queued in the enclosing level rather than
        // fired.
        resumeUpdates(false);
        return fireDomainEvent(evt);
    }

    //------------------------------------------------------------------------------------------
    /**
     *  Resume updates and dispatch all queued events once the outermost pause ends.
     *  @returns the number of events fired, or the number of events passed on to
     *      an enclosing pause.
     */
    public int resumeUpdates()
    {
        return resumeUpdates(true);
    }

    //------------------------------------------------------------------------------------------
    /**
     *  Resume updates.
     *  @param rememberQueuedEvents [IN] True: the events queued during this pause
     *      are passed on to the enclosing pause level. False: they are discarded.
     *  @returns the net number of events fired (e.g., having to do with only
     *      this call).
     */
    private int resumeUpdates(boolean rememberQueuedEvents)
    {
        // Every resume must follow a matching pause. This assert only runs with assertions
        // enabled.
        assert d_pauseUpdatesCounter > 0;

        // resuming a pause that was nested inside a pause ignoring events
        if (d_pauseUpdatesCounter > d_lastListeningPos)
        {
            d_pauseUpdatesCounter--;

            // back at the last listening level: start listening again
            if (d_pauseUpdatesCounter == d_lastListeningPos)
                d_listening = true;

            return 0;
        }

        // pop off the pause queue
        List<IDomainEvent> events = d_eventStack.pop();

        // and add the new events to the parent pause queue
        if (rememberQueuedEvents)
        {
            List<IDomainEvent> topEvents = d_eventStack.peek();
            topEvents.addAll(events);
        }

        d_pauseUpdatesCounter--;
        // Listening levels are contiguous from the bottom, so the last listening level drops by
        // one along with the counter.
        d_lastListeningPos--;

        // Still nested: the popped queue's size is returned whether it was kept or discarded.
        if (d_pauseUpdatesCounter > 0)
            return events.size();

        return mergeAndFireEvents();
    }

    //------------------------------------------------------------------------------------------
    /**
     *  For each event in the given list, attempt to merge it with the rest of
     *  the events, such that if it's changes were overridden (or overridden
     *  by) then it will not be returned in the resultant list (or a simpler
     *  or event on its own will appear in its place).
     *  Order of events is retained.
     *  <p>
     *  Note that this routine does not fire events. It simply figures out the appropriate
     *  events which should be fired.
     *  @param events the list of events to merge.
     *  @returns a list of events that should be fired instead.
     */
    protected List<IDomainEvent> mergeEvents(List<IDomainEvent> events)
    {
        // Works on an array so merged-away events can be marked null without shifting indices. The
        // input list is not changed.
        IDomainEvent[] eventList = events.<IDomainEvent>toArray(new IDomainEvent[events.size()]);
        // we iterate through backwards because we will be removing elements
        for (int j = eventList.length-1 ; j >= 0 ; j--)
        {
            IDomainEvent next = eventList[j];
            if (next == null)
                continue;

            // Compares the later event with each earlier one, nearest first. The earlier event's
            // merge is called with the later one as argument.
            for (int k = j-1 ; k >= 0 ; k--)
            {
                IDomainEvent current = eventList[k];
                if (current == null)
                    continue;

                IDomainEvent.MergeResult result = current.merge(next);
                // An Action value outside 0 to 4 leaves both events in place, just as KEEP_BOTH does.
                switch (result.Action)
                {
                    case IDomainEvent.MergeResult.KEEP_CURRENT: // remove the second event
                        eventList[j] = null;
                        break;
                    // The later event survives and keeps searching further back, so it may absorb
                    // several earlier events.
                    case IDomainEvent.MergeResult.KEEP_NEXT: // remove the first event
                        eventList[k] = null;
                        break;
                    case IDomainEvent.MergeResult.KEEP_BOTH: // no action
                        // keep looking through...
                        continue;
                    case IDomainEvent.MergeResult.KEEP_NEITHER: // remove both events
                        eventList[k] = null;
                        eventList[j] = null;
                        break;
                    case IDomainEvent.MergeResult.REPLACE_BOTH: // replace the first event, remove the second
                        // The replacement takes the earlier event's slot. The outer loop reaches
                        // that index later and merges the replacement against events before it.
                        eventList[k] = result.Replacement;
                        eventList[j] = null;
                        break;
                }

                // if we removed the second event, break out of the inner loop.
                if (eventList[j] == null)
                    break;
            }
        }

        // now remove null entries
        List<IDomainEvent> mergedEvents = new ArrayList<IDomainEvent>();
        // Survivors keep their original order. For example, with [A, B, C], if B.merge(C) gives 1,
        // B is dropped and C is then merged with A; a 2 there yields [A, C].
        for (IDomainEvent evt : eventList)
        {
            if (evt == null)
                continue;
            mergedEvents.add(evt);
        }

        return mergedEvents;
    }

    //------------------------------------------------------------------------------------------
    private int mergeAndFireEvents()
    {
        assert d_pauseUpdatesCounter == 0;
        // this doesn't make sense unless all of the pause update events are not on the stack
        assert d_eventStack.size() == 1;

        // merge now
        List<IDomainEvent> events = d_eventStack.peek();
        // With an empty queue, nothing is merged, no listener is called and 0 is returned.
        if (events.size() == 0)
            return 0;

        long timeMergeStarted = System.nanoTime();

        if (System.getProperty("debug") != null)
            System.out.println("Merging events");
        if (MERGE_EVENTS)
        {
            events = mergeEvents(events);
        }

        if (System.getProperty("debug") != null)
        {
            long timeMergeEnded = System.nanoTime();
            // Converts nanoseconds to seconds, e.g. 2,500,000 ns becomes 0.0025 and prints as
            // "0.0025".
            double timeElapsed = ((double) (timeMergeEnded - timeMergeStarted)) * 1e-9;
            System.out.println("Done merging events: " + s_timeFormat.format(timeElapsed) + " s");
        }

        // fireEvents clears the base queue first, so the list passed here must be a separate list.
        // mergeEvents always returns a new one.
        fireEvents(events);
        return events.size();
    }

    //------------------------------------------------------------------------------------------
    /**
     *  Notifies each registered listener that the domain has changed by passing it the list of events.
     */
    protected void fireEvents(List<IDomainEvent> events)
    {
        // first clear the queued events, so updates that occur when
        // the listeners are notified start out with a "clean slate".
        d_eventStack.peek().clear();

        if (events.size() == 0)
            return;

        debugPrintDispatchedEvents(events);

        // HashSet iteration order is unspecified. A copy is iterated, so listeners added or
        // removed from inside domainChanged take effect from the next dispatch.
        for (IDomainListener listener : new ArrayList<IDomainListener>(d_listeners))
            listener.domainChanged(events, this);

        // Each event is marked dispatched only after every listener has seen the whole list.
        for (IDomainEvent evt : events)
            evt.eventDispatched();
    }

    //------------------------------------------------------------------------------------------
    private void debugPrintDispatchedEvents(List<IDomainEvent> events)
    {
        if (!d_printDebugStatements)
            return;

        String message = "";
        // Events with an empty toString are left out, and if all are, nothing is printed. All
        // lines of one dispatch share the list's hashCode as a tag.
        for (IDomainEvent evt : events)
        {
            String evtMessage = evt.toString();
            if (evtMessage.length() > 0)
                message += "->Firing Event " + events.hashCode() + ": " + evtMessage + "\n";
        }
        if (message.length() == 0)
            return;

        System.out.print(message);
        System.out.flush();

    }

    //**********************************************************************************************
    private static class ListenerResponse
    {
        /**
         * Times one listener's response. Responses are kept on a stack so nested ones pair with
         * their own start.
         */
        protected long d_timeStarted;
        protected final IDomainListener d_listener;
        protected final List<IDomainEvent> d_events;

        //--------------------------------------------------------------------------------------
        public ListenerResponse(IDomainListener listener, List<IDomainEvent> events)
        {
            d_listener = listener;
            d_events = events;
        }

        //--------------------------------------------------------------------------------------
        public void startResponse()
        {
            d_timeStarted = System.nanoTime();
            Mediator.debugPrintEvents(d_listener.getClass().getSimpleName(), d_events);
        }

        //--------------------------------------------------------------------------------------
        public void endResponse()
        {
            long timeEnded = System.nanoTime();

            double timeElapsed = ((double) (timeEnded - d_timeStarted)) * 1e-9;
            Mediator.debugPrintElapsedTimeForEvents(d_listener.getClass().getSimpleName(), d_events, timeElapsed);
        }

    }

    //**********************************************************************************************
    private static final Stack<ListenerResponse> s_eventResponses = new Stack<ListenerResponse>();

    //------------------------------------------------------------------------------------------
    /**
     *  Indicate that the given listener is responding to the given event(s)
     *  and start the timer to check for elapsed time.
     */
    public static void debugResponseStarted(IDomainListener listener, List<IDomainEvent> events)
    {
        if (System.getProperty("debug") == null)
            return;

        ListenerResponse lr = new ListenerResponse(listener, events);
        s_eventResponses.push(lr);
        lr.startResponse();
    }

    //------------------------------------------------------------------------------------------
    public static void debugResponseEnded()
    {
        if (System.getProperty("debug") == null)
            return;

        // Each call must pair with an earlier debugResponseStarted made while the property was
        // set. When assertions are off, popping an empty Stack throws EmptyStackException.
        assert !s_eventResponses.isEmpty();

        ListenerResponse lr = s_eventResponses.pop();
        lr.endResponse();
    }

    //------------------------------------------------------------------------------------------
    public static void debugPrintEvents(String sourceDesc, List<IDomainEvent> events)
    {
        if (System.getProperty("debug") == null)
            return;

        System.out.println("----" + sourceDesc + " Responding to event "
            + events.hashCode() + "...");
        System.out.flush();
    }

    //------------------------------------------------------------------------------------------
    private static final DecimalFormat s_timeFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
    /**
     * The Locale.US instance uses '.' as the decimal separator, and the pattern keeps four
     * decimals, e.g. 0.0025.
     */
    static
    {
        s_timeFormat.applyPattern("0.0000");
    }
    public static void debugPrintElapsedTimeForEvents(String sourceDesc, List<IDomainEvent> events, double timeElapsed)
    {
        if (System.getProperty("debug") == null)
            return;

        String timeElapsedStr = s_timeFormat.format(timeElapsed);
        System.out.println("----" + sourceDesc + " Response to event "
            + events.hashCode() + " took " + timeElapsedStr + " sec.");
        System.out.flush();
    }

}
