/*
 * Base class for scene objects built from faces that each carry a material, plus a name, colour,
 * visibility, selection state and activation events grouped into one list per event type. The
 * setters other than setParent report changes through the domain helper as object-changed,
 * selection or visibility domain events, and domain membership is passed down to every event list.
 * Geometry edits run as undoable tasks: each transform task first runs the snapshot task from
 * taskSaveGeometry, then calls the scale, translate, rotate or mirror hook of the subclass, which
 * can use the static point helpers. The dependency methods let the materials and heat detectors
 * referenced by faces and heat events be listed, tested, replaced or watched. readObject also
 * accepts streams older than version 15 by reading the fields by name.
 */
package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Icon;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.domain.dependencies.IDependent;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.Quad;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.scene3d.Point3D;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.util.ATask;
import eltabex.legacy_2006_2.melvotra.util.CompositeTask;
import eltabex.legacy_2006_2.melvotra.util.KeyableObject;
import eltabex.legacy_2006_2.melvotra.util.Task;

public abstract class AbstractFDSObject extends KeyableObject implements FDSObject, Activatable, Serializable, Cloneable,
		IDependent {

	static final long	serialVersionUID	= 1L;

	private String		d_name;

	/**
	 * Faces in index order; getFace, the geometry walk and the property string all follow this
	 * order.
	 */
	protected Vector<IFace>		d_faces;

	private Color		d_color				= null;

	private boolean		d_visible			= true;

	/**
	 * Transient, so a deserialized object starts unselected, and clone resets it to false as well.
	 */
	private transient
	boolean			d_selected;

	/**
	 * Transient, so readObject and clone each create a fresh helper rather than sharing one.
	 */
	private transient
	ADomainObject<PyroMod>	d_domainHelper		= new ADomainObject<PyroMod>();

	/**
	 * Holds at most one list per event type, because addEvent appends a list only when none of
	 * that type exists. removeEvent drops a list once it is empty.
	 */
	private Vector<ActivationEventList>		d_vAllEvents		= new Vector<ActivationEventList>( 0 );

	/**
	 * These flags are kept beside the heat list because getEventsOfType returns a detached list
	 * when no heat list exists yet. addEvent copies both flags into a new heat list when it
	 * creates one.
	 */
	private boolean		d_bCanBeActivatedByAnyHeatDetector		= false;

	private boolean		d_bCanBeDeactivatedByAnyHeatDetector	= false;

	/**
	 * Only setParent changes this, and imprint leaves it alone, so a clone keeps the same parent
	 * reference.
	 */
	private FDSComposite	d_parent			= null;

	public AbstractFDSObject() {

		this( null );

	}

	/**
	 * A simple constructor; <tt>name</tt> will be the name given to the object.
	 * 
	 * @param name
	 *            The name to give the object.
	 */
	public AbstractFDSObject( String name ) {

		this( name, null );

	}

	public AbstractFDSObject( String name, Color c ) {

		// d_faces is not assigned here, so the face methods need a subclass to set it before they
		// are called.
		d_name = name;
		d_selected = false;
		d_visible = true;
		d_color = c;

	}

	public Collection<FDSInputRecord> getInputRecords() {

		// Records are gathered through the overload that fills a supplied collection.
		Collection<FDSInputRecord> recs = new ArrayList<FDSInputRecord>( 1 );

		getInputRecords( recs );

		return recs;

	}

	/**
	 * Copy parameters from an old version of an FDSObject to a new one.
	 * 
	 * @param oldObj
	 *            The object to copy parameters from.
	 * @param newObj
	 *            The object to copy parameters to.
	 */
	public static void fromLegacy( AbstractFDSObject oldObj, AbstractFDSObject newObj ) {

		// The name goes through its task, which runs immediately, so the new object fires its
		// change event.
		newObj.taskSetName( oldObj.getName() ).run();
		newObj.setColor( oldObj.getColor() );
		newObj.setVisible( oldObj.isVisible() );

		// Materials are copied by face index, up to the new object's face count.
		for( int m = 0; m < newObj.getNumFaces(); ++m )
			newObj.setMaterial( m, oldObj.getMaterial( m ) );

		ActivationEvent evt;
		for( ActivationEvent element : oldObj.getAllEvents() ) {
			evt = element;

			newObj.addEvent( evt );
		}

		// This runs after the events are copied because addEvent gives a fresh heat list the new
		// object's own flags. Both flags are then overwritten with the old object's values, index
		// 0 for activation and 1 for deactivation.
		newObj.setCanBeTriggeredByAnyHeatDetector( oldObj.getCanBeTriggeredByAnyHeatDetector( 0 ), 0 );
		newObj.setCanBeTriggeredByAnyHeatDetector( oldObj.getCanBeTriggeredByAnyHeatDetector( 1 ), 1 );

	}

	public Object clone() {

		// super.clone gives a shallow copy that still shares the faces, the event vector and the
		// helper with this object. They are replaced here and in imprint so edits to the clone do
		// not reach the original.
		AbstractFDSObject clone = (AbstractFDSObject) super.clone();

		clone.d_domainHelper = new ADomainObject<PyroMod>();
		clone.d_selected = false;

		// imprint does not copy d_visible or d_parent; the shallow copy already carries them.
		clone.imprint( this );

		return clone;

	}

	/**
	 * Any argument that is not an AbstractFDSObject is ignored.
	 */
	protected void imprint( Object baseObject ) {

		if( !(baseObject instanceof AbstractFDSObject) )
			return;

		// Updates are paused so that the field copies below send a single OBJECT_CHANGED event on
		// resume instead of several.
		d_domainHelper.pauseUpdates( false );

		AbstractFDSObject obj = (AbstractFDSObject) baseObject;

		// Each face and each event list is cloned, so later edits on either object stay separate.
		d_faces = new Vector<IFace>( obj.d_faces.size() );

		IFace newFace;
		for( int i = 0; i < obj.d_faces.size(); ++i ) {
			newFace = (IFace) obj.d_faces.get( i ).clone();

			d_faces.add( newFace );
		}

		d_color = obj.d_color;

		d_name = obj.d_name;

		d_vAllEvents = new Vector<ActivationEventList>( obj.d_vAllEvents.size() );
		for( ActivationEventList eventList : obj.d_vAllEvents )
			d_vAllEvents.add( (ActivationEventList) eventList.clone() );

		d_bCanBeActivatedByAnyHeatDetector = obj.d_bCanBeActivatedByAnyHeatDetector;
		d_bCanBeDeactivatedByAnyHeatDetector = obj.d_bCanBeDeactivatedByAnyHeatDetector;

		d_domainHelper.resumeUpdates( new FDSObjectDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );

	}

	public Task taskImprint( Object baseObject ) {

		// Returns null, not a task, when the base object is of an unrelated type.
		if( !(baseObject instanceof AbstractFDSObject) )
			return null;

		return new AImprintTask<AbstractFDSObject>( this, (AbstractFDSObject) baseObject, AbstractFDSObject.class ) {

			protected void imprint( AbstractFDSObject objToImprint, AbstractFDSObject baseObject ) {

				objToImprint.imprint( baseObject );

			}

		};

	}

	/**
	 * Equal means equal faces, event lists, name and colour. Visibility, selection and parent are
	 * not compared.
	 */
	public boolean equals( Object obj ) {

		if( !(obj instanceof AbstractFDSObject) )
			return false;

		AbstractFDSObject fdsObj = (AbstractFDSObject) obj;

		if( !d_faces.equals( fdsObj.d_faces ) )
			return false;

		// The vectors of event lists are compared in order, so the same events added in a
		// different type order give different vectors.
		Vector allEventsThis = getEventsSeparatedByType();
		Vector allEventsThat = fdsObj.getEventsSeparatedByType();

		if( !(allEventsThis.equals( allEventsThat ) && (d_name == null ? fdsObj.d_name == null : d_name.equals( fdsObj.d_name ))) )
			return false;

		boolean colorEqual = (d_color == null) ? fdsObj.getColor() == null : d_color.equals( fdsObj.getColor() );

		if( !colorEqual )
			return false;

		return true;

	}

	public FDSComposite getParent() {

		return d_parent;

	}

	public void setParent( FDSComposite parent ) {

		d_parent = parent;

	}

	public IFace getFace( int index ) {

		return d_faces.get( index );

	}

	/**
	 * Builds a text key from every quad corner of every face, then the face's material name, then
	 * the colour as RGBA. For example, one face with a single quad, no material and opaque red
	 * ends in "…;255,0,0,255;". An object with no faces and no colour gives "". The name and the
	 * events are not included.
	 */
	public String getPropertyHashString() {

		String hash = "";

		Geometry geom = new Geometry();
		for( int m = 0; m < d_faces.size(); ++m ) {
			IFace face = d_faces.get( m );

			// The geometry is cleared per face so that each face adds only its own quads.
			geom.clear();

			face.getGeometry( geom );

			Collection quads = geom.getQuads();
			for( Iterator quadIt = quads.iterator(); quadIt.hasNext(); ) {
				Quad quad = (Quad) quadIt.next();

				/* Add quad points to the string. */
				hash += quad.getPoint( 0 ).x + "," + quad.getPoint( 0 ).y + "," + quad.getPoint( 0 ).z + ";";
				hash += quad.getPoint( 1 ).x + "," + quad.getPoint( 1 ).y + "," + quad.getPoint( 1 ).z + ";";
				hash += quad.getPoint( 2 ).x + "," + quad.getPoint( 2 ).y + "," + quad.getPoint( 2 ).z + ";";
				hash += quad.getPoint( 3 ).x + "," + quad.getPoint( 3 ).y + "," + quad.getPoint( 3 ).z + ";";

			}

			if( face.getMaterial() != null )
				hash += face.getMaterial().getName() + ";";

		}

		if( d_color != null )
			hash += d_color.getRed() + "," + d_color.getGreen() + "," + d_color.getBlue() + "," + d_color.getAlpha() + ";";
		return hash;

	}

	/**
	 * Read a serialized FDSObject.
	 * 
	 * @param stream
	 *            The stream to read from.
	 */
	private void readObject( java.io.ObjectInputStream stream ) throws IOException, ClassNotFoundException {

		// The helper is transient, so it must be recreated before anything can fire events.
		d_domainHelper = new ADomainObject<PyroMod>();

		if( stream instanceof EltaBexObjectInputStream ) {
			EltaBexObjectInputStream pyroStream = (EltaBexObjectInputStream) stream;
			// Streams older than version 15 are read field by field with defaults. Fields missing
			// from such a stream get the default values given here.
			if( pyroStream.getVersion() < 15 ) {
				ensureKeyed();

				ObjectInputStream.GetField fields = stream.readFields();

				d_name = (String) fields.get( "d_name", null );
				d_visible = fields.get( "d_visible", true );
				d_faces = (Vector<IFace>) fields.get( "d_faces", null );
				d_color = (Color) fields.get( "d_color", null );
				d_vAllEvents = (Vector<ActivationEventList>) fields.get( "d_vAllEvents", new Vector() );
				d_bCanBeActivatedByAnyHeatDetector = fields.get( "d_bCanBeActivatedByAnyHeatDetector", false );
				d_bCanBeDeactivatedByAnyHeatDetector = fields.get( "d_bCanBeDeactivatedByAnyHeatDetector", false );

			} else
				stream.defaultReadObject();
		} else
			stream.defaultReadObject();

		// Needs a non-null event vector, so both read paths must leave one in place.
		d_vAllEvents.trimToSize();
	}

	/**
	 * The 2D point is lifted to z = 0, scaled about base, and its x and y are copied back. For
	 * example, point (3,4), base (1,1,0) and scale (2,2,1) give (3-1)*2+1 = 5 and (4-1)*2+1 = 7,
	 * so the result is (5,7).
	 */
	protected static void scalePoint( Point2D point, Point3d base, Tuple3d scale ) {

		Point3d tempPoint = new Point3d( point.getX(), point.getY(), 0.0 );

		scalePoint( tempPoint, base, scale );

		point.setLocation( tempPoint.x, tempPoint.y );

	}

	/**
	 * Scaling is relative to base: the point is moved so base is the origin, scaled per axis, then
	 * moved back.
	 */
	protected static void scalePoint( Point3d point, Point3d base, Tuple3d scale ) {

		point.sub( base );
		point.x *= scale.x;
		point.y *= scale.y;
		point.z *= scale.z;
		point.add( base );

	}

	/**
	 * base is unused because a direction has no position; only the per-axis factors apply.
	 */
	protected static void scaleVector( Vector3d vec, Point3d base, Tuple3d scale ) {

		vec.x *= scale.x;
		vec.y *= scale.y;
		vec.z *= scale.z;

	}

	protected static void rotatePoint( Point2D point, Point3d base, Matrix3d rotMat ) {

		Point3d tempPoint = new Point3d( point.getX(), point.getY(), 0.0 );

		rotatePoint( tempPoint, base, rotMat );

		point.setLocation( tempPoint.x, tempPoint.y );

	}

	/**
	 * Rotates about base by shifting base to the origin, applying rotMat, and shifting back.
	 */
	protected static void rotatePoint( Point3d point, Point3d base, Matrix3d rotMat ) {

		point.sub( base );
		rotMat.transform( point );
		point.add( base );

	}

	/**
	 * The angle is converted to radians before the axis-angle form is built into the matrix.
	 */
	protected static Matrix3d getRotateMat( Vector3d rotAxis, UnitDouble angle ) {

		Matrix3d rot = new Matrix3d();
		double ang = angle.getValue( SI.RADIAN );
		AxisAngle4d axisAngle = new AxisAngle4d( rotAxis.x, rotAxis.y, rotAxis.z, ang );
		rot.set( axisAngle );
		return rot;

	}

	/**
	 * Maps axis index 0, 1 or 2 to the plane x, y or z = value, in the form n·p + w = 0 with unit
	 * normal n and w = -value. Any other index fails the assertion and returns null.
	 */
	protected static Vector4d getExternalPlane( int internalPlane, double value ) {

		switch( internalPlane ) {
		case 0:
			return new Vector4d( 1.0, 0.0, 0.0, -value );
		case 1:
			return new Vector4d( 0.0, 1.0, 0.0, -value );
		case 2:
			return new Vector4d( 0.0, 0.0, 1.0, -value );
		}
		assert false;
		return null;

	}

	/**
	 * n·p + w is the signed distance only because the normal has unit length. The point moves by
	 * -2·dist along the normal. For example, plane x = 2 is (1,0,0,-2), so point (5,1,1) has dist
	 * 3 and moves -6 in x to (-1,1,1).
	 */
	protected static void mirrorPoint( Point3d point, Vector4d plane ) {

		double dist = plane.x * point.x + plane.y * point.y + plane.z * point.z + plane.w;
		dist *= -2.0;
		Vector3d moveVec = new Vector3d( plane.x, plane.y, plane.z );
		moveVec.scale( dist );
		point.add( moveVec );

	}

	/**
	 * The transform hooks do nothing here; they are called from the modify step of the transform
	 * tasks.
	 */
	protected void scale( UnitPoint3D base, Tuple3d scale ) {
	}

	protected void translate( UnitPoint3D delta ) {
	}

	protected void rotate( UnitPoint3D base, Vector3d rotAxis, UnitDouble amount ) {
	}

	protected void mirror( int internalPlane, UnitDouble value ) {
	}

	/**
	 * ATransformTask calls run, canUndo and undo on the task this returns.
	 */
	protected Task taskSaveGeometry() {

		return null;

	}

	// ***** transform task classes *****
	private static abstract class ATransformTask extends ATask {

		private final Task d_geomSaverTask;

		protected abstract void modify();

		/**
		 * Undo for every transform rests entirely on the geometry-saving task; modify has no undo
		 * of its own.
		 */
		public ATransformTask( Task geomSaverTask ) {

			super( 0, true );

			d_geomSaverTask = geomSaverTask;

		}

		public boolean canUndo() {

			return d_geomSaverTask.canUndo();

		}

		public void undo() {

			d_geomSaverTask.undo();

		}

		public void run() {

			// The geometry is saved before modify changes it, so undo restores the shape as it was
			// before the transform.
			d_geomSaverTask.run();
			modify();

		}

	}

	protected class ScaleTask extends ATransformTask {

		private final UnitPoint3D	d_base;

		private final Tuple3d	d_scale;

		public ScaleTask( Task geomSaverTask, UnitPoint3D base, Tuple3d scale ) {

			super( geomSaverTask );

			d_base = base;
			d_scale = scale;

		}

		public void modify() {

			scale( d_base, d_scale );

		}

	}

	public Task taskScaleObject( UnitPoint3D base, Tuple3d scale ) {

		// taskSaveGeometry is called when the task is built, not when it runs.
		return new ScaleTask( taskSaveGeometry(), base, scale );

	}

	protected class TranslateTask extends ATransformTask {

		private final UnitPoint3D	d_delta;

		public TranslateTask( Task geomSaverTask, UnitPoint3D delta ) {

			super( geomSaverTask );

			d_delta = delta;

		}

		public void modify() {

			translate( d_delta );

		}

	}

	public Task taskTranslateObject( UnitPoint3D delta ) {

		return new TranslateTask( taskSaveGeometry(), delta );

	}

	private class RotateTask extends ATransformTask {

		private final UnitPoint3D	d_base;

		private final Vector3d	d_rotAxis;

		private final UnitDouble	d_amount;

		public RotateTask( Task geomSaverTask, UnitPoint3D base, Vector3d rotAxis, UnitDouble amount ) {

			super( geomSaverTask );

			d_base = base;
			d_amount = amount;
			d_rotAxis = rotAxis;

		}

		public void modify() {

			rotate( d_base, d_rotAxis, d_amount );

		}

	}

	public Task taskRotateObject( UnitPoint3D base, Vector3d rotAxis, UnitDouble amount ) {

		return new RotateTask( taskSaveGeometry(), base, rotAxis, amount );

	}

	private class MirrorTask extends ATransformTask {

		private final int		d_plane;

		private final UnitDouble	d_value;

		public MirrorTask( Task geomSaverTask, int plane, UnitDouble value ) {

			super( geomSaverTask );

			d_plane = plane;
			d_value = value;

		}

		public void modify() {

			mirror( d_plane, d_value );

		}

	}

	public Task taskMirrorObject( int plane, UnitDouble value ) {

		return new MirrorTask( taskSaveGeometry(), plane, value );

	}

	/**
	 * Picks the signed unit axis whose dot product with vec has a magnitude closest to 1. For
	 * example, vec (0.1,-0.99,0) gives differences 0.9, 0.01 and 1.0, so the result is Y negative.
	 */
	protected Vector3d getClosestAxis( Vector3d vec ) {

		Vector3d axis = Geometry.VEC3D_XNEG;
		double closestDotDiff = Double.MAX_VALUE;

		double xdot = vec.dot( Geometry.VEC3D_XPOS );
		double ydot = vec.dot( Geometry.VEC3D_YPOS );
		double zdot = vec.dot( Geometry.VEC3D_ZPOS );

		double xdotDiff = Math.abs( Math.abs( xdot ) - 1.0 );
		double ydotDiff = Math.abs( Math.abs( ydot ) - 1.0 );
		double zdotDiff = Math.abs( Math.abs( zdot ) - 1.0 );

		// Strict comparisons make ties go to the earlier axis, in the order x, y, z. XNEG stays
		// only if no difference is below Double.MAX_VALUE, for example when a component is NaN.
		if( xdotDiff < closestDotDiff ) {

			closestDotDiff = xdotDiff;
			axis = (xdot < 0.0) ? Geometry.VEC3D_XNEG : Geometry.VEC3D_XPOS;

		}
		if( ydotDiff < closestDotDiff ) {

			closestDotDiff = ydotDiff;
			axis = (ydot < 0.0) ? Geometry.VEC3D_YNEG : Geometry.VEC3D_YPOS;

		}
		if( zdotDiff < closestDotDiff ) {

			closestDotDiff = zdotDiff;
			axis = (zdot < 0.0) ? Geometry.VEC3D_ZNEG : Geometry.VEC3D_ZPOS;

		}

		return axis;

	}

	/**
	 * Swaps each coordinate independently so that minPoint ≤ maxPoint on every axis. For example,
	 * min (3,0,5) and max (1,2,4) become min (1,0,4) and max (3,2,5).
	 */
	protected void rectifyPoints( Point3d minPoint, Point3d maxPoint ) {

		double minX, maxX, minY, maxY, minZ, maxZ;

		if( minPoint.x <= maxPoint.x ) {

			minX = minPoint.x;
			maxX = maxPoint.x;

		} else {

			minX = maxPoint.x;
			maxX = minPoint.x;

		}

		if( minPoint.y <= maxPoint.y ) {

			minY = minPoint.y;
			maxY = maxPoint.y;

		} else {

			minY = maxPoint.y;
			maxY = minPoint.y;

		}

		if( minPoint.z <= maxPoint.z ) {

			minZ = minPoint.z;
			maxZ = maxPoint.z;

		} else {

			minZ = maxPoint.z;
			maxZ = minPoint.z;

		}

		minPoint.set( minX, minY, minZ );
		maxPoint.set( maxX, maxY, maxZ );

	}

	public Iterator<IFace> getFaceIterator() {

		return d_faces.iterator();

	}

	/**
	 * Appends to g without clearing it, so callers that need only this object's geometry must pass
	 * an empty one.
	 */
	public void getGeometry( Geometry g ) {

		Iterator iter = getFaceIterator();

		while( iter.hasNext() ) {
			IFace face = (IFace) iter.next();
			face.getGeometry( g );
		}

	}

	/**
	 * A fresh Geometry is built on each call, and the result is in Geometry.GEOM_LENGTH_UNIT.
	 */
	public UnitPoint3D getMinPoint() {

		Geometry g = new Geometry();

		getGeometry( g );

		Point3D min = g.getMinPoint();

		return new UnitPoint3D( min.x, min.y, min.z, Geometry.GEOM_LENGTH_UNIT );

	}

	public UnitPoint3D getMaxPoint() {

		Geometry g = new Geometry();

		getGeometry( g );

		Point3D max = g.getMaxPoint();

		return new UnitPoint3D( max.x, max.y, max.z, Geometry.GEOM_LENGTH_UNIT );

	}

	public String getName() {

		return d_name;

	}

	/**
	 * Private; outside code renames through taskSetName, whose anonymous task calls back into this
	 * method.
	 */
	private void setName( String name ) {

		d_name = name;

		d_domainHelper.fireDomainEvent( new FDSObjectDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );

	}

	public Task taskSetName( String name ) {

		return new ASetNameTask( name ) {

			protected void setName( String name ) {

				AbstractFDSObject.this.setName( name );

			}

			protected String getName() {

				return AbstractFDSObject.this.getName();

			}

		};

	}

	public void setColor( Color c ) {

		d_color = c;
		d_domainHelper.fireDomainEvent( new FDSObjectDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );

	}

	public Color getColor() {

		return d_color;

	}

	public void setMaterial( Material mat ) {

		Iterator iter = getFaceIterator();

		while( iter.hasNext() ) {
			IFace face = (IFace) iter.next();
			face.setMaterial( mat );
		}

		d_domainHelper.fireDomainEvent( new FDSObjectDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );

	}

	/**
	 * Returns null when the faces differ or when there are no faces at all.
	 */
	public Material getMaterial() {

		// if all faces do not have the same material, return null

		Iterator iter = getFaceIterator();

		if( isUniformMaterial() && iter.hasNext() )
			return ((IFace) iter.next()).getMaterial();

		return null;

	}

	/**
	 * Returns <tt>true</tt> if all the faces have the same Material.
	 * 
	 * @return <tt>true</tt> if all faces have the same Material; <tt>false</tt> otherwise.
	 */
	public boolean isUniformMaterial() {

		// Materials are compared by reference (==), not with equals. For example, faces with
		// materials A, A, B give false, and a single face gives true.
		Material commonMat = null;
		Iterator iter = getFaceIterator();

		if( !iter.hasNext() )
			return true; /* There are no faces at all, so the material counts as uniform */

		IFace face = (IFace) iter.next();
		commonMat = face.getMaterial();
		do {

			if( !iter.hasNext() )
				return true;

			face = (IFace) iter.next();

		} while( face.getMaterial() == commonMat );

		return false;

	}

	/**
	 * Event lists receive the domain too, because new lists are created with getDomains.
	 */
	public void addDomain( PyroMod owner ) {

		d_domainHelper.addDomain( owner );

		for( ActivationEventList list : d_vAllEvents )
			list.addDomain( owner );

	}

	public Set<PyroMod> getDomains() {

		return d_domainHelper.getDomains();

	}

	public void removeDomain( PyroMod owner ) {

		d_domainHelper.removeDomain( owner );

		for( ActivationEventList list : d_vAllEvents )
			list.removeDomain( owner );

	}

	public Icon getIcon() {

		return null;

	}

	public void setSelected( boolean selected ) {

		d_selected = selected;

		d_domainHelper.fireDomainEvent( new FDSObjectDomainEvent( this, PyroDomainEvent.SELECTION_CHANGED ) );

	}

	public boolean isSelected() {

		return d_selected;

	}

	public void setVisible( boolean visible ) {

		d_visible = visible;

		d_domainHelper.fireDomainEvent( new FDSObjectDomainEvent( this, PyroDomainEvent.VISIBILITY_CHANGED ) );

	}

	public boolean isVisible() {

		return d_visible;

	}

	/**
	 * An event joins the list of its own type. If no such list exists, a new list is created,
	 * filled and appended. The result is true on both paths.
	 */
	public boolean addEvent( ActivationEvent evt ) {

		ActivationEventList events = null;

		for( int m = 0; m < d_vAllEvents.size(); ++m ) {
			events = d_vAllEvents.get( m );

			if( events.getEventType() == evt.getEventType() ) {
				events.taskAddEvent( evt ).run();
				d_domainHelper.fireDomainEvent( new FDSObjectDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );
				return true;
			}
		}

		events = AbstractActivationEventList.createNewList( evt.getEventType(), getDomains() );

		events.taskAddEvent( evt ).run();

		d_vAllEvents.add( events );

		// Type 1 is the heat list; a new heat list takes the stored any-detector flags, action 0
		// for activation and 1 for deactivation.
		if( evt.getEventType() == 1 ) {
			((HeatActivationEventList) events).setCanBeTriggeredByAny( d_bCanBeActivatedByAnyHeatDetector, 0 );
			((HeatActivationEventList) events).setCanBeTriggeredByAny( d_bCanBeDeactivatedByAnyHeatDetector, 1 );
		}

		d_domainHelper.fireDomainEvent( new FDSObjectDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );

		return true;

	}

	/**
	 * Returns false only when no list of the event's type exists; otherwise it returns true once
	 * the removal task has run.
	 */
	public boolean removeEvent( ActivationEvent evt ) {

		ActivationEventList events = null;

		for( int m = 0; m < d_vAllEvents.size(); ++m ) {
			events = d_vAllEvents.get( m );

			if( events.getEventType() == evt.getEventType() ) {
				events.taskRemoveEvent( evt ).run();
				// An empty list is dropped so getEventsSeparatedByType and equals do not count
				// empty lists.
				if( events.size() == 0 )
					d_vAllEvents.remove( m );
				d_domainHelper.fireDomainEvent( new FDSObjectDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );
				return true;
			}
		}

		return false;

	}

	/**
	 * Fires OBJECT_CHANGED even when no list of that type existed.
	 */
	public void removeEvents( int type ) {

		ActivationEventList events = null;

		for( int m = 0; m < d_vAllEvents.size(); ++m ) {
			events = d_vAllEvents.get( m );

			if( events.getEventType() == type ) {
				d_vAllEvents.remove( m );
			}
		}

		d_domainHelper.fireDomainEvent( new FDSObjectDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );

	}

	public void removeAllEvents() {

		d_vAllEvents.clear();

		d_domainHelper.fireDomainEvent( new FDSObjectDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );

	}

	/**
	 * When no list of this type exists, a new list is returned but not stored, so changes to it do
	 * not reach this object.
	 */
	public ActivationEventList getEventsOfType( int type ) {

		ActivationEventList events = null;
		for( int m = 0; m < d_vAllEvents.size(); ++m ) {
			events = d_vAllEvents.get( m );

			if( events.getEventType() == type )
				return events;
		}

		return AbstractActivationEventList.createNewList( type, getDomains() );

	}

	public ActivationEvent[] getAllEvents() {

		Vector allEvents = new Vector();
		ActivationEventList events = null;
		for( int m = 0; m < d_vAllEvents.size(); ++m ) {
			events = d_vAllEvents.get( m );

			allEvents.addAll( events.getAllEvents() );
		}

		// Events are flattened in list order and then in each list's own order.
		return (ActivationEvent[]) allEvents.toArray( new ActivationEvent[allEvents.size()] );

	}

	/**
	 * Returns the internal vector itself, so changes made by a caller change this object.
	 */
	public Vector getEventsSeparatedByType() {

		return d_vAllEvents;

	}

	public void setCanBeTriggeredByAnyHeatDetector( boolean canBeTriggeredByAny, int action ) {

		// The cast assumes a type-1 list is a HeatActivationEventList. Without a stored heat list
		// the flag goes to a detached list and lasts only in the fields below.
		HeatActivationEventList heatEvents = (HeatActivationEventList) getEventsOfType( 1 );

		heatEvents.setCanBeTriggeredByAny( canBeTriggeredByAny, action );

		if( action == 0 )
			d_bCanBeActivatedByAnyHeatDetector = canBeTriggeredByAny;
		else
			d_bCanBeDeactivatedByAnyHeatDetector = canBeTriggeredByAny;

		d_domainHelper.fireDomainEvent( new FDSObjectDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );

	}

	public boolean getCanBeTriggeredByAnyHeatDetector( int action ) {

		if( action == 0 )
			return d_bCanBeActivatedByAnyHeatDetector;

		else
			return d_bCanBeDeactivatedByAnyHeatDetector;

	}

	protected void initEvents() {

		if( d_vAllEvents == null )
			d_vAllEvents = new Vector<ActivationEventList>();

	}

	protected void initDomainHelper() {

		d_domainHelper = new ADomainObject<PyroMod>();

	}

	/**
	 * Builds the input records. Each any-detector flag adds a record with HEAT_CREATE or
	 * HEAT_REMOVE set to "ALL", then each event list adds its own records from the base that
	 * remains.
	 */
	public Collection getEventInputRecords( FDSInputRecord baseRecord ) {

		Vector records = new Vector();
		Map heatRecordMap = getEventInputRecordMap( 1 );

		if( getCanBeTriggeredByAnyHeatDetector( 0 ) ) {
			String activateString = (String) heatRecordMap.get( new Integer( 0 ) );
			// The caller's baseRecord is itself changed and added as the first record.
			baseRecord.setValue( activateString, "ALL" );
			records.add( baseRecord );
			// Later records use a clone with the key removed, so the "ALL" value does not carry
			// over to them.
			baseRecord = (FDSInputRecord) baseRecord.clone();
			baseRecord.removeValue( activateString );
		}

		if( getCanBeTriggeredByAnyHeatDetector( 1 ) ) {
			String deactivateString = (String) heatRecordMap.get( new Integer( 1 ) );
			baseRecord.setValue( deactivateString, "ALL" );
			records.add( baseRecord );
			baseRecord = (FDSInputRecord) baseRecord.clone();
			baseRecord.removeValue( deactivateString );
		}

		ActivationEventList events = null;
		Vector allEvents = getEventsSeparatedByType();
		for( int m = 0; m < allEvents.size(); ++m ) {
			events = (ActivationEventList) allEvents.get( m );

			records.addAll( events.getInputRecords( baseRecord, getEventInputRecordMap( events.getEventType() ) ) );
		}

		return records;

	}

	/**
	 * Maps the action index to a record key, 0 for create and 1 for remove. Type 0 uses T_ keys,
	 * type 1 uses HEAT_ keys, and any other type gets an empty map.
	 */
	public Map getEventInputRecordMap( int eventType ) {

		TreeMap map = new TreeMap();

		if( eventType == 0 ) {
			map.put( new Integer( 0 ), "T_CREATE" );
			map.put( new Integer( 1 ), "T_REMOVE" );
		} else if( eventType == 1 ) {
			map.put( new Integer( 0 ), "HEAT_CREATE" );
			map.put( new Integer( 1 ), "HEAT_REMOVE" );
		}

		return map;

	}

	public void getObjectsDependedOn( Set<IDependedOn> dependencies, Class<IDependedOn> type ) {

		// isAssignableFrom is true when type is Material or one of its supertypes, so requesting
		// IDependedOn collects both materials and heat detectors.
		if( type.isAssignableFrom( Material.class ) ) {

			for( int m = 0; m < getNumFaces(); ++m ) {
				Material mat = getMaterial( m );

				if( mat != null )
					dependencies.add( mat );
			}
		}
		if( type.isAssignableFrom( HeatDetector.class ) ) {
			HeatDetector hd;

			for( int m = 0; m < d_vAllEvents.size(); ++m ) {
				ActivationEventList list = d_vAllEvents.get( m );

				if( list.getEventType() == 1 ) {
					Collection events = list.getAllEvents();
					HeatActivationEvent evt;

					for( Iterator it = events.iterator(); it.hasNext(); ) {
						evt = (HeatActivationEvent) it.next();

						hd = (HeatDetector) evt.getCriteria();
						dependencies.add( hd );
					}
				}
			}

			return;
		}
	}

	/**
	 * For heat detectors only the first type-1 list is searched, which covers all heat events
	 * because there is at most one such list.
	 */
	public boolean dependsOnObject( IDependedOn depOn ) {

		if( depOn instanceof Material ) {
			for( int m = 0; m < getNumFaces(); ++m )
				if( depOn.equals( getMaterial( m ) ) )
					return true;
			return false;
		}

		if( depOn instanceof HeatDetector ) {
			for( int m = 0; m < d_vAllEvents.size(); ++m ) {
				ActivationEventList list = d_vAllEvents.get( m );

				if( list.getEventType() == 1 ) {
					Collection events = list.getAllEvents();
					HeatActivationEvent event;

					for( Iterator it = events.iterator(); it.hasNext(); ) {
						event = (HeatActivationEvent) it.next();

						if( event.getCriteria().equals( depOn ) )
							return true;
					}

					return false;
				}
			}

			return false;
		}

		return false;

	}

	// ***** Task classes *****
	private class SetMaterialTask extends ATask {

		private final Material	d_mat;

		private final int		d_face;

		private Material		d_oldMat;

		public SetMaterialTask( int face, Material mat ) {

			super( 0, true );

			d_face = face;
			d_mat = mat;

		}

		public void undo() {

			setMaterial( d_face, d_oldMat );

		}

		/**
		 * The old material is read on every run, so undo restores whatever the face held just
		 * before the latest run.
		 */
		public void run() {

			d_oldMat = getMaterial( d_face );

			setMaterial( d_face, d_mat );

		}

	}

	private class ReplaceMaterialTask extends CompositeTask<PyroMod> {

		private final Material	d_old;

		private final Material	d_replacement;

		public ReplaceMaterialTask( Material old, Material replacement ) {

			super( AbstractFDSObject.this.getDomains() );

			d_old = old;
			d_replacement = replacement;

		}

		/**
		 * Faces are matched when the task runs, using equals on d_old, which the instanceof check
		 * in the factory method keeps non-null.
		 */
		protected void queueBeginRuntimeTasks() {

			for( int m = 0; m < getNumFaces(); ++m )
				if( d_old.equals( getMaterial( m ) ) )
					addTask( new SetMaterialTask( m, d_replacement ) );

		}

	}

	private class ReplaceHeatDetectorTask extends CompositeTask<PyroMod> {

		private final HeatDetector	d_old;

		private final HeatDetector	d_new;

		public ReplaceHeatDetectorTask( HeatDetector oldDet, HeatDetector newDet ) {

			super( AbstractFDSObject.this.getDomains() );

			d_old = oldDet;
			d_new = newDet;

		}

		protected void queueBeginRuntimeTasks() {

			for( int m = 0; m < d_vAllEvents.size(); ++m ) {
				ActivationEventList list = d_vAllEvents.get( m );

				if( list.getEventType() == 1 ) {
					queueReplaceTasks( (HeatActivationEventList) list );
				}
			}

		}

		private void queueReplaceTasks( HeatActivationEventList list ) {

			Collection events = list.getAllEvents();
			HeatActivationEvent event;

			for( Iterator it = events.iterator(); it.hasNext(); ) {
				event = (HeatActivationEvent) it.next();

				// Each event that uses the old detector is queued for removal. A clone pointing at
				// the new detector is queued as well, unless the replacement is null, in which
				// case the event is only removed.
				if( event.getCriteria().equals( d_old ) ) {
					addTask( list.taskRemoveEvent( event ) );
					if( d_new != null ) {
						HeatActivationEvent newEvent = (HeatActivationEvent) event.clone();
						newEvent.setCriteria( d_new );
						addTask( list.taskAddEvent( newEvent ) );
					}
				}
			}

		}

		/**
		 * The queued sub-tasks act on the event list directly rather than through addEvent, so the
		 * change event for this object is fired here, after undo and after run.
		 */
		public void undo() {

			super.undo();

			d_domainHelper.fireDomainEvent( new FDSObjectDomainEvent( AbstractFDSObject.this, PyroDomainEvent.OBJECT_CHANGED ) );

		}

		public void run() {

			super.run();

			d_domainHelper.fireDomainEvent( new FDSObjectDomainEvent( AbstractFDSObject.this, PyroDomainEvent.OBJECT_CHANGED ) );

		}

	}

	/**
	 * Returns null for any dependency that is neither a Material nor a HeatDetector.
	 */
	public Task taskUpdateAfterDependedOnReplaced( IDependedOn old, IDependedOn replacement ) {

		if( old instanceof Material )
			return new ReplaceMaterialTask( (Material) old, (Material) replacement );

		if( old instanceof HeatDetector )
			return new ReplaceHeatDetectorTask( (HeatDetector) old, (HeatDetector) replacement );

		return null;

	}

	public Task taskUpdateBeforeDependedOnRenamed( IDependedOn dep, String newID ) {

		// Renames need no update here; this returns null.
		return null;

	}

	public Task taskUpdateAfterDependedOnChanged( IDependedOn dep, Object info ) {

		// A changed material alters no field of this object; the returned task only fires
		// OBJECT_CHANGED so listeners refresh.
		if( dep instanceof Material )
			return new FireEventTask( getDomains(), new FDSObjectDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );

		return null;

	}

}
