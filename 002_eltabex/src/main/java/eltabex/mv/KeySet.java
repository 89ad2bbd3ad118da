package eltabex.mv;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

//************************************************************
/**
 * A class which can listen to keystrokes and respond
 * to queries as to which keys are pressed.
 *
 */

public class KeySet implements KeyListener
{
	/**
	 * Holds key codes, not characters, with no duplicates. Auto-repeat therefore adds a key only
	 * once, and a single release clears it.
	 */
	private final List<Integer> d_pressedKeys = new ArrayList<Integer>( 3 );

	public void keyPressed( KeyEvent e )
	{
		Integer keyCode = e.getKeyCode();

		if( !d_pressedKeys.contains( keyCode ) )
			d_pressedKeys.add( keyCode );
	}
	
	public void keyReleased( KeyEvent e )
	{
		// use remove(Object) and not remove(int)
		d_pressedKeys.remove( Integer.valueOf( e.getKeyCode() ) );
	}
	
	public void keyTyped( KeyEvent e )
	{}

	public boolean isPressed( int keyCode )
	{
		// keyCode is boxed, so equals is used for the match.
		return d_pressedKeys.contains( keyCode );
	}
	

}
