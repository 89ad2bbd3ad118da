package merlin.actions;

import java.util.Collection;
import java.util.Collections;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccProfile;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Renames the selected object.
 */
public class RenameAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new RenameAction(), Intl.__("Rename..."), null, false, false);

	public RenameAction()
	{
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	public void run(MerlinApp app, MerlinData data)
	{
		ICompElement obj = data.selection.<ICompElement>getSelected(ICompElement.class).iterator().next();
		String name = (String) JOptionPane.showInputDialog(app.getActiveFrame(), Intl.__("Name:"), Intl.__("Rename"),
			JOptionPane.PLAIN_MESSAGE, null, null, obj.getName());
		if (name != null && !name.isEmpty())
		{
			data.beginWrite();
			try
			{
				rename(data, Collections.singletonList(obj), name);
			}
			finally
			{
				data.endWrite();
			}
		}
	}

	/**
	 * Gives every object the name, as one undoable step.
	 */
	public static void rename(MerlinData data, Collection<? extends ICompElement> objs, String name)
	{
		Undo.begin(Intl.__("Rename"));
		for (ICompElement obj : objs)
		{
			Object prop = obj instanceof OccProfile ? OccProfile.PROP_NAME : NamedMerlinObj.NAME;
			Undo.insertUndoEntry_propRestore(data, Collections.singletonList(obj), prop);
			obj.setProperty(prop, name);
		}
		Undo.end(data);
	}

	public void update(Events events)
	{
		MerlinData data = MerlinApp.getApp().getData();
		setEnabled(data.selection.getSelectionCount() == 1 && data.selection.isExclusive(ICompElement.class));
	}
}
