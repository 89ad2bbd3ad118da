/*
 * Writes an agent's render state to a native stream, with subclasses supplying the location,
 * profile, seed, colour and test flag. Visibility and selection are held here, and each setter
 * calls markNativeDirty only when a value actually changes. The order of writes in writeNativeData
 * is the stream layout: visibility, seed, selection, test flag, model type, location, radius, then
 * colour.
 */
package merlin.mv.displays;

import java.util.Random;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.data.OccProfile;
import merlin.data.stat.ICurve;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.units.UnitDouble;

/**
 * Generic pedestrian agent display implementation.
 */
public abstract class AAgentDisplay extends ANativelyMirrored
                                    implements IMerlinDisplay {

    private boolean d_visible = true;
    private boolean d_selected = false;
    
    private static final Random s_rand = new Random();
    
    protected abstract Point3d getLocation();
    protected abstract boolean isTestAgent();
    protected abstract long getProfileSeed();
    protected abstract Point3f getColor();
    protected abstract OccProfile getProfile();
    
    /* (non-Javadoc)
     * @see melvotra.io.nativexfer.ANativelyMirrored#resolveNativeClass()
     */
    public Class resolveNativeClass() {
        // Returns this abstract class, not the subclass, so every agent display that keeps this
        // method resolves to the same native class.
        return AAgentDisplay.class;
    }
    
    /* (non-Javadoc)
	 * @see melvotra.io.nativexfer.ANativelyMirrored#writeNativeData(melvotra.io.nativexfer.INativeStream)
	 */
	public void writeNativeData(INativeStream out) {
		
		// First the visibility
		out.writeBooleans(new boolean[]{d_visible});

		// The seed is read once and used both as the written value and as the seed for getBagVal,
		// so the model type drawn matches the seed that is sent.
		long profSeed = getProfileSeed();
		out.writeLong(profSeed);
		
		// Next the selection
		boolean selected = d_selected;
		out.writeBoolean(selected);
		
		boolean isTest = isTestAgent();
		out.writeBoolean(isTest);

		OccProfile prof = getProfile();

		// With no profile the type is left blank rather than skipped, so the field count stays the
		// same.
		String typeS = prof != null ? (String)
			prof.getBagVal(OccProfile.PROP_OCCMODEL,s_rand,profSeed) : "";
		out.writeString(typeS);
		
		// Next the location
		Point3d loc = getLocation();
		// The location is narrowed from double to float for the stream.
		float[] data = new float[]{(float)loc.x,(float)loc.y,(float)loc.z};
		out.writeFloats(data);
		
		// Next is the agent size
		UnitDouble ud = prof != null ? ((ICurve)
				prof.getProperty(OccProfile.PROP_DIAMETER)).getMax() :
				new UnitDouble(0,SI.METER);
		// The radius is half the curve's maximum diameter in Geometry.LENGTH_UNIT, so a maximum of
		// 0.6 gives 0.3; with no profile the 0 m default gives 0.
		float radius = (float) (0.5*ud.getValue(Geometry.LENGTH_UNIT));
		data = new float[]{radius};
		out.writeFloats(data);
		
		Point3f color = getColor();
		data = new float[]{color.x,color.y,color.z};
		out.writeFloats(data);
	}
    
    public void setVisSel(final boolean isVisible,
    		              final boolean isSelected) {
        // Both flags are stored together, and the display is marked dirty once if either differs.
        if (d_visible != isVisible || d_selected != isSelected) {
            d_selected = isSelected;
            d_visible = isVisible;
            markNativeDirty();
        }
    }
    public void setVisible(final boolean isVisible) {
        if (d_visible != isVisible) {
            d_visible = isVisible;
            markNativeDirty();
        }
    }

    public void setSelected(final boolean isSelected) {
        if (d_selected != isSelected) {
            d_selected = isSelected;
            markNativeDirty();
        }
    }

    /* (non-Javadoc)
     * @see merlin.mv.displays.IMerlinDisplay#update()
     */
    public void update() {
        // Marks dirty even though no local field changed, so the next write reads fresh values
        // from the subclass getters.
        markNativeDirty();
    }

}
