/*
 * Turns mouse drags and letter keys into free first-person camera movement over the view's camera,
 * and hands plain clicks to the shared SelectionTool so objects can still be picked. mousePressed
 * must come first: it records the drag anchor and reads the current yaw (about Z) and pitch (about
 * X) back from the camera's eye and reference points. mouseDragged then adds the drag offset to
 * those angles and rebuilds the camera rotation from scratch. Key presses set direction flags that
 * keyReleased clears, and each press event moves the eye one unit along one axis.
 */
package eltabex.mv;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;

public class GameRoamTool extends CursorTool
{
	private SelectionTool d_selectionTool;
	
	/**
	 * The system cursor is held apart from the tool cursor so it can be brought back once a drag
	 * ends.
	 */
	private Cursor d_systemCursor;
	private Cursor d_toolCursor;
	/**
	 * Recentres the pointer during drags; it stays null if the platform refuses a Robot, and then
	 * dragging does not rotate the camera.
	 */
	private Robot d_robot;
	
	/**
	 * Anchor point set by mousePressed; every drag delta is measured from here because the Robot
	 * keeps moving the pointer back to it.
	 */
	private Point d_lastMouseLocation;

	/**
	 * Direction flags stay true from press to release of their key, so a held key keeps its
	 * direction chosen on each repeated press event.
	 */
	private boolean d_movingForward  = false;
	private boolean d_movingBackward = false;
	private boolean d_movingLeft     = false;
	private boolean d_movingRight    = false;
	private boolean d_movingUp       = false;
	private boolean d_movingDown     = false;
	
	// the current rotation in degrees
	private double d_rotX = 0;
	private double d_rotZ = 0;
	
	
	public GameRoamTool( Component attachedComponent, QuickSaveRestoreLayer qsr, ColorMgr colorManager, guiStatusMessage statusMessage, SelectionTool selectionTool )
	{
		super( attachedComponent, qsr, colorManager, statusMessage );

		d_selectionTool = selectionTool;

    	// A blank 16-pixel image makes the drag cursor invisible, so the pointer is not seen
    	// jumping back to the anchor.
    	Image img = new ImageIcon( ClassLoader.getSystemResource( "eltabex/icons/blank16.gif" ) )
		.getImage();

    	Toolkit tk = Toolkit.getDefaultToolkit();

    	try
		{
    		d_toolCursor = tk.createCustomCursor( img, new Point( 15, 16 ), "Freelook" );
		}
		catch( IndexOutOfBoundsException e )
		{
			System.err.println( "unable to create first person POV cursor" );
			d_toolCursor = Cursor.getDefaultCursor();
		}
	
		try
		{
			d_robot = new Robot();
		}
		catch( AWTException e )
		{
			// eat it
		}
	}

	public void activate()
	{
		super.activate();
		
		// Shares this tool's pressed-key set with the selection tool, so clicks forwarded to it
		// see the same modifier keys.
		d_selectionTool.setPressedKeys( getPressedKeys() );
	}

	public boolean shouldSnap()
	{
		return false;
	}
	
	protected void updateMouseProps()
	{
	}
	
	public void keyPressed( KeyEvent e )
	{
		super.keyPressed( e );
		
		switch( e.getKeyChar() )
		{
			case 'W':
			case 'w':
				
				d_movingForward = true;
				break;
			
			case 'S':
			case 's':
				
				d_movingBackward = true;
				break;
			
			case 'A':
			case 'a':
				
				d_movingLeft = true;
				break;
			
			case 'D':
			case 'd':
				
				d_movingRight = true;
				break;
			
			case 'X':
			case 'x':
				
				d_movingUp = true;
				break;
			
			case 'C':
			case 'c':
				
				d_movingDown = true;
				break;
		}
		
		Camera c = getView().getCamera();

		// Only the first set flag in this order (forward, backward, left, right, up, down) moves
		// the eye, so one event never moves along two axes.
		if( d_movingForward )
		{
			c.translateEye( 0, 0, -1, true );
			getView().getSurface().repaint();
		}
		else if( d_movingBackward )
		{
			c.translateEye( 0, 0, 1, true );
			getView().getSurface().repaint();
		}
		else if( d_movingLeft )
		{
			c.translateEye( -1, 0, 0, true );
			getView().getSurface().repaint();
		}
		else if( d_movingRight )
		{
			c.translateEye( 1, 0, 0, true );
			getView().getSurface().repaint();
		}
		else if( d_movingUp )
		{
			c.translateEye( 0, 1, 0, true );
			getView().getSurface().repaint();
		}
		else if( d_movingDown )
		{
			c.translateEye( 0, -1, 0, true );
			getView().getSurface().repaint();
		}

	}
	
	public void keyReleased( KeyEvent e )
	{
		super.keyReleased( e );
		
		switch( e.getKeyChar() )
		{
			case 'W':
			case 'w':
				
				d_movingForward = false;
				break;
			
			case 'S':
			case 's':
				
				d_movingBackward = false;
				break;
			
			case 'A':
			case 'a':
				
				d_movingLeft = false;
				break;
			
			case 'D':
			case 'd':
				
				d_movingRight = false;
				break;
			
			case 'X':
			case 'x':
				
				d_movingUp = false;
				break;
			
			case 'C':
			case 'c':
				
				d_movingDown = false;
				break;
		}
	}
	

