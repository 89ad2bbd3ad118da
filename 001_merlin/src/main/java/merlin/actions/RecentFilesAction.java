package merlin.actions;

import java.io.File;
import java.util.Properties;

import javax.swing.JMenuItem;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import melvotra.gui.MRUListener;
import melvotra.gui.MRUMenu;
import melvotra.io.MRUFileList;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * The recent files menu: models opened or saved go to its top, and picking one opens it.
 */
public class RecentFilesAction implements IEventObserver
{
	private final MerlinData d_data;
	private final MRUFileList d_files = new MRUFileList();
	private MRUMenu d_menu;

	public RecentFilesAction(MerlinData data)
	{
		d_data = data;
		data.getEvents().addObserver(this);
	}

	public void init(Properties props)
	{
		d_files.load(props);
		d_menu = new MRUMenu(Intl.__("Recent Files"), d_files, new MRUListener()
		{
			public boolean itemSelected(int index, final String filename)
			{
				final MerlinApp app = MerlinApp.getApp();
				if (!app.promptSaveIfModified())
					return true;
				if (!new File(filename).canRead())
					return false;
				d_data.pushWorkerOp(new Runnable()
				{
					public void run()
					{
						Open.open(app, d_data, filename);
					}
				});
				return true;
			}
		});
	}

	public void store(Properties props)
	{
		d_files.store(props);
	}

	public JMenuItem getMenu()
	{
		return d_menu;
	}

	public void update(Events events)
	{
		for (EventChannel<?> ec : events.getAffectedChannels(MerlinData.class))
		{
			if ((ec.hasChangedObjs(MerlinData.MODEL_LOADED) || ec.hasChangedObjs(MerlinData.MODEL_SAVED))
				&& d_data.filename != null && d_menu != null)
			{
				d_menu.usedFile(d_data.filename);
				return;
			}
		}
	}
}
