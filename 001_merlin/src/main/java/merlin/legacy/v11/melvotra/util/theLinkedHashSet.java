/*
 * Linked variant of the legacy set. theHashSet's readObject gives it a theLinkedHashMap, and
 * convert yields an order-keeping set whose type depends on the hasher.
 */
package merlin.legacy.v11.melvotra.util;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import melvotra.util.PtrHasher;

public class theLinkedHashSet<E> extends theHashSet<E> 
    implements Set<E>, Cloneable, Serializable
{
    private static final long serialVersionUID = -2851667679971038690L;
    
    @Override
    public Set<E> convert() {
        return (getHasher() instanceof PtrHasher)
         ? new melvotra.util.LinkedIdentityHashSet<E>(this) 
         : new LinkedHashSet<E>(this);
    }
}
