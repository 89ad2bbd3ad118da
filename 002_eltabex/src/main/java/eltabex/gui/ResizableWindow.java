/*
 * Undecorated window whose border works as a resize handle, as an internal frame's does. init
 * installs the look-and-feel internal-frame border and one listener, and getResize turns a
 * window-relative point into edge flags from the border insets. A left-button press inside the
 * border records the flags, the window bounds and the screen point. Each drag rebuilds the bounds
 * from those saved values, and release clears them. getCursor uses the same flags to show a resize
 * cursor for the edge under the pointer.
 */
package eltabex.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalBorders;

/**
 * A window that can be resized with the mouse like a <code>JInternalFrame</code>.
 */ 
public class ResizableWindow extends JWindow
{
	public ResizableWindow()
	{
		super();
		init();
	}
	
	public ResizableWindow(Window parent)
	{
		super(parent);
		init();
	}
		
	public ResizableWindow(Frame parent)
	{
		super(parent);
		init();
	}
	
	private void init()
	{
		// The border's insets define the grab zones, so a Metal internal-frame border is used when
		// the look and feel supplies none.
		Border border = UIManager.getBorder("InternalFrame.border");
		if(border == null) {
			border = new MetalBorders.InternalFrameBorder();
		}
		JRootPane root = getRootPane();
		root.setBorder(border);
		
		ResizeListener mouseList = new ResizeListener();
		// One listener is registered for both kinds of event because presses and releases arrive
		// as mouse events and drags as motion events.
		addMouseListener(mouseList);
		addMouseMotionListener(mouseList);
	}
		
	public Cursor getCursor()
	{
		// Reads the live pointer position on each call instead of tracking it; for example, a tall
		// window at (100, 100) with the pointer at (102, 150) and a left inset of 4 gives x = 2,
		// which selects the west resize cursor.
		PointerInfo ptrInfo = MouseInfo.getPointerInfo();
		Point cursorLoc = ptrInfo.getLocation();
		Point windowLoc = getLocation();
		
		// Convert to window coordinate system
		cursorLoc = (Point) cursorLoc.clone();
		cursorLoc.x -= windowLoc.x;
		cursorLoc.y -= windowLoc.y;
		
		int resize = getResize(cursorLoc);

		int cursor;
		switch(resize) {
		case RZ_NORTH:
			cursor = Cursor.N_RESIZE_CURSOR;
			break;
			
		case RZ_SOUTH:
			cursor = Cursor.S_RESIZE_CURSOR;
			break;
			
		case RZ_WEST:
			cursor = Cursor.W_RESIZE_CURSOR;
			break;
			
		case RZ_WEST | RZ_NORTH:
			cursor = Cursor.NW_RESIZE_CURSOR;
			break;
			
		case RZ_WEST | RZ_SOUTH:
			cursor = Cursor.SW_RESIZE_CURSOR;
			break;
			
		case RZ_EAST:
			cursor = Cursor.E_RESIZE_CURSOR;
			break;
			
		case RZ_EAST | RZ_NORTH:
			cursor = Cursor.NE_RESIZE_CURSOR;
			break;
			
		case RZ_EAST | RZ_SOUTH:
			cursor = Cursor.SE_RESIZE_CURSOR;
			break;
			
		default:
			cursor = Cursor.DEFAULT_CURSOR;
			break;
		}
	    
		return Cursor.getPredefinedCursor(cursor);
	}

