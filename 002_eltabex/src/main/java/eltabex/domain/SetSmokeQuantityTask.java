/*
 * Replace task built by FileOutput's smoke-measurement replacer; set hands the new Measurement to
 * FileOutput.setSmokeQuantity, which stores it and fires the change event itself.
 */
package eltabex.domain;

import eltabex.domain.measure.Measurement;
import eltabex.domain.tasks.AReplaceRefTask;

class SetSmokeQuantityTask extends AReplaceRefTask<Measurement>
{
    final SimParams.FileOutput fileOutput;

    SetSmokeQuantityTask(SimParams.FileOutput fileOutput,
        Object oldMsr, Object newMsr)
    {
        super(oldMsr, newMsr);
        this.fileOutput = fileOutput;
    }
    
    @Override
    protected void set(Measurement obj)
    {
        fileOutput.setSmokeQuantity(obj);
    }
}
