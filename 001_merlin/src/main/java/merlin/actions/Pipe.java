package merlin.actions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Observable;

/**
 * Copies the lines of an input stream to a print stream until the input ends, and hands each
 * line to its observers.
 */
public class Pipe extends Observable implements Runnable
{
	private final InputStream d_in;
	private final PrintStream d_out;

	public Pipe(InputStream in, PrintStream out)
	{
		d_in = in;
		d_out = out;
	}

	public void run()
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(d_in));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				d_out.println(line);
				setChanged();
				notifyObservers(line);
			}
		}
		catch (IOException e)
		{
			// the writing end closed: the pipe ends
		}
	}
}