	private int getResize(Point mloc)
	{
		
		// Get window size for convenience
		Dimension windowSize = getSize();

		// Get the size of the border
		JRootPane root = getRootPane();
		Border border = root.getBorder();
		Insets binsets = border.getBorderInsets(this);

		int resize = 0;
		// West is tested before east, so on a window narrower than both insets a point in both
		// zones counts as west. Vertical and horizontal flags are combined by OR, giving corner
		// values such as 0x03 for north-west.
		if(mloc.getX() <= binsets.left && mloc.getX() >= 0.0) {
			resize |= RZ_WEST;
		} else if(mloc.getX() >= windowSize.width - binsets.right && mloc.getX() <= windowSize.width) {
			resize |= RZ_EAST;
		}
		if(mloc.getY() <= binsets.top && mloc.getY() >= 0.0) {
			resize |= RZ_NORTH;
		} else if(mloc.getY() >= windowSize.height - binsets.bottom && mloc.getY() <= windowSize.height) {
			resize |= RZ_SOUTH;
		}

		return resize;
	}
	
	private class ResizeListener extends MouseAdapter
	{
		public void mousePressed(MouseEvent e)
		{
			if(e.getButton() == MouseEvent.BUTTON1) {
				// Flags come from the window-relative press point, while the start location is
				// kept in screen coordinates so later drag offsets are not skewed as the window
				// moves.
				d_resizeFlags = getResize(e.getPoint());
				if(d_resizeFlags != 0) {
					d_originalBounds = (Rectangle) getBounds().clone();
					d_resizeLoc = e.getLocationOnScreen();
				}
			}
		}
			
		public void mouseReleased(MouseEvent e)
		{
			if(e.getButton() == MouseEvent.BUTTON1) {
				d_resizeFlags = 0;
				d_originalBounds = null;
				d_resizeLoc = null;
			}
		} 
			
		private boolean testFlag(int flags, int flag)
		{
			if((flags & flag) == flag) {
				return true;
			} else {
				return false;
			}
		}
		
		public void mouseDragged(MouseEvent e)
		{
			// Ignored unless a left-button press began inside the border.
			if(d_originalBounds == null || d_resizeFlags == 0) return;
			
			Insets binsets = getRootPane().getBorder().
				getBorderInsets(ResizableWindow.this);
			int minWidth = binsets.left + binsets.right;
			int minHeight = binsets.bottom + binsets.top;
			
			int x1 = d_originalBounds.x;
			int x2 = d_originalBounds.x + d_originalBounds.width;
			int y1 = d_originalBounds.y;
			int y2 = d_originalBounds.y + d_originalBounds.height;
			
			Point newpt =  e.getLocationOnScreen();
			// Offsets are measured from the press point and applied to the saved bounds rather
			// than the current ones, so each drag event sets the size absolutely.
			int dx = newpt.x - d_resizeLoc.x;
			int dy = newpt.y - d_resizeLoc.y;
			
			if(testFlag(d_resizeFlags, RZ_NORTH)) {
				y1 += dy;
				// An edge dragged past the opposite one is pinned at the minimum: with y1 = 100,
				// y2 = 300, insets summing to 8 and dy = 250, y1 becomes 350 and is pulled back to
				// 292, leaving a height of 8.
				if(y2 - y1 < minHeight) y1 = y2 - minHeight;
			}
			if(testFlag(d_resizeFlags, RZ_SOUTH)) {
				y2 += dy;
				if(y2 - y1 < minHeight) y2 = y1 + minHeight;
			}
			
			if(testFlag(d_resizeFlags, RZ_WEST)) {
				x1 += dx;
				if(x2 - x1 < minWidth) x1 = x2 - minWidth;
			}
			if(testFlag(d_resizeFlags, RZ_EAST)) {
				x2 += dx;
				if(x2 - x1 < minWidth) x2 = x1 + minWidth;
			}
				
			setBounds(new Rectangle(x1, y1, x2 - x1, y2 - y1));
		}

		private int d_resizeFlags = 0;
		private Point d_resizeLoc = null;
		private Rectangle d_originalBounds = null;
	}
	
	/**
	 * Each direction is its own bit, so getResize can OR them into corner values that getCursor
	 * matches as combined cases.
	 */
	private static final int RZ_NORTH = 0x01;
	private static final int RZ_WEST =  0x02;
	private static final int RZ_SOUTH = 0x04;
	private static final int RZ_EAST =  0x08;
}
