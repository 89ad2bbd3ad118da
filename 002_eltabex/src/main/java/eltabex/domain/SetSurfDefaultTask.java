/*
 * Replace task built by Misc.taskSetSurfDefault, which Misc.taskReplaceDep also uses when a
 * surface dependency is swapped; set goes through Misc.setSurfDefault, which stores the surface
 * and fires the change event.
 */
package eltabex.domain;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.tasks.AReplaceRefTask;

class SetSurfDefaultTask extends AReplaceRefTask<Surface>
{
    final SimParams.Misc misc;

    SetSurfDefaultTask(SimParams.Misc misc, Object oldValue, Object newValue)
    {
        super(oldValue, newValue);
        this.misc = misc;
    }
    
    @Override
    protected void set(Surface obj)
    {
        misc.setSurfDefault(obj);
    }
}
