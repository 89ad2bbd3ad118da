/*
 * Holds a surface's species injections: a type code (mass flux or mass fraction), a background
 * injection value, and one SpeciesInjection per species. Entries are keyed by the identity of the
 * species object. The species keys are what the list reports as its dependencies. Replacing one
 * species goes through an undoable task that moves the old entry's value and time function onto
 * the replacement species.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import melvotra.util.AUndoableTask;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class SpecInjList implements IDirectDependent, Serializable {
    static final long serialVersionUID = 1;   
    
    /**
     * These are the codes held in injType; the no-argument constructor picks MASS_FLUX.
     */
    public static final int MASS_FLUX = 0;
    public static final int MASS_FRACTION = 1;
    
    public final int injType;
    
    public final TimeBasedValue<Object> d_bgInjection;
    
    private final Map<ExSpec,SpeciesInjection> d_injections;
    
    public SpecInjList() {
        this(MASS_FLUX,null,new ArrayList<SpeciesInjection>(0));
    }
    
    public SpecInjList(final int injType, final TimeBasedValue<Object> bgInjection, final List<SpeciesInjection> injections) {
        this.injType = injType;
        d_bgInjection = bgInjection;
        // An identity map keys by reference, so equal but distinct ExSpec objects get separate
        // entries. If the list has two injections for the same species object, the later one
        // overwrites the earlier one.
        d_injections = new IdentityHashMap<ExSpec,SpeciesInjection>(injections.size());
        for (final SpeciesInjection inj : injections) {
            d_injections.put(inj.species,inj);
        }
    }    
    
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof SpecInjList)) return false;
        final SpecInjList list = (SpecInjList)obj;
        if (injType != list.injType ||
                !theUtil.equal(d_bgInjection,list.d_bgInjection) ||
                !injectionsEqual(d_injections, list.d_injections)) return false;
        return true;
    }

    private static boolean injectionsEqual(final Map<ExSpec,SpeciesInjection> a, final Map<ExSpec,SpeciesInjection> b) {
        // The sizes match and every key of a is found in b, which is also an identity map, so both
        // maps hold the same species objects. Each entry's value is then compared.
        if (a.size() != b.size()) return false;
        for (final Map.Entry<ExSpec,SpeciesInjection> e : a.entrySet()) {
            if (!b.containsKey(e.getKey()) || !theUtil.equal(e.getValue(), b.get(e.getKey()))) return false;
        }
        return true;
    }

    public Collection<SpeciesInjection> getInjections() {
        return d_injections.values();
    }
    
    /* 'Dependent Object' support */    
    public boolean takeDepSnapshot(final DepSnapshot deps) {
        // Only the species keys are registered as dependencies, not the injection values.
        return deps.add(this, d_injections.keySet());
    }
    
    public <T extends IPyroObject> void removeInvalidReplacements(final T old, final Set<T> objs) {
        Util.removeAllNotOfType(objs, ExSpec.class, false);
    }

    public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
        // Returns null unless old is one of the species objects held, compared by reference.
        if (!d_injections.containsKey(old)) return null;
        return new AUndoableTask() {

            private SpeciesInjection d_inj;
            private boolean d_replAdded;

            public void undo() {
                //simple swap the replacement out with the pointer to the old specie:
                if (d_replAdded) d_injections.remove(replacement);
                // Putting the saved entry back under its own species restores the old key.
                d_injections.put(d_inj.species, d_inj);
            }

            public void run() {
                // The removed entry is kept so that undo can put it back.
                d_inj = d_injections.remove(old);
                // If the replacement is null or already has its own injection, the old entry is
                // only dropped and any existing entry is kept. d_replAdded records which case ran,
                // so undo removes only an entry that this run added.
                if (replacement != null && !d_injections.containsKey(replacement)) {
                    final SpeciesInjection newInj =
                        new SpeciesInjection((ExSpec)replacement, d_inj.val, d_inj.func);
                    d_injections.put((ExSpec)replacement, newInj);
                    d_replAdded = true;
                } else {
                    d_replAdded = false;
                }
            }
        };
    }


}
