package eltabex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * Periodically writes the model to an autosave file while it has unsaved
 * changes. The autosave file is deleted on end() or on JVM shutdown.
 **/
public class AutoSave
{
	// PUBLIC INSTANCE METHODS //////////////////////////////////////////////

	// isRunning ////////////////////////////////////////////////////////////
	//
	public boolean isRunning()
	{
		// Running means both the timer and its task exist; stop() clears both.
		return d_timer != null && d_tt != null;
	}

	// getSaveDir ///////////////////////////////////////////////////////////
	//
	// Return a writable dir for the autosave file: the model's directory,
	// else the install directory, else null.
	//
	private File getSaveDir(EltaBex pySim)
	{
		final String fn = pySim.getFilename();
		if (null != fn)
		{
			final int idxOfDirSeparatorInFn = fn.lastIndexOf(File.separatorChar);
			// A filename without a separator has no directory part, so the install directory is
			// tried instead.
			if (-1 != idxOfDirSeparatorInFn)
			{
				final String sDir = fn.substring(0, idxOfDirSeparatorInFn);
				final File   dir  = new File(sDir);
				if (dir.canWrite())
				{
					return dir;
				}
			}
		}

		// fall back on pysim installdir
		final File instDir = new File(d_pySim.getInstallDir());
		if (instDir.canWrite())
		{
			return instDir;
		}

		// no writable directory found
		return null;
	}
	/**
	 * The prefix keeps the autosave file beside the model without overwriting it: model dir/a.psm
	 * gets autosaved as dir/~a.psm.
	 */
	public static final String AUTOSAVE_PREFIX = "~";
	// file name of :
	//    - the model's file name for loaded models
	//    - untitled random number for untitled models
	//
	private String getSaveFn(EltaBex pySim)
	{
		final String fn = pySim.getFilename();
		if (null != fn)
		{
			// only need file name component, not complete path.
			final String sPath        = d_pySim.getFilename();
			final int    lastSep      = sPath.lastIndexOf(File.separatorChar);
			if (-1 != lastSep) // we have a directory path seperator
			{
				return AUTOSAVE_PREFIX + sPath.substring(lastSep+1);
			}
			else
			{
				return AUTOSAVE_PREFIX + sPath;
			}
		}
		else
		{
			// nextInt(9999) gives 0 to 9998, for example "~untitled42.psm". Each call draws a new
			// number, so for an untitled model updateSavefile always sees a different file and
			// moves to it.
			return AUTOSAVE_PREFIX + "untitled" + RAND.nextInt(9999) + ".psm";
		}
	}

	// toMillis /////////////////////////////////////////////////////////////
	/** convert time (as unitdouble) to ms. **/
	private static long toMillis(final UnitDouble time)
	{
		// Rounded to whole milliseconds: the default 10 minutes gives 600000.
		return Math.round(time.getValue(SI.MILLI(SI.SECOND)));
	}

	// currTime /////////////////////////////////////////////////////////////
	/** high-res time **/
	private static UnitDouble currTime()
	{
		// System.nanoTime has no fixed origin, so these values are only used in subtractions.
		return new UnitDouble(System.nanoTime(), SI.NANO(SI.SECOND));
	}

