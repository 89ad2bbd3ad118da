/*
 * Abstract base for devices placed at a free point and tied to a SprayModel. Every location
 * change, whether direct, by transform, by imprinting from another sprayer or through setGeom,
 * ends in setLocation, which fires a change event. The spray model is the device's only dependency
 * here: it is recorded in snapshots, a replacement swaps the model in, and a null replacement
 * removes the whole device.
 */
package eltabex.domain.devices.sprayers;

import java.awt.Color;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.domain.IGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.FreeLocSaveTask;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.PrimProps;
import eltabex.util.Util;

import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

public abstract class ASprayer extends ADevice implements ISprayer, IDirectDependent, IFreePointDevice
{
	static final long serialVersionUID = 1L;

    public ASprayer( String name, SprayModel desc) {
        // A sprayer built without a location starts at a default FreePointLoc.
        this( name, desc, new FreePointLoc());
    }

    public ASprayer( String name, SprayModel desc, FreePointLoc loc) {
        super( name);
        d_sprayDescription = desc;
        d_location = loc;
    }

    @Override
    public boolean equals( Object obj)
    {
        if ( !( obj instanceof ASprayer)) {
            return false;
        } else {
            ASprayer spry = (ASprayer) obj;
            if ( super.equals( obj)
                && d_sprayDescription.equals( spry.d_sprayDescription)
                && d_location.equals( spry.d_location)
                ) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public FreePointLoc getLocation() {
        return d_location;
    }

    @Override
    public void setLocation( FreePointLoc loc) {
        d_location = loc;
        changedEvt();
    }

    public IDOG getDOG() {
        return IDOG.FREE;
    }

    protected void transform( Matrix4d xform) {
        // The matrix is applied to the location and the resulting value is stored through
        // setLocation, so the change event fires.
        setLocation( d_location.transform( xform));
    }

    protected void imprintGeom( Object from) {
        // The argument must be an ASprayer, otherwise the cast throws ClassCastException; its
        // location reference is taken as is.
        setLocation( ( (ASprayer)from).d_location);
    }

    protected Task taskSaveGeometry() {
        return new FreeLocSaveTask( this);
    }

    public SprayModel getSprayModel() {
        return d_sprayDescription;
    }

    public void setSprayModel( SprayModel desc) {
        d_sprayDescription = desc;
        changedEvt();
    }

    @Override
    public boolean takeDepSnapshot( DepSnapshot deps) {
        // With no spray model nothing is recorded and false is returned.
        if ( d_sprayDescription != null) {
            return deps.add( this, d_sprayDescription);
        } else {
            return false;
        }
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements( T old, Set<T> objs) {
        // Only when the old object is a SprayModel are the candidates filtered by
        // SprayModel.class; for any other old object objs is left unchanged.
        if ( old instanceof SprayModel) {
            Util.removeAllNotOfType( objs, SprayModel.class, false);
        }
    }

    @Override
    public Task taskReplaceDep( IPyroObject old, IPyroObject replacement) {
        // Matched by reference: the old object must be this sprayer's current model, otherwise
        // null is returned.
        if ( old == d_sprayDescription) {
            if ( replacement == null) {
                // A null replacement removes this device from its domain's device list; a device
                // outside any domain gets an empty task instead.
                return getDomain() == null ? EmptyTask.INSTANCE : getDomain().getDevices().taskRemove( this, null);
            }
            // The task calls setSprayModel, so the change event fires when it sets the model.
            return new AReplaceRefTask<SprayModel>( old, replacement) {
                @Override
                public void set( SprayModel obj) {
                    setSprayModel( obj);
                }
            };
        }
        return null;
    }

    private static final PrimProps s_primProps = PrimProps.pointPrimProps( Color.BLUE);
    private static final IGeom s_baseGeom = new Point( new Point3d( 0.0, 0.0, 0.0));

    @Override
	public IGeomSrc.DisplayGeom getDisplayGeom( IGeomSrc.DisplayProps drawProps)
    {
        return new IGeomSrc.DisplayGeom( getGeom(), s_primProps);
    }

    @Override
	public IGeom getGeom()
    {
        // A new wrapper per call around the shared origin point, placed at the current location.
        return new FreePointGeom( d_location, s_baseGeom);
    }

    @Override
	public void setGeom( IGeom geom)
    {
        if ( geom instanceof FreePointGeom) {
            FreePointGeom p = (FreePointGeom) geom;
            setLocation( p.loc);
        }
    }

    private SprayModel d_sprayDescription;
    private FreePointLoc d_location;
}
