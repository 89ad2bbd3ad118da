/*
 * Legacy read-side set that convert turns into a melvotra.util.LinkedIdentityHashSet built from
 * this set.
 */
package merlin.legacy.v11.melvotra.util;

public class LinkedIdentityHashSet<V> extends theLinkedHashSet<V> {
    private static final long serialVersionUID=1L;

    @Override
    public melvotra.util.LinkedIdentityHashSet<V> convert() {
        return new melvotra.util.LinkedIdentityHashSet<V>(this);
    }
}