	public void mousePressed( MouseEvent e )
	{
		super.mousePressed( e );

		d_lastMouseLocation = e.getPoint();

		Camera c = getView().getCamera();
    	
		// Copies are taken so the vector math below cannot change the camera's own points.
		Point3d pos = new Point3d( c.getPosition() );
		Point3d ref = new Point3d( c.getReference() );
		
		Vector3d view = new Vector3d();
		view.sub( ref, pos );
		
		Vector3d y = new Vector3d( 0, 1, 0 );
		Vector3d xy = new Vector3d( view.x, view.y, 0 );
		
		// Yaw is the angle between +Y and the view projected onto the XY plane; the cross
		// product's Z sign gives its direction. For a view of (1,0,0) the angle is 90° and the
		// cross is (0,0,-1), so zAngleR becomes -90°.
		double zAngleR = y.angle( xy );
		
		Vector3d zSign = new Vector3d();
		zSign.cross( y, xy );
		if( zSign.z < 0 )
			zAngleR = -zAngleR;

		// A zero-length projection, such as looking straight along Z, gives NaN, which is treated
		// as no rotation.
		if( new Double( zAngleR ).isNaN() )
			zAngleR = 0;
		
		AxisAngle4d axisAngle = new AxisAngle4d( 0, 0, 1, -zAngleR );
		Matrix3d rot = new Matrix3d();
		rot.set( axisAngle );

		// Undoing the yaw swings the view into the YZ plane, so pitch can be measured against +Y
		// alone. In the example, (1,0,0) turns into (0,1,0) and pitch is 0.
		rot.transform( view );

		Vector3d yz = new Vector3d( 0, view.y, view.z );
		
		double xAngleR = y.angle( yz );
		
		Vector3d xSign = new Vector3d();
		xSign.cross( y, yz );
		if( xSign.x < 0 )
			xAngleR = -xAngleR;
		
		if( new Double( xAngleR ).isNaN() )
			xAngleR = 0;
		
		d_rotZ = zAngleR * 180.0 / Math.PI;
		d_rotX = xAngleR * 180.0 / Math.PI;
		
	}
	
	public void mouseDragged( MouseEvent e )
	{
		updateCurrentEvent( e );
		
		getAttachedComponent().setCursor( d_toolCursor );
	
		if( d_robot != null )
		{
			Point windowLocation = getAttachedComponent().getLocationOnScreen();

			// Moves the pointer back to the anchor on screen, so the next event's offset is again
			// a delta from the same point.
			d_robot.mouseMove( windowLocation.x + d_lastMouseLocation.x, windowLocation.y + d_lastMouseLocation.y );

		int dx = e.getX() - d_lastMouseLocation.x;
		int dy = e.getY() - d_lastMouseLocation.y;
		
		// The angle moves 0.125° per pixel, so an 8-pixel drag turns the camera one degree.
		d_rotX = d_rotX - (dy * 0.125);
		d_rotZ = d_rotZ - (dx * 0.125);
		
		double overRotX = d_rotX / 360.0;
		
		// Only angles beyond one full turn are reduced. For example, 370° gives 1.028 turns, the
		// floor is 1, and 0.028 × 360 leaves 10°. Exactly 360° is left as it is.
		if( overRotX > 1 )
		{
			double nearestMultiple = Math.floor( overRotX );
			d_rotX = (overRotX - nearestMultiple) * 360.0;
		}
		else if( overRotX < -1 )
		{
			double nearestMultiple = Math.ceil( overRotX );
			d_rotX = (overRotX - nearestMultiple) * 360.0;
		}

		double overRotY = d_rotZ / 360.0;
		
		if( overRotY > 1 )
		{
			double nearestMultiple = Math.floor( overRotY );
			d_rotZ = (overRotY - nearestMultiple) * 360.0;
		}
		else if( overRotY < -1 )
		{
			double nearestMultiple = Math.ceil( overRotY );
			d_rotZ = (overRotY - nearestMultiple) * 360.0;
		}
		
			Camera c = getView().getCamera();

			Point3d pos = new Point3d( c.getPosition() );
			
			// Rotation is rebuilt from identity on every drag: pitch about X first, then yaw about
			// Z, so errors cannot build up from one step to the next.
			c.resetRotation();
			c.rotate( d_rotX, 1, 0, 0 );
			c.rotate( d_rotZ, 0, 0, 1 );
			
			getView().getSurface().repaint();

		
		}
	}
	
	public void mouseReleased( MouseEvent e )
	{
		updateCurrentEvent( e );
		restoreSystemCursor();
	}

    public void mouseClicked( MouseEvent e )
    {
		super.mouseClicked( e );
		
		// A click is replayed as a press and release on the selection tool, so this tool still
		// selects objects.
		d_selectionTool.mousePressed( e );
		d_selectionTool.mouseReleased( e );
    }
	
    public void mouseMoved( MouseEvent e )
    {
    }

	protected boolean isDrawable()
	{
		return false;
	}

}
