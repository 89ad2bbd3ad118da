package merlin;

import javax.swing.SwingUtilities;

/**
 * Starts the egress modeller on the Swing event thread.
 */
public class MerlinMain
{
	public static void main(final String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				new MerlinApp(args);
			}
		});
	}
}
