/*
 * Finishes a DXF import as one task that cannot be undone: unless the settings keep empty layers,
 * it drops empty layers from the imported root, then registers the image floor if there is one and
 * adds the root to the model's obstructions.
 */
package eltabex.io;

import java.util.ArrayList;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.dxf.Settings;

import melvotra.util.Task;

public class ImportDXFTask implements Task
{
	private final PyroMod d_pyMod;
	private final FDSComposite d_importRoot;
	private final Floor d_imgFloor;
	private final Settings d_prefs;
	
	public ImportDXFTask(PyroMod pyMod, FDSComposite root, Floor f, Settings s)
	{
		d_pyMod = pyMod;
		d_imgFloor = f;
		d_prefs = s;
		d_importRoot = root;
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
		return 2;
	}
	
	public void run()
	{
		// Updates stay paused while layers are removed and resume before the floor and root are
		// added.
		d_pyMod.pauseUpdates(false);
		{
			// Perform "empty layers" option.
			if(!d_prefs.getBoolVal("dxf.import.emptylayers"))
			{
				ArrayList<FDSObject> toRemove = new ArrayList<FDSObject>(d_importRoot.size());
				
				// Find all empty layers
				for(FDSObject obj : d_importRoot)
				{
					// A layer is empty when a recursive search finds no FDSObject in it; only
					// direct children of the root are checked, and they are removed together
					// afterwards rather than during the loop over the root.
					if((obj instanceof FDSComposite) && ((FDSComposite)obj).toCollection(FDSObject.class, true).isEmpty())
					{
						toRemove.add(obj);
					}
				}
				
				// Remove them
				d_importRoot.taskRemoveAll(toRemove, null).run();
			}
		}
		d_pyMod.resumeUpdates();
		
		// Add image floor to manager
		if(d_imgFloor != null)
		{
			d_pyMod.getFloorManager().taskAdd(d_imgFloor).run();
		}
		
		// Add the root layer
		d_pyMod.getObstructions().taskAdd(d_importRoot).run();
	}
}
