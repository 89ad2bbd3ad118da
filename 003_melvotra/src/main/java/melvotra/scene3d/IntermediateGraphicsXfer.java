package melvotra.scene3d;

import java.util.HashMap;
import java.util.Map;

import melvotra.scene3d.nativebuffered.IDisplayable;

/**
 * Keeps the displays an image dialog built (under their image file names) alive, and with them
 * their native images, until the view that takes the images over is done: the last release
 * disposes what is still registered. An unregistered display stays with its owner.
 */
public class IntermediateGraphicsXfer
{
	private final Map<String, IDisplayable> d_graphics = new HashMap<String, IDisplayable>();
	private int d_users = 0;

	public void acquire()
	{
		d_users++;
	}

	public void release()
	{
		if (--d_users == 0)
		{
			for (IDisplayable d : d_graphics.values())
			{
				d.dispose();
			}
			d_graphics.clear();
		}
	}

	public void registerGraphics(String name, IDisplayable graphics)
	{
		d_graphics.put(name, graphics);
	}

	public void unregisterGraphics(String name)
	{
		d_graphics.remove(name);
	}
}
