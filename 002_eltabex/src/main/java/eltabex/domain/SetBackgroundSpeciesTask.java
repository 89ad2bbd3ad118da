/*
 * Replace task for the background species; set writes the string straight into the package-private
 * Misc field, then fires the Misc change event.
 */
package eltabex.domain;

import eltabex.domain.tasks.AReplaceRefTask;

class SetBackgroundSpeciesTask extends AReplaceRefTask<String>
{
    final SimParams.Misc misc;

    SetBackgroundSpeciesTask(SimParams.Misc misc,
        Object oldValue, Object newValue)
    {
        super(oldValue, newValue);
        this.misc = misc;
    }
    
    @Override
    protected void set(String obj)
    {
        misc.d_backgroundSpecies = obj;
        misc.changedEvt();
    }
}