	// updateSavefile ///////////////////////////////////////////////////////
	// recompute the autosave file; if it changed, the timer is stopped,
	// the old file deleted and the timer restarted on the new file.
	//
	public void updateSavefile()
	{
		final File autoSaveDir = getSaveDir(d_pySim);
		final String saveFn = getSaveFn(d_pySim);
		// in the unlikely event no directory was safe to write to then
		// a temp-generated file will do.
		final File newSaveFile;
		if (null != autoSaveDir)
		{
			newSaveFile = new File(autoSaveDir, saveFn);
		}
		else
		{
			File tempFile = null;
			try
			{
				// If this throws, for example because createTempFile rejects a prefix shorter than
				// three characters, newSaveFile stays null and start() will refuse to run.
				tempFile = File.createTempFile(saveFn, ".psm");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			newSaveFile = tempFile;
		}

		// if nothing actually changed then do nothing
		if ( theUtil.equal(newSaveFile, d_saveFile) )
		{
			return;
		}

		// if we were running then stop while we do the cleanup
		final boolean running = isRunning();
		// Stopped first so that no further save is scheduled against the file about to be deleted.
		if (running)
		{
			stop();
		}

		synchronized (this)
		{
			// delete old save file, now that the new one is ready to go.
			deleteSaveFile();

			// update to new save file
			d_saveFile = newSaveFile;
			// the new file holds no autosave contents yet
			d_hasSaved = false;
		}

		if (running)
		{
			// start() measures from d_lastSaveTime, so the restarted timer continues the current
			// period rather than waiting a full one.
			start();
		}
	}

	// setTimerPeriod ///////////////////////////////////////////////////////
	public void setTimerPeriod(UnitDouble period)
	{
		if (period.equals(d_timerPeriod))
		{
			return;
		}

		final boolean running = isRunning();
		if (running)
		{
			stop();
		}

		d_timerPeriod = period;

		if (running)
		{
			start();
		}
	}

	// reset ////////////////////////////////////////////////////////////////
	/**
	 * reset the internal modified flag to indicate that there are no
	 * changes since last save.
	 **/
	public void reset()
	{
		d_modified = false;
	}

	// setModified //////////////////////////////////////////////////////////
	/**
	 * mark that a model change has occurred which necessitates autosaving
	 **/
	public void setModified()
	{
		d_modified = true;
	}

	// CONSTRUCTORS /////////////////////////////////////////////////////////
	/**
	 * construct object and start the timer.
	 *
	 * @param pySim pysim object under watch
	 * @param pyMod model under watch
	 * @param timerPeriod UnitDouble with a time unit(s,ms) indicating how often savefile is updated.
	 *
	 **/
	public AutoSave(EltaBex pySim, PyroMod pyMod, UnitDouble timerPeriod)
	{
		d_pySim       = pySim;
		d_pyMod       = pyMod;
		// Counting from construction means the first save comes one full period later.
		d_lastSaveTime = currTime();
		d_timerPeriod = timerPeriod;
		d_hasSaved    = false;
		d_modified    = false;
		d_timer       = null;
		d_tt          = null;

		// when Java is shutting down (due to whatever reason)
		// then remove autosave file.
		d_shutdownHook = new Thread()
			{
				public void run()
				{
					deleteSaveFile();
				}
			};
		// The hook removes the autosave file when the JVM exits. end() unregisters it.
		Runtime.getRuntime().addShutdownHook(d_shutdownHook);

		updateSavefile();
		start();
	}
	// end //////////////////////////////////////////////////////////////////
	/**
	 * do clean up:
	 *    - remove the shutdown hook handling (removeShutdownHook())
	 *    - stop the autosave timer (stop())
	 *    - delete the autosave file (deleteSaveFile())
	 **/
	public void end()
	{
		Runtime.getRuntime().removeShutdownHook(d_shutdownHook);
		stop();
		deleteSaveFile();
	}

	// start ////////////////////////////////////////////////////////////////
	/**
	 * timer starts running; returns false if there is no save file.
	 *
	 **/
	public boolean start()
	{
		// Callers must stop() before start(); the assertion checks this only when assertions are
		// enabled.
		assert null == d_tt && null == d_timer;
		if (null == d_saveFile)
		{
			return false;
		}

		d_tt    = new TimerTask()
			{
				@Override
				public void run()
				{
					// hold the model lock while saving
					synchronized (d_pyMod.getLockObj())
					{
						save();
					}
				}
			};
		d_timer = new Timer("Autosave Timer");

		// determine how long until next task should get scheduled
		final UnitDouble timeSinceLastSave = currTime().sub(d_lastSaveTime);
		// With a 10 minute period and the last save 4 minutes ago, the first run is in 6 minutes,
		// then every 10 minutes.
		UnitDouble       timeUntilNextSave = d_timerPeriod.sub(timeSinceLastSave);
		// clamp at zero if the period has already elapsed
		if (timeUntilNextSave.getValueNoUnit() <= 0.0)
		{
			timeUntilNextSave = new UnitDouble(0.0, SI.SECOND);
		}

		// Timer.schedule with a period uses fixed delay, so a slow save pushes later runs back.
		// The timer thread is not a daemon, so it keeps the JVM alive until stop().
		d_timer.schedule(
						 d_tt,
						 toMillis(timeUntilNextSave),    // time until task should be scheduled
						 toMillis(d_timerPeriod)  // interval between scheduling
						 );
		return true;
	}

	// stop /////////////////////////////////////////////////////////////////
	//
	public void stop()
	{
		if (null != d_tt)
		{
			// Cancelling does not interrupt a save that is already running.
			d_tt.cancel();
			d_tt = null;
		}

		if (null != d_timer)
		{
			d_timer.cancel();
			d_timer = null;
		}
	}

	// getFileName //////////////////////////////////////////////////////////
	public String getFileName()
	{
		return (d_saveFile != null) ? d_saveFile.getName() : null;
	}
	// isSaved //////////////////////////////////////////////////////////////
	/**
	 * if true, the save-file actually contains autosave contents.
	 **/
	public boolean isSaved()
	{
		return d_hasSaved;
	}

	// deleteSaveFile ///////////////////////////////////////////////////////
	private synchronized void deleteSaveFile()
	{
		// if we have already been cleaned up then nothing to do.
		if (null == d_saveFile)
		{
			return;
		}

    	if (d_saveFile.exists())
		{
			System.out.println("cleaning up autosave file: " + d_saveFile);
			d_saveFile.delete();
		}
		// Clearing the field makes repeated calls no-ops. start() then returns false until
		// updateSavefile sets a new file.
		d_saveFile = null;
	}

	// save /////////////////////////////////////////////////////////////////
	// writes the model to the autosave file if it was modified since the
	// last save; the file is deleted again if writing fails.
	//
	public synchronized void save()
	{
		// no need to update if nothing's changed or there is no file.
		if (!d_modified || null == d_saveFile)
		{
			return;
		}

		assert null != d_saveFile;

		// update to disk
		System.out.println("Saving autosave file: " + d_saveFile);
		ObjectOutputStream oos = null;
		boolean success = false;
		try
		{
			// serialize model
			oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(d_saveFile)));
			// Only the writeModel result counts as success; any exception leaves success false.
			success = d_pySim.writeModel(d_pySim.getMediator(), oos);

			// reset dirty state
			if (success)
			{
				d_lastSaveTime  = currTime();
				d_modified      = false;
			}
		}
		catch (Throwable t)
		{
			System.err.println("autosave error");
			t.printStackTrace();
		}
		finally
		{
			if (null != oos)
			{
				try
				{
					oos.close();
				}
				catch (IOException e)
				{

					e.printStackTrace();
				}
			}
		}

