/*
 * Backs the Enable and Disable commands with one class, whose d_enable flag selects which one it
 * is. Each instance listens to every data event but ignores those that do not touch the
 * IDisablable channel. It is enabled only when the selection is made solely of IDisablable items
 * and at least one of them would change. run sets every selected item to d_enable under the write
 * lock.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IDisablable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/***************************************************************/

public class EnableAction extends AMerlinOp implements IEventObserver {

	/**
	 * The two hooks each hold a separate instance, one per direction.
	 */
	public static final UIHook UI_ENABLE_HOOK = new UIHook(new EnableAction(true), Intl.__("Enable"));
	public static final UIHook UI_DISABLE_HOOK = new UIHook(new EnableAction(false), Intl.__("Disable"));

	/***************************************************************/

	private final boolean d_enable;
	public EnableAction(boolean enable) {
		super();
		d_enable = enable;

		// setup event observer
		setEnabled(false);
		// Starts disabled and stays so until an event touches the IDisablable channel, because
		// update returns early for all other events.
		MerlinApp.getApp().getData().getEvents().addObserver(this);
	}

	/***************************************************************/

	@Override
	public void update(Events changes) {
		// if nothing is happening with IDisablable
		if (!changes.isChannelAffected(IDisablable.class))
			return;

		// current object selection
		MerlinData data = MerlinApp.getApp().getData();
		MerlinSelectionModel selection = data.selection;

		// if only one type is selected, and it is IDisablable
		if (!selection.isExclusive(IDisablable.class)) {
			setEnabled(false);
			return;
		}

		// figure out valid action for exclusively selected IDisablable
		Set<IDisablable> disablable = selection.getSelected(IDisablable.class);
		// With a mixed selection, some enabled and some disabled, both Enable and Disable become
		// available.
		if (d_enable) {
			// should we show Enable?
			boolean show = false;
			for (IDisablable item : disablable) {
				if (!item.isEnabled()) {
					show = true;
					break;
				}
			}
			setEnabled(show);
		} else {
			// should we show Disable?
			boolean show = false;
			for (IDisablable item : disablable) {
				if (item.isEnabled()) {
					show = true;
					break;
				}
			}
			setEnabled(show);
		}
	}

	/***************************************************************/

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// Applies to every selected IDisablable, including items already in the target state.
		MerlinSelectionModel selection = data.selection;
		data.beginWrite();
		try {
			Set<IDisablable> disablable = selection.getSelected(IDisablable.class);
			for (IDisablable item : disablable) {
				// apply this action's enable state
				item.setEnabled(d_enable);
			}
		} finally {
			data.endWrite();
		}
	}
}
