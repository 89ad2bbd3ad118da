package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.zones.Zone;

import melvotra.util.AUndoableTask;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * Describes a path connecting two Zones.
 */
public class ZonePath implements Serializable, IDirectDependent {
    static final long serialVersionUID = 1L;

    private Zone  d_zone1;
    private Zone  d_zone2;

    /**
     * Constructor.
     *
     * @param zone1	One end of the path.
     * @param zone2	Other end of the path.
     */
    public ZonePath(Zone zone1, Zone zone2) {
	d_zone1 = zone1;
	d_zone2 = zone2;
    }

    /**
     * Gets the Zones connected by the Path.
     *
     * @return The connected Zones (array of size 2).
     */
    public Zone[] getZones() {
	// Returns a new array on each call, so callers may change it without touching this path's
	// ends.
	return new Zone[] { d_zone1, d_zone2 };
    }

    public boolean equals(Object obj) {
	if (obj == this)
	    return true;
	if (!(obj instanceof ZonePath))
	    return false;
        ZonePath other = (ZonePath) obj;
        // The order of the ends does not matter: a path from A to B equals a path from B to A.
        if ((theUtil.equal(d_zone1, other.d_zone1) &&
             theUtil.equal(d_zone2, other.d_zone2)) ||
            (theUtil.equal(d_zone1, other.d_zone2) &&
             theUtil.equal(d_zone2, other.d_zone1)))
            return true;
        else
            return false;
    }

    public int hashCode() {
        // Symmetric in the two ends, consistent with equals.
        return (d_zone1 == null ? 0 : d_zone1.hashCode()) +
               (d_zone2 == null ? 0 : d_zone2.hashCode());
    }

    // IDirectDependent implementation

    public <T extends IPyroObject> void removeInvalidReplacements
    (T old, Set<T> objs) {
        // Non-null candidates that are not Zones are dropped, since a path end must be a Zone.
        for (Iterator<T> it = objs.iterator(); it.hasNext(); ) {
            T obj = it.next();
            if (obj != null && !(obj instanceof Zone)) {
                it.remove();
            }
        }
    }


    public Task taskReplaceDep(final IPyroObject old, final IPyroObject repl) {
        return new AUndoableTask() {
            private boolean d_replZone1;
            public void run() {
                // Ends are matched by identity. Any old object that is not the first end replaces
                // the second end, and when both ends are the same object only the first is
                // replaced.
                if (old == d_zone1) {
                    d_zone1 = (Zone) repl;
                    d_replZone1 = true;
                } else {
                    d_zone2 = (Zone) repl;
                    d_replZone1 = false;
                }
            }

            // Undo restores whichever end run recorded, so run must have happened first.
            public void undo() {
                if (d_replZone1) {
                    d_zone1 = (Zone) old;
                } else {
                    d_zone2 = (Zone) old;
                }
            }
        };
    }

    public boolean takeDepSnapshot(DepSnapshot deps) {
        return deps.add(this, d_zone1, d_zone2);
    }
}
