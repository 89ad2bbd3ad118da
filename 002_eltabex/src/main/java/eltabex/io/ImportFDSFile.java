/*
 * Loads an FDS input file into the model as a task that cannot be undone. run pauses updates,
 * records the file's directory, then reads the file with the FDS 5 reader or, for FDS 4 files,
 * through the legacy model and its conversion; getSuccess reports the outcome once run has
 * finished.
 */
package eltabex.io;

import java.io.File;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.io.fds.FDS;

import melvotra.gui.Application;
import melvotra.gui.guiExceptionError;
import melvotra.util.Task;

public class ImportFDSFile implements Task
{
	private final EltaBex d_pySim;
	private final PyroMod d_pyMod;
	private final String d_fn;
	private boolean d_success;
	
	public ImportFDSFile(EltaBex pySim, PyroMod pyMod, String fn)
	{
		d_pySim = pySim;
		d_pyMod = pyMod;
		d_fn = fn;
		d_success = false;
	}
	
	public boolean canUndo()
	{
		return false;
	}
	
	public void undo()
	{
		assert(canUndo());
	}
	
	public int getEst()
	{
		return 1;
	}
	
	public boolean getSuccess()
	{
		return d_success;
	}
	
	public void run()
	{
		d_pyMod.pauseUpdates(false);
		
		// Set last dir
		d_pySim.setLastDir("File.lastDir.PSMFile", new File(d_fn));
		
		// readFDSFile reports read errors through the application's error handler and returns
		// false, so run itself does not throw for them.
		d_success = readFDSFile(d_fn);
		
		if(d_success)
		{
			//Record the file in the recently used list
			d_pySim.getFDSMRUMenu().usedFile(d_fn);
			
			// On success the current filename is cleared and the event then announces both a
			// filename change and a model change.
			d_pySim.setFilename(null);
			
			d_pyMod.resumeUpdates();
			d_pyMod.getEvents().changed(d_pyMod, new Object[]{PyroMod.EVT_FILENAME_CHANGED, PyroMod.EVT_MODEL_CHANGED});
		}
		else
		{
			// Updates resume on the failure path as well.
			d_pyMod.resumeUpdates();
		}
	}
	
	private boolean readFDSFile(String filename)
	{
		// Versions other than V5 and V4 throw here and are reported like any other read error.
		int ver = FDS.classify(filename);
		
		try
		{
			if(ver == FDS.V5)
			{
				return d_pyMod.readFDS5File(filename, false);
			}
			else if(ver == FDS.V4)
			{
				return readFDS4File(filename);
			}
			
			throw new Exception(Intl.__("Unable to determine FDS file type."));
		}
		catch(Exception e)
		{
			Application.getApp().error(new guiExceptionError(e));
		}
		
		return false;
	}
	
	private boolean readFDS4File(String filename) throws Exception
	{
		// The file is read into a legacy model and then converted using the fds directory under
		// the install directory; failure of either step returns false.
		eltabex.legacy_2006_2.PyroMod oldMod = new eltabex.legacy_2006_2.PyroMod();
		File dbDir = new File(Application.getApp().getInstallDir(), "fds");
		
		if(!oldMod.readFDSFile(filename) || !d_pyMod.fromLegacy(dbDir, oldMod, false))
		{
			return false;
		}
		
		return true;
	}
}