		// if writing failed we should clean up file
		if (!success)
		{
			// A failed write would leave a partial file, so it is removed and isSaved() reports
			// false.
			d_saveFile.delete();
		}

		d_hasSaved = success;
	}

	// STATIC VARIABLES /////////////////////////////////////////////////////
	private static final Random RAND = new Random(); //for the untitled number
	/**
	 * Default autosave interval of 10 minutes.
	 */
	public static final UnitDouble DEF_PERIOD = new UnitDouble(10.0, NonSI.MINUTE);

	// PRIVATE INSTANCE VARIABLES ///////////////////////////////////////////
	/** the eltabex object we are wrapping **/
	private final EltaBex d_pySim;
	// the model object we are wrapping
	private final PyroMod d_pyMod;
	private final Thread d_shutdownHook;

	// timer to periodically serialize model to disk
	private Timer     d_timer;
	/** timertask **/
	private TimerTask d_tt;
	private volatile boolean     d_modified;  // model has changed requiring a save
	/** file to which autosave produces file.. changes during lifetime **/
	private File              d_saveFile;  // file used for autosave
	/** how often we should run save() method.**/
	private UnitDouble        d_timerPeriod;
	// if true, autosave file contains autosave contents.
	private boolean   d_hasSaved;
	// time of last save
	private UnitDouble d_lastSaveTime;
	}
