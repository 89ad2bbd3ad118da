/*
 * Generic per-type hook base that links a data class to its tree-view entry point and, once set, a
 * model-view entry point. By default, delete reports false, collecting extra objects to delete
 * adds nothing, createModelViewEP returns null, every object counts as visible and setVisible does
 * nothing.
 */
package merlin;

import java.util.Set;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.mv.MVEntryPoint;
import merlin.mv.ModelView;
import merlin.treeview.TVEntryPoint;

public abstract class EntryPoint<T extends IMerlinObj>
{
    public final Class<T> clazz;
    public final TVEntryPoint tvEntryPoint;
    /**
     * Not final: it stays null until setMVEntryPoint is called.
     */
    public MVEntryPoint mvEntryPoint;

    public EntryPoint(Class<T> clazz, TVEntryPoint tvEntryPoint)
    {
        this.clazz = clazz;
        this.tvEntryPoint = tvEntryPoint;
    }

    protected void setMVEntryPoint(MVEntryPoint mvEntryPoint) {
        this.mvEntryPoint = mvEntryPoint;
    }
    
    /**
     * The default adds nothing to allIMerlinObjs.
     */
    public void getOtherDeleteObjs(MerlinData data, Set<IMerlinObj> allIMerlinObjs, T toDelete) {
    }

    public boolean delete(MerlinData data, T toDelete) {
        return false;
    }


    //TODO: move these to MV
    public MVEntryPoint createModelViewEP(MerlinData data, ModelView mv) {
        return null;
    }

    public boolean isVisible(MerlinData data, T t) {
        return true;
    }

    public void setVisible(MerlinData data, T t, boolean b) {
    }

}
