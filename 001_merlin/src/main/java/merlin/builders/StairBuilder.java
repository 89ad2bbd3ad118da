/*
 * Abstract base holding the parameters shared by interactive stair tools (width, door widths,
 * tread rise and run, and maximum edge angle) and turning a finished stair into a floor edit.
 * Subclasses build the stair in getStair and cache it in d_stair. Every setter that can change the
 * geometry clears that cache through markStairDirty and fires its own change key, so the next
 * getStair rebuilds. finish names the stair and queues a worker op that inserts it into the active
 * floor with an undo entry. It then resets the builder and drops any negative sign from width, run
 * and rise.
 */
package merlin.builders;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.EgressStair;
import merlin.data.MerlinData;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;

import melvotra.units.UnitDouble;

public abstract class StairBuilder extends MerlinProps {

    public static final Object NAME_CHANGED = "StairBuilder.NAME_CHANGED";
	public static final Object COMPLETED = "StairBuilder.COMPLETED";
    public static final Object CANCELLED = "StairBuilder.CANCELLED";
    public static final Object WIDTH_CHANGED = "StairBuilder.WIDTH_CHANGED";
    public static final Object DOOR1_WIDTH_CHANGED = "StairBuilder.DOOR1_WIDTH_CHANGED";
    public static final Object DOOR2_WIDTH_CHANGED = "StairBuilder.DOOR2_WIDTH_CHANGED";
    public static final Object TRISE_CHANGED = "StairBuilder.TRISE_CHANGED";
    public static final Object TRUN_CHANGED = "StairBuilder.TRUN_CHANGED";
    public static final Object POINT_SET = "StairBuilder.POINT_SET";
    public static final Object TERM_CRITERIA_CHANGED = "StairBuilder.TERM_CRITERIA_CHANGED";
    /**
     * Change keys that can alter whether a stair can be built; the door width keys are not
     * included.
     */
    public static final Object[] VALIDITY_CHANGES = new Object[] { WIDTH_CHANGED, TRISE_CHANGED, TRUN_CHANGED, POINT_SET, TERM_CRITERIA_CHANGED };
	
    protected final MerlinData d_data;
    /**
     * These fields are public because setProperty looks them up with getField, which finds only
     * public fields.
     */
    public UnitDouble d_width;
    /**
     * Door widths start null; the setters keep any non-null value at or below the absolute width.
     */
    public UnitDouble d_door1Width;
    public UnitDouble d_door2Width;
    public UnitDouble d_treadRise;
    public UnitDouble d_treadRun;
    public UnitDouble d_maxEdgeAngle;
    /**
     * Cached result of getStair; null means not built yet or invalidated.
     */
    protected EgressStair d_stair = null;
	
	public StairBuilder(MerlinData data) {
        
        d_data = data;

        d_width = new UnitDouble(48.0, NonSI.INCH);
        d_treadRise = new UnitDouble(7.0, NonSI.INCH);
        d_treadRun = new UnitDouble(11.0, NonSI.INCH);
        d_maxEdgeAngle = EgressStair.DEF_MAX_EDGE_ANGLE;
	}
    
    public abstract EgressStair getStair();
    protected abstract void reset();
        
    public void cancel() {
        
        reset();
        firePropChanged(CANCELLED);
    }
    
    protected void markStairDirty() {
     
        d_stair = null;
    }
    
    public boolean isStairValid() {

        // Asking for validity calls getStair, which may rebuild the stair.
        return getStair() != null;
    }
    
    public UnitDouble getTreadRise() {
        
        return d_treadRise;
    }
    
    public void setTreadRise(UnitDouble treadRise) {
        
        setProperty("d_treadRise", treadRise, true, TRISE_CHANGED);
    }
    
    public UnitDouble getTreadRun() {
        
        return d_treadRun;
    }
    
    public void setTreadRun(UnitDouble treadRun) {
        
        setProperty("d_treadRun", treadRun, true, TRUN_CHANGED);
    }
    
    public UnitDouble getWidth() {
        
        return d_width;
    }
    
    public void setWidth(UnitDouble width) {
        
        // release() runs before the door setters because they call lock() themselves; pause and
        // resume bracket the whole sequence.
        if (!lock()) return;
        pause();
        d_width = width;
        markStairDirty();
        firePropChanged(WIDTH_CHANGED);
        release();
        // Example: width -36 in with door1 at 40 in gives an absolute width of 36 in, so door1 is
        // lowered to 36 in; a null door width stays null.
        if (d_door1Width != null && d_door1Width.compareTo(d_width.abs()) > 0) {
            setDoor1Width(d_width.abs());
        }
        if (d_door2Width != null && d_door2Width.compareTo(d_width.abs()) > 0) {
            setDoor2Width(d_width.abs());
        }
        resume();
    }
    
    public UnitDouble getDoor1Width() {
        
        return d_door1Width;
    }

    public void setDoor1Width(UnitDouble d_door1Width) {
        
        if (!lock()) return;
        // The parameter shadows the field here: the incoming value is clamped, so 50 in against a
        // 48 in stair becomes 48 in, and null is stored as is.
        if (d_door1Width != null && d_door1Width.compareTo(d_width.abs()) > 0) {
            d_door1Width = d_width.abs();
        }
        this.d_door1Width = d_door1Width;
        markStairDirty();
        firePropChanged(DOOR1_WIDTH_CHANGED);
        release();
    }
    
    public UnitDouble getDoor2Width() {
        
        return d_door2Width;
    }

    public void setDoor2Width(UnitDouble d_door2Width) {
        
        if (!lock()) return;
        if (d_door2Width != null && d_door2Width.compareTo(d_width.abs()) > 0) {
            d_door2Width = d_width.abs();
        }
        this.d_door2Width = d_door2Width;
        markStairDirty();
        firePropChanged(DOOR2_WIDTH_CHANGED);
        release();
    }
    
    private void setProperty(String name, Object value, boolean markDirty, Object change) {
    
        if (!lock()) return;
        
        try {
            // Sets the public field with the given name; a failure is only printed, and the dirty
            // mark and change event still follow.
            StairBuilder.class.getField(name).set(this, value);
        } 
        catch (Exception ex) {
            ex.printStackTrace();
        } 
        if (markDirty) markStairDirty();
        firePropChanged(change);
        release();
    }
    
    public void finish() {

        final EgressStair stair = getStair();
        if (stair == null) return;
        
        // The name is drawn from stairNameGen on the calling thread, before the worker op runs.
        stair.setName(d_data.stairNameGen.nextName());
        
        d_data.pushWorkerOp(new Runnable() {

            public void run() {
                
                d_data.beginWrite();
                try {
                    Undo.begin(Intl.__("New Stair"));
                    Composite floorComp = d_data.activeFloor().getWorkingGeomGroup();
                    // The undo entry that deletes the stair is recorded before it is added to the
                    // floor, and the new stair becomes the selection.
                    Undo.insertUndoEntry_delete(d_data, floorComp, stair);
                    floorComp.add(stair);

                    d_data.selection.set(stair);
                    Undo.end(d_data);
                }
                finally {
                    d_data.endWrite();
                }
            }
        });
        
        reset();
        
        // Runs after reset, so each setter marks the stair dirty again and fires its change event.
        resetShifts();
        
        firePropChanged(COMPLETED);
    }
    
    private void resetShifts() {

        // abs() turns a negative width, run or rise positive, so -48 in becomes 48 in.
        setWidth(getWidth().abs());
        setTreadRun(getTreadRun().abs());
        setTreadRise(getTreadRise().abs());
    }
}
