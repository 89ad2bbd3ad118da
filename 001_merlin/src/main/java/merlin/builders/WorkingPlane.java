/*
 * Holds the elevation at which planar tools draw and keeps it in step with the active floor. A
 * change of active floor resets Z to that floor's working Z, and each successful setZLoc fires
 * Z_LOC.
 */
package merlin.builders;

import java.util.Set;

import merlin.MerlinApp;
import merlin.data.FloorComposite;
import merlin.data.MerlinData;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class WorkingPlane extends MerlinProps implements IEventObserver {
    
    public static final Object Z_LOC = new Object();
    
    private UnitDouble d_zLoc;

    public WorkingPlane(MerlinData data) {
        
        super();
        // Starts at 0 m until an active-floor change arrives.
        d_zLoc = new UnitDouble(0.0, SI.METER);
        data.getEvents().addObserver(this);
    }
    
    public void setZLoc(UnitDouble zLoc) {
        
        if (!lock()) return;
        d_zLoc = zLoc;
        firePropChanged(Z_LOC);
        release();
    }
    
    public UnitDouble getZLoc() {
        
        return d_zLoc;
    }

    public void update(Events events) {
        
        // The cast through a raw Set is unchecked; the loop stops at the first channel reporting
        // an active floor change, so Z is set at most once per event batch.
        Set<EventChannel> changedChannels = (Set<EventChannel>) (Set) events.getAffectedChannels(FloorComposite.class);
        for (EventChannel channel : changedChannels) {
            if (channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED)) {
                // The active floor is read from the application's data, not from the instance
                // passed to the constructor.
                setZLoc(MerlinApp.getApp().getData().activeFloor().getWorkingZ());
                break;
            }
        }
    }
}
