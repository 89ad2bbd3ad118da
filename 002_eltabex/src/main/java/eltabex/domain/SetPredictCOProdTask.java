/*
 * Replace task for the CO-production flag; set stores the Boolean in the Misc field, where a null
 * would throw on unboxing, then fires the change event.
 */
package eltabex.domain;

import eltabex.domain.tasks.AReplaceRefTask;

class SetPredictCOProdTask extends AReplaceRefTask<Boolean>
{
    final SimParams.Misc misc;

    SetPredictCOProdTask(SimParams.Misc misc, Object oldValue, Object newValue)
    {
        super(oldValue, newValue);
        this.misc = misc;
    }
    
    @Override
    protected void set(Boolean obj)
    {
        misc.d_predictCOProd = obj;
        misc.changedEvt();
    }
}
