/*
 * Keeps a rendering scene whose state is written to a native counterpart: a white, depth-cleared
 * background, draw properties and an optional world transform paired with its inverse. Setters
 * mark the native copy dirty so writeNativeData sends it again. Object add and remove requests are
 * split by interface and sent through execMethod in batches of at most MAX_ARR_SIZE.
 */
package eltabex.mv;

import java.awt.Color;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Matrix4d;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ISceneObject;
import melvotra.scene3d.nativebuffered.Scene;
import melvotra.util.FilteredCollection;
import melvotra.util.Keyable;

//************************************************************
/**
 * The model's scene (4x4 matrix mapping to world space).
 * The scene must decide how to display various objects
 * based on the context in which they are drawn.
 *
 */
public class ModelScene extends Scene
{
	// largest number of objects sent in one native call
	private static final int MAX_ARR_SIZE = 10000;
	
	/**
	 * A null transform means none is written; when one is set, its inverse must be set with it,
	 * because writeNativeData writes both.
	 */
	private Matrix4d d_transform = null;
	private Matrix4d d_invTransform = null;

	private PyroDrawProps d_drawProps = new PyroDrawProps();

	/**
	 * IDs passed to execMethod to choose the native operation; each one is distinct.
	 */
	private static final int method_addRenderableObjects = 0;
	private static final int method_removeRenderableObjects = 1;
	private static final int method_addSceneObjects = 2;
	private static final int method_removeSceneObjects = 3;
	private static final int method_removeAllObjects = 4;
	private static final int method_forceImmediate = 5;
	
	public ModelScene()
	{
		// init must run before nativeConstructed, so the background and dirty mark are in place
		// when the native object is created.
		init();

		nativeConstructed( ModelScene.class );
	}
	
	public void writeNativeData( INativeStream writer )
	{
		super.writeNativeData( writer );
		
		writer.write( d_drawProps );

		
		// The flag is written first so the reader knows whether two 16-double matrices follow.
		boolean useXform = d_transform != null;
		writer.writeBoolean( useXform );
		
		if( useXform )
		{
			Matrix4d m = d_transform;

			// Written row by row, m00 through m33.
			writer.writeDoubles( new double[] {
					m.m00, m.m01, m.m02, m.m03,
					m.m10, m.m11, m.m12, m.m13,
					m.m20, m.m21, m.m22, m.m23,
					m.m30, m.m31, m.m32, m.m33
				} );

			m = d_invTransform;
				
			writer.writeDoubles( new double[] {
					m.m00, m.m01, m.m02, m.m03,
					m.m10, m.m11, m.m12, m.m13,
					m.m20, m.m21, m.m22, m.m23,
					m.m30, m.m31, m.m32, m.m33
				} );

		}
		
	}
	
	public Class resolveNativeClass()
	{
		return ModelScene.class;
	}

	private void init()
	{
		initBackground();
		
		markNativeDirty();
	}

	private void initBackground()
	{
		ClearableBackground bg = new ClearableBackground();
		bg.setColorClearEnabled( true );
		bg.setClearColor( Color.WHITE );
		bg.setDepthClearEnabled( true );
		bg.setClearDepth( 1.0 );
		
		setBackground( bg );
	}

	public void setDrawProps( PyroDrawProps pdp )
	{
		assert pdp != null;
		
		d_drawProps = pdp;
		
		markNativeDirty();
	}
	
	public PyroDrawProps getDrawProps()
	{
		return d_drawProps;
	}
	
	public void setTransform( Matrix4d xform, Matrix4d invXform )
	{
		d_transform = xform;
		d_invTransform = invXform;

		markNativeDirty();
	}
	
	public Matrix4d getTransform()
	{
		return d_transform;
	}

	public void forceImmediate( boolean force )
	{

		Native.manager.execMethod( ModelScene.class, this, method_forceImmediate, new Object[] { force } );

		// Unlike the other calls here, this one flushes right after queuing.
		Native.manager.flush();
		
	}
	
	public void addObjects( Collection<? extends IDisplayable> objs )
	{
		// Objects are split by interface, so an object that is both renderable and a scene object
		// goes into both lists.
		addRenderableObjects( new FilteredCollection( objs, IRenderable.class ) );
		addSceneObjects( new FilteredCollection( objs, ISceneObject.class ) );
	}
	
	public void removeObjects( Collection<? extends IDisplayable> objs )
	{
		removeRenderableObjects( new FilteredCollection( objs, IRenderable.class ) );
		removeSceneObjects( new FilteredCollection( objs, ISceneObject.class ) );
	}
	
	public void addRenderableObjects( Collection<? extends IRenderable> objs )
	{
		execArrayMethod( method_addRenderableObjects, objs );
	}
	
	public void removeRenderableObjects( Collection<? extends IRenderable> objs )
	{
		execArrayMethod( method_removeRenderableObjects, objs );
	}

	public void addSceneObjects( Collection<? extends ISceneObject> objs )
	{
		execArrayMethod( method_addSceneObjects, (Collection) objs );
	}
	
	public void removeSceneObjects( Collection<? extends ISceneObject> objs )
	{
		execArrayMethod( method_removeSceneObjects, (Collection) objs );
	}
	
	public void removeAllObjects()
	{
		Native.manager.execMethod( ModelScene.class, this, method_removeAllObjects, new Object[] {} );
	}
	
	private final void execArrayMethod( int methodID, Collection<? extends Keyable> objs )
	{
		// break up the collection into multiple arrays of at most MAX_ARR_SIZE objects
		int numArrs = objs.size() / MAX_ARR_SIZE;
		if( objs.size() % MAX_ARR_SIZE != 0 )
			numArrs++;

		Iterator<? extends Keyable> it = objs.iterator();
		int remaining = objs.size();
		
		// Sized to the first batch, so a collection smaller than MAX_ARR_SIZE gets an exact-size
		// array.
		Object [] arr = new Object[ Math.min( MAX_ARR_SIZE, remaining ) ];
		
		for( int m = 0; m < numArrs; m++ )
		{
			int count = Math.min( remaining, MAX_ARR_SIZE );
			
			// Full batches refill the same array. Only a final batch, when there is more than one,
			// gets a new array sized to count; in the example the third batch gets 5000 slots.
			if( m == numArrs - 1 && m > 0 )
				arr = new Object[ count ];
			
			for( int n = 0; n < count; n++ )
				arr[ n ] = it.next();

			remaining -= count;

			// The count goes along with the array, so the receiver knows how many entries to read.
			Native.manager.execMethod( ModelScene.class, this, methodID, new Object[] { count, arr } );
		}
	}

	
}
