/*
 * Appends a block of text to the model's unprocessed records, and can remove it again. run ignores
 * blank text and text that is already present. Otherwise it appends, adding a line separator first
 * when the existing records are not empty and do not end with one, sets d_applied and fires
 * EVT_UNPROC_RECS_CHANGED. undo acts only after a run that appended.
 */
package eltabex.domain.tasks;

import eltabex.Intl;
import eltabex.PyroMod;

import melvotra.util.Task;

public class InsertAdditionalRecordsTask implements Task
{
    private final String d_toAdd;
    private final PyroMod d_pyroMod;
    /**
     * True only while text appended by run is still counted as applied. undo checks it and clears
     * it.
     */
    private boolean d_applied = false;

    public InsertAdditionalRecordsTask(PyroMod model, String addRecs)
    {
        d_pyroMod = model;
        d_toAdd = addRecs;
    }

    public boolean canUndo()
    {
        return true;
    }

    public int getEst()
    {
        return 0;
    }

    public void undo()
    {
        if (d_toAdd.trim().length() == 0)
            return;
        // Nothing to undo when run did not append the text.
        if (!d_applied)
            return;

        String existRecs = d_pyroMod.getUnprocessedRecords();
        // String.replace removes every occurrence of the added text. If the text can no longer be
        // found, only a message is printed and d_applied stays set.
        if (existRecs.contains(d_toAdd)) {
        	String newAddRecs = existRecs.replace(d_toAdd, "");
	        d_pyroMod.setUnprocessedRecords(newAddRecs);
	        d_applied = false;
	        d_pyroMod.getEvents().changed(d_pyroMod, PyroMod.EVT_UNPROC_RECS_CHANGED);
        } else {
        	System.out.println(Intl.__("Unable to undo changes to modified additional records."));
        }
    }

    public void run()
    {
        if (d_toAdd.trim().length() == 0)
            return;

        String existRecs = d_pyroMod.getUnprocessedRecords();
        if (existRecs.contains(d_toAdd)) {
        	System.out.println("proposed unprocessed records already present in this model");
        	d_applied = false;
        	return;
        }
        	
        StringBuilder newAddRecs = new StringBuilder(existRecs);
        // Example: existing records "A" and added text "B" give "A", then the line separator, then
        // "B".
        if ((existRecs.length() > 0) && !existRecs.endsWith(System.getProperty("line.separator")))
            newAddRecs.append(System.getProperty("line.separator"));

        newAddRecs.append(d_toAdd);
        d_pyroMod.setUnprocessedRecords(newAddRecs.toString());
        d_applied = true;
        d_pyroMod.getEvents().changed(d_pyroMod, PyroMod.EVT_UNPROC_RECS_CHANGED);
    }
}
