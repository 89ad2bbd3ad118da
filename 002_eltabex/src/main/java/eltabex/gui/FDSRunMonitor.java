/*
 * Runs FDS (serial, OpenMP or MPI through a launcher) or Smokeview as external processes from a
 * window that shows their output live, along with progress, elapsed time and estimated remaining
 * time. Each start method sets the mode, loads the Run Smokeview choice and shows the frame. It
 * then calls startFDSExecution, which clears the stop file and blocks in runFDS until the process
 * exits. On exit code 0 with the box ticked, it runs Smokeview on the .smv file. monitorProcess
 * attaches reader threads to a process's output and error streams, and FDSTextMonitor parses time
 * step lines into the labels and a one-second clock. Kill, a gentle stop through a stop file, the
 * close confirmation and a shutdown hook all act on the current run.
 */
package eltabex.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.io.fds.v5.renderers.FDS5Renderer;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiFrame;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

/**
 * Creates a Thread containing a text area displaying the output from
 * FDS and displays the thread in a guiFrame.
 */
public class FDSRunMonitor extends guiFrame
{
	/**
	 * Whether or not the process is running.
	 */
	private static boolean d_isRunning = false;

	/**
	 * Sets whether or not the process is running.
	 * @param running Whether or not the process is running
	 */
	private static synchronized void setRunning(boolean running)
	{
		// The flag is static, so it is shared by every monitor window; close() in one window
		// therefore also sees a run started from another.
		d_isRunning = running;
	}

	/**
	 * Returns whether or not the process is running.
	 * @return boolean indiciating whether or not the process is running.
	 */
	public static synchronized boolean isRunning()
	{
		return d_isRunning;
	}

	/**
	 * The text area containing the output from FDS.
	 */
    private JTextArea d_textArea;

	/**
	 * The scrolling pane to scroll the output.
	 */
    private JScrollPane d_textScrollPane;

	/**
	 * The viewport for the output panel.
	 */
    private Rectangle d_viewport = new Rectangle();

	/**
	 * The button used to kill the FDS process.
	 */
	private JButton d_kill = new JButton(Intl.__("Kill"));

	/**
	 * The button used to stop the FDS process gently.
	 */
	private JButton d_stop = new JButton(Intl.__("Stop"));

	/**
	 * The checkbox indicating whether or not Smokeview should be ran once FDS is complete.
	 */
	private guiCheckBox d_cbRunSV = new guiCheckBox(Intl.__("Run smokeview when finished"));

	/**
	 * The button used to launch Smokeview
	 */
	private JButton d_bRunSV = new JButton(Intl.__("Run Smokeview"));

	/**
	 * The button used to save the log
	 */
	private JButton d_bSaveLog = new JButton(Intl.__("Save Log"));

	/**
	 * Status variables to store progress, time elapsed and time remaining in FDS execution
	 */
	private String d_progressStr;
	private String d_timeRemStr;
	private String d_ammtProgStr;
	/**
	 * Captions sit in column 0, while d_ammtProgLbl, d_ammtElapsedLbl and d_ammtRemLbl hold the
	 * changing values in column 1; FDSTextMonitor rewrites those three.
	 */
	private guiLabel d_progressLbl;
	private guiLabel d_timeRemLbl;
	private guiLabel d_ammtRemLbl;
	private guiLabel d_ammtProgLbl;
	private guiLabel d_timeElapsedLbl;
	private guiLabel d_ammtElapsedLbl;

	/**
	 * A mapping between Process's and their monitoring threads so we can keep track
	 * of them.
	 */
	private Map<Process, MonitoredProcess> d_monitoredProcesses =
		Collections.synchronizedMap(new HashMap<Process, MonitoredProcess>());

	/**
	 * The process which is currently being executed.
	 */
	private Process d_fdsProcess = null;
	
    private boolean d_monitoring = true;

	/**
	 * Set true by FDSTextMonitor.stopMonitoring or when a parsed line starts with STOP; once true
	 * the elapsed clock stops advancing, while the remaining-time countdown can still run down.
	 */
	private boolean d_endTime = false;//separate to the monitoring ending
	
	/**
	 * While non-null, this is the process whose monitors echo output to the text area.
	 * monitorProcess sets it for a process started when none is tracked, and stopMonitoring clears
	 * it. A process started while another is still tracked gets non-printing monitors and no
	 * banner.
	 */
	private Process d_process = null;//process to be monitored for time remaining

	/**
	 * Newline used by this system.
	 */
	private static final String nl = System.getProperty("line.separator");

    private PyroMod d_mediator;
    /**
     * Simulation stop time multiplied by 1000, on the same scale as the parsed simulation times in
     * FDSTextMonitor.
     */
    private double d_endSimTime;
	/**
	 * Derived from the data file name in the constructor; it names both the .smv and the .stop
	 * file next to the data file.
	 */
	private final String d_chid;
	private final File d_datafile;

	private String d_svFilename;
	
	/**
	 * Values for d_mode. They choose the executable in runFDS, whether Run Smokeview is enabled,
	 * and whether the window hides after Smokeview exits with code 0.
	 */
	public static final int SV_PREVIEW_MODE = 0;
	public static final int SV_RUN_MODE = 1;
	public static final int FDS_RUN_MODE = 2;
	public static final int FDS_MPI_RUN_MODE = 3;
	public static final int FDS_OPENMP_RUN_MODE = 4;
	
	private int d_mode = FDS_RUN_MODE;

	/**
	 * Create a new FDSRunMonitor with the passed in title.
	 * @param title The title for the window.
	 * @param dataFilename The file which was passed into FDS and which
	 * smokeview will be run on.
	 */
    public FDSRunMonitor(String title,
                         String dataFilename)
	{
		super(title);

		d_textArea = new JTextArea();
	    d_textScrollPane = new JScrollPane(d_textArea);
	    d_mediator = ((EltaBex) Application.getApp()).getMediator();
	    final Document doc = d_textArea.getDocument();
	    doc.addDocumentListener(new DocumentListener() {
		    public void changedUpdate(DocumentEvent e) {
		    }

		    public void removeUpdate(DocumentEvent e) {
		    }

		    // Deferred with invokeLater so the caret is moved only after the current insert has
		    // finished, on the event thread.
		    public void insertUpdate(DocumentEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							int len = doc.getLength();
							try {
								// move the caret to the start of the last line
								int tailLen = Math.min(100, len);
								// Only the last 100 characters are searched for the final newline,
								// so long logs cost the same as short ones.
								String tail = doc.getText(len-tailLen,
														  tailLen);
								int lastNewLine = tail.lastIndexOf('\n');
								
								if (lastNewLine == -1)
									lastNewLine = 0;
								// Example: len 250 gives a tail covering positions 150 to 249; a
								// newline at tail index 40 gives nlPos = 250 - (100 - 40) = 190,
								// so the caret goes to 191, the start of the last line. If the
								// text ends in a newline (index 99), the caret goes to 250, the
								// end.
								int nlPos = len - (tailLen - lastNewLine);
								d_textArea.setCaretPosition(nlPos+1);
							} catch (Throwable t) {
								t.printStackTrace();
								// If the position is out of range or the text cannot be read, the
								// caret falls back to the end of the document.
								d_textArea.setCaretPosition(doc.getLength());
							}
						}
					});
		    }
	    });
	
	    //add functionality for current sim time and end time
	    d_endSimTime = 1000.0;
		// With no stop time set, the estimate assumes 1000.0, so the progress label shows a 1.0s
		// end time.
		UnitDouble currentStopTime = d_mediator.getSimParams().getTime().getStopTime();
	    if (currentStopTime != null) {
	    	// The stop time is read in the application's time unit and multiplied by 1000; a stop
	    	// time of 60 gives 60000, and the label starts as 0.0s / 60.0s.
	    	d_endSimTime = currentStopTime.getValue(((EltaBex)Application.getApp()).getUnitSystem().getTimeUnit()) * 1000;
	    }

	    d_progressStr = Intl.__("Progress") + ": ";
	    d_ammtProgStr = "0.0" + "s / " + d_endSimTime/1000.0 + "s";
	    d_timeRemStr = Intl.__("Time Remaining") + ": ";
	    d_progressLbl = new guiLabel(d_progressStr);
	    d_timeRemLbl = new guiLabel(d_timeRemStr);
	    d_timeElapsedLbl = new guiLabel(Intl.__("Time Elapsed") + ": ");
	    d_ammtRemLbl = new guiLabel("");
	    d_ammtElapsedLbl = new guiLabel("0:00:00");
	    d_ammtProgLbl = new guiLabel(d_ammtProgStr);
	    ImageIcon ico = new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/fds_icon16.gif"));
	    setIconImage(ico.getImage());

		Container mainPanel = getContentPane();
		mainPanel.setLayout(new GridBagLayout());


		d_kill.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				killFDS();
			}
		});

		d_stop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				gentleStop();
			}
		});

		// Kill and Stop stay disabled until runFDS has launched a process, and runFDS disables
		// them again once it exits.
		d_kill.setEnabled(false);
		d_stop.setEnabled(false);

		d_textArea.setEditable(false);

	    d_textScrollPane.setAutoscrolls(true);

		d_cbRunSV.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					// Each click stores the choice, and loadValues reads it back for later
					// non-preview runs.
					Application.getApp().setBooleanPreference("RunSV", d_cbRunSV.isSelected());
				}
			});

		// Set up the filenames.

		d_datafile = new File(dataFilename);
	    d_chid = FDS5Renderer.getProperCHID(dataFilename);

		// The .smv path is built from the CHID, not the data file name, in the data file's
		// directory.
		File svfile = new File(d_datafile.getParent(), d_chid + ".smv");
	    d_svFilename = svfile.getPath();

		d_bRunSV.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					// Smokeview runs on its own thread because runSmokeview blocks until the
					// viewer exits, which would otherwise freeze the event thread.
					Thread t = new Thread()
						{
							public void run()
							{
							    runSmokeview(d_svFilename);
							}
						};
					t.start();
				}
			});

		d_bSaveLog.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					saveLog();
				}
			});


		setSize(500, 500);
		setResizable(true);

		final int PAD = 12;
		final int HALF_PAD = 6;

	    // row advances after each full-width component. In the three two-column rows the caption
	    // uses row and the value uses row++, so both land in the same row before it moves on.
	    int row = 0;
		// flashy header
		GridBagUtil.add(mainPanel,
						new FlashyHeader(),
						0,
						row++,
						6,
						1,
						PAD,
						PAD,
						0,
						PAD,
						GridBagConstraints.NONE,
						1.0,
						0.0);

	    // The output pane gets BOTH fill and both weights, so it alone absorbs resizing of the
	    // window.
	    GridBagUtil.add(mainPanel,
					    d_textScrollPane,
					    0,
					    row++,
					    6,
					    1,
					    PAD,
					    PAD,
					    0,
					    PAD,
					    GridBagConstraints.BOTH,
					    1.0,
					    1.0,
					    GridBagConstraints.CENTER);
	    //progress label
	    GridBagUtil.add(mainPanel,
	    		d_progressLbl,
	    		0,
	    		row,
	    		1,
	    		1,
	    		PAD,
	    		PAD,
	    		0,
	    		0,
	    		GridBagConstraints.NONE,
	    		0,
	    		0,
	    		GridBagConstraints.WEST);
	    //progress value
	    GridBagUtil.add(mainPanel,
	    		d_ammtProgLbl,
	    		1,
	    		row++,
	    		1,
	    		1,
	    		PAD,
	    		HALF_PAD,
	    		0,
	    		PAD,
	    		GridBagConstraints.HORIZONTAL,
	    		0,
	    		0,
	    		GridBagConstraints.WEST);
	    //time elapsed label
	    GridBagUtil.add(mainPanel,
	    		d_timeElapsedLbl,
	    		0,
	    		row,
	    		1,
	    		1,
	    		HALF_PAD,
	    		PAD,
	    		0,
	    		0,
	    		GridBagConstraints.NONE,
	    		0,
	    		0,
	    		GridBagConstraints.WEST);
	    //time elapsed value
	    GridBagUtil.add(mainPanel,
	    		d_ammtElapsedLbl,
	    		1,
	    		row++,
	    		1,
	    		1,
	    		HALF_PAD,
	    		HALF_PAD,
	    		0,
	    		0,
	    		GridBagConstraints.NONE,
	    		0,
	    		0,
	    		GridBagConstraints.WEST);
	    //time remaining label
	    GridBagUtil.add(mainPanel,
	    		d_timeRemLbl,
	    		0,
	    		row,
	    		1,
	    		1,
	    		HALF_PAD,
	    		PAD,
	    		0,
	    		0,
	    		GridBagConstraints.NONE,
	    		0,
	    		0,
	    		GridBagConstraints.WEST);
	    //time remaining value
	    GridBagUtil.add(mainPanel,
	    		d_ammtRemLbl,
	    		1,
	    		row++,
	    		1,
	    		1,
	    		HALF_PAD,
	    		HALF_PAD,
	    		0,
	    		0,
	    		GridBagConstraints.NONE,
	    		0,
	    		0,
	    		GridBagConstraints.WEST);

		GridBagUtil.add(mainPanel,
						d_cbRunSV,
						0,
						row++,
						6,
						1,
						PAD,
						0,
						0,
						0,
						GridBagConstraints.NONE,
						0,
						0,
						GridBagConstraints.CENTER);
		// The four buttons share one centred flow row so they stay together when the frame is
		// resized.
		guiPanel buttonPanel = new guiPanel(new FlowLayout(FlowLayout.CENTER,
													   HALF_PAD, 0));
		buttonPanel.add(d_kill);
		buttonPanel.add(d_stop);
		buttonPanel.add(d_bRunSV);
		buttonPanel.add(d_bSaveLog);

		GridBagUtil.add(mainPanel,
						buttonPanel,
						0,
						row++,
						6,
						1,
						PAD,
						0,
						PAD,
						0,
						GridBagConstraints.NONE,
						0.0,
						0.0,
						GridBagConstraints.CENTER);
    }

	private void setMode(int mode)
	{
		d_mode = mode;
		// Run Smokeview is disabled in the Smokeview modes, since those modes launch the viewer
		// themselves.
		if (d_mode == SV_PREVIEW_MODE || d_mode == SV_RUN_MODE)
			d_bRunSV.setEnabled(false);
	}
	
	/**
	 * Opens the data file path itself in Smokeview with no FDS run; in SV_RUN_MODE, runSmokeview
	 * hides the window once the viewer exits with code 0.
	 */
	public void startSmokeview()
	{
		setMode(SV_RUN_MODE);
		
		loadValues();
		setVisible(true);
		setLocationRelativeTo(null);
		runSmokeview(d_datafile.getAbsolutePath());
	}
	
	/**
	 * Runs FDS with the serial executable in SV_PREVIEW_MODE. loadValues forces the checkbox on,
	 * so a clean FDS exit leads straight to Smokeview, which then hides the window on a clean
	 * exit.
	 */
	public void previewSmokeview()
	{
		setMode(SV_PREVIEW_MODE);
		
		loadValues();
		setVisible(true);
		setLocationRelativeTo(null);
		startFDSExecution(d_datafile.getAbsolutePath(), 1);
	}

    public void startFDS()
    {
		// d_fdsProcess holds the process runFDS is waiting on, so a second start from this window
		// is ignored while it is set.
		if (d_fdsProcess != null)
		    return;
	
		setMode(FDS_RUN_MODE);
		
	    loadValues();
	    setVisible(true);
	    setLocationRelativeTo(null);
	    // Blocks the calling thread until FDS, and any Smokeview run that follows it, has exited.
	    startFDSExecution(d_datafile.getAbsolutePath(), 1);
    }

	/**
	 * Launches an fds_openmp job
	 */
	public void startFdsOpenMp()
	{
		if (d_fdsProcess != null)
		    return;

		setMode(FDS_OPENMP_RUN_MODE);
		
	    loadValues();
	    setVisible(true);
	    setLocationRelativeTo(null);
	    startFDSExecution(d_datafile.getAbsolutePath(), 1);
	}

	/**
	 * Launches an fds_mpi job.
	 * @param numGrids the number of grids to launch
	 */
	public void startFDSmpi(int numGrids)
	{
	      if (d_fdsProcess != null)
	          return;
		  
	      setMode(FDS_MPI_RUN_MODE);
		  
	      loadValues();
	      setVisible(true);
	      setLocationRelativeTo(null);
	      System.out.println("Starting fds_mpi for " + numGrids + " grids.");
	      // numGrids becomes the -n process count passed to mpiexec in runFDS.
	      startFDSExecution(d_datafile.getAbsolutePath(), numGrids);
	}

    /**
     * Banner above the output: the logo in column 0 spans five rows, and three text lines sit in
     * column 1 at rows 1 to 3.
     */
    private class FlashyHeader extends JPanel
    {
	    public FlashyHeader()
	    {
		    super(new GridBagLayout());

		    final int PAD = 12;

		    ImageIcon fdsLogo = new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/fds_logo.gif"));
		    JLabel logo = new JLabel(fdsLogo);
		    
		    guiLabel header = new guiLabel("<html><b>Fire Dynamics Simulator (FDS)</b>");
		    guiLabel middle = new guiLabel("Building and Fire Research Laboratory");
		    guiLabel under = new guiLabel("National Institute of Standards and Technology (NIST)");
		    GridBagUtil.add(this,
		    				logo,
		    				0,
		    				0,
		    				1,
		    				5,
		    				0,
		    				0,
		    				0,
		    				0);
		    // Glue cells with vertical fill in rows 0 and 4 pad above and below, so the three text
		    // lines sit in the middle of the logo's height.
		    GridBagUtil.add(this,
		    				Box.createGlue(),
		    				1,
		    				0,
		    				1,
		    				1,
		    				0,
		    				0,
		    				0,
		    				0,
		    				GridBagConstraints.VERTICAL,
		    				0,
		    				1);

		    GridBagUtil.add(this,
		    				header,
		    				1,
		    				1,
		    				1,
		    				1,
		    				0,
		    				PAD,
		    				0,
		    				0);
		    GridBagUtil.add(this,
		    				middle,
		    				1,
		    				2,
		    				1,
		    				1,
		    				0,
		    				PAD,
		    				0,
		    				0);
		    GridBagUtil.add(this,
		    				under,
		    				1,
		    				3,
		    				1,
		    				1,
		    				0,
		    				PAD,
		    				0,
		    				0);
		    GridBagUtil.add(this,
		    				Box.createGlue(),
		    				1,
		    				4,
		    				1,
		    				1,
		    				0,
		    				0,
		    				0,
		    				0,
		    				GridBagConstraints.VERTICAL,
		    				0,
		    				1);
	    }
    } 

    /**
     * Text area with a faint tiled NIST logo behind the text.
     */
    private class CustomTextArea extends JTextArea
    {
	    private BufferedImage nistLogo;
	    private final Composite alpha;
	    
		public CustomTextArea()
		{
	        // On an IOException the image stays null, and paintComponent then draws only the text.
	        try {
	            nistLogo = ImageIO.read(ClassLoader.getSystemResource("eltabex/icons/nist_logo.gif"));
	        } catch (IOException e) {
	            e.printStackTrace();
	        }

	        // Images are drawn at 10% opacity over whatever is already painted.
	        alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f);
		}

	    public void paintComponent(Graphics g)
	    {
	        // The text is painted first, so the tiled logo is composited faintly over it.
	        super.paintComponent(g);
	
	        if ( nistLogo == null )
	            return;
	
	        Rectangle r = getBounds();
	
	        int x = 0, y = 0;
	        
	        Graphics2D g2d = (Graphics2D) g;
	        Composite oldComp = g2d.getComposite();
	        g2d.setComposite(alpha);
	        // Tiles column by column from the top-left, resetting y after each column. For a 250
	        // by 100 area and a 100 by 40 image, columns start at x 0, 100 and 200 and rows at y
	        // 0, 40 and 80, giving nine copies with the edge ones clipped.
	        for (; x < r.width; x += nistLogo.getWidth())
	        {
	            for (; y < r.height; y += nistLogo.getHeight())
	                g.drawImage(nistLogo, x, y, nistLogo.getWidth(),
	                                      nistLogo.getHeight(), this);
	            y = 0;
	        }
	        // Restores the composite so later painting on the same Graphics is not faded.
	        g2d.setComposite(oldComp);
	    }
    }

	/**
	 * Inner class for keeping track of threads that are running.
	 */
	private static class MonitoredProcess
	{
		/**
		 * Pairs a process with its two reader threads so that stopMonitoring(Process) can find
		 * both through d_monitoredProcesses.
		 */
		public Process d_process;
		public TextMonitor d_outputMonitor;
		public TextMonitor d_errorMonitor;

		public MonitoredProcess(Process p,
								TextMonitor outputMonitor,
								TextMonitor errorMonitor)
		{
			d_process = p;
			d_outputMonitor = outputMonitor;
			d_errorMonitor = errorMonitor;
		}
	}

	/**
	 * Lets the user save the contents of the FDS log to a file.
	 */
	public void saveLog()
	{
	    guiFileChooser chooser = new guiFileChooser("log", "Log Files");
	    chooser.setAcceptAllFileFilterUsed(true);
	    int option = chooser.showSaveDialog(this);

	    if(option == guiFileChooser.APPROVE_OPTION)
	    {
		    File saveFile = chooser.getSelectedFile();
		    try {
		        // Overwrites the chosen file with the whole text area. Any exception, including a
		        // file that cannot be opened, shows the same generic error dialog.
		        PrintWriter writer = new PrintWriter(new FileOutputStream(saveFile));
		        //write the text area to the saveFile
		        writer.print(d_textArea.getText());
		        writer.close();		        
		    } catch (Exception e) {
		        JOptionPane.showMessageDialog(this,
		                                      Intl.__("An unknown error occurred trying to write the file."),
		                                      Intl.__("Error Writing File"),
		                                      JOptionPane.ERROR_MESSAGE);
		    }
		}
	}

	public boolean close()
    {
		// isRunning reads the static flag, so this prompts whenever any window's FDS run is
		// active.
		if (isRunning())
		{
		    String msg = Intl.__("Close and terminate FDS simulation?");
		    String title = Intl.__("Simulation in Progress");
		    int options = JOptionPane.OK_CANCEL_OPTION;

		    // Any result other than 0 (OK), including dismissing the dialog, keeps the window
		    // open.
		    if (JOptionPane.showConfirmDialog(this,
	                                          msg,
	                                          title,
	                                          options) != 0)
		    {
			    return false;
		    }

		    // killFDS waits for this window's FDS process to exit before the frame closes.
		    killFDS();
		}

		return super.close();
    }

    public void loadValues()
    {
		if (d_mode == SV_PREVIEW_MODE)
		{
			// Preview mode always ticks the box so the preview ends in Smokeview whatever the
			// stored preference says.
			d_cbRunSV.setSelected(true);//don't use the preference
			return;
		}
		
		// With no stored RunSV preference, the box defaults to ticked.
		String runSVPref = Application.getApp().getPreference("RunSV");
		if(runSVPref != null){
			boolean runSV = Application.getApp().getBooleanPreference("RunSV");
			d_cbRunSV.setSelected(runSV);			
		}else{
			d_cbRunSV.setSelected(true);
		}
    }
    
	/**
	 * Starts FDS running on the given file.
	 * @param dataFilename the data file to execute FDS on.
	 */
	private void startFDSExecution(String dataFilename, int numGrids)
	{
		// Delete any existing .stop file
		File stop = getStopFile();
		// gentleStop creates this file, so deleting it here means a file left by an earlier stop
		// is gone before the new launch.
		if (stop.exists())
			stop.delete();
		
		// runFDS blocks until the process exits and returns -1 for any setup or launch failure.
		int exitCode = runFDS(dataFilename, numGrids);
		System.out.println("FDS Exit Code: " + exitCode);
		// Smokeview follows only a zero exit code with the box ticked, on the .smv name derived
		// from the CHID.
		if (exitCode == 0 && d_cbRunSV.isSelected())
			runSmokeview(d_svFilename);		
	}	

	/**
	 * Start the necessary authentication to use mpiexec.
	 */
	private boolean mpiAuth()
	{
		// Returns true once mpiexec reports valid credentials. If it does not, the method prompts
		// for a password, registers it and checks again. It returns false if mpiexec is missing,
		// the user cancels, or an exception occurs.
		String mpiexecLocation = EltaBex.getApp_2().getMPIExecLocation();
		File mpiexecFile= new File(mpiexecLocation);	
		if (!mpiexecFile.exists())
		{
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
					Intl.__("Cannot find program launcher (mpiexec.exe)."),
					Intl.__("Error Lanuching FDS"),
					JOptionPane.ERROR_MESSAGE);

			return false;
		}

		// One args array serves every mpiexec call; only args[1] is swapped between -validate,
		// -whoami and -register.
		String[] args = {mpiexecLocation,"-validate","-port",EltaBex.getApp_2().getSmpdPort()};
		InputStream stdout;
		InputStreamReader isr;
		BufferedReader br;
		boolean valid = false;
		try
		{
			//check authentication
			String[] env = null;
			File dir = mpiexecFile.getParentFile();
			Process p = Runtime.getRuntime().exec(args,env,dir);
			stdout = p.getInputStream();
			isr = new InputStreamReader(stdout);
			br = new BufferedReader(isr);
			String line = null;
			line = br.readLine();
			System.out.println(line);
			// Success is judged only by the first output line equalling SUCCESS, ignoring case. A
			// null first line throws, and the catch below shows an error and returns false.
			if (line.equalsIgnoreCase("SUCCESS"))
				valid = true;			
			p.destroy();
			if (valid) {
				return true;
			}
			else {
				// Of the -whoami output, only the last line is kept as the account name used for
				// registration.
				args[1] = "-whoami";
				p = Runtime.getRuntime().exec(args,env,dir);
				stdout = p.getInputStream();
				isr = new InputStreamReader(stdout);
				br = new BufferedReader(isr);
				line = null;
				String name = "";
				while ( (line = br.readLine()) != null)
				{
					System.out.println(line);
					name = line;
				}
				int exitVal = p.waitFor();
				System.out.println(name);
				boolean firstTime = true;
				// Loops until validation succeeds. Every pass after the first starts with an
				// invalid-password message, and cancelling the dialog returns false at once.
				while (!valid)
				{
					if (!firstTime)
					{
						JOptionPane.showMessageDialog(
								Application.getApp().getActiveFrame(),
								Intl.__("The password you entered is invalid."),
								Intl.__("Invalid Password"),								
								JOptionPane.ERROR_MESSAGE);																
					}
					PasswordDlg dlg = new PasswordDlg(Application.getApp().getActiveFrame(),name);
					int status = dlg.doModal();
					if (status != guiDialog.BUTTON_OK)
						return false;
					char[] pw = dlg.getPassword();
					args[1] = "-register";
					p = Runtime.getRuntime().exec(args,env,dir);
					// Writes the account name and then the password twice to the -register
					// process's standard input.
					PrintWriter stdin = new PrintWriter(p.getOutputStream());
					stdin.println(name);
					stdin.println(pw);
					stdin.println(pw);
					stdin.flush();
					// Overwrites the password characters once they have been sent, so the array no
					// longer holds them.
					Arrays.fill(pw,'0');
					stdout = p.getInputStream();
					isr = new InputStreamReader(stdout);
					br = new BufferedReader(isr);
					line = null;
					while ( (line = br.readLine()) != null)
						System.out.println(line);
					exitVal = p.waitFor();
					System.out.println(name);
					// After registering, runs -validate again with the same first-line SUCCESS
					// test as before.
					args[1] = "-validate";
					p = Runtime.getRuntime().exec(args,env,dir);
					stdout = p.getInputStream();
					isr = new InputStreamReader(stdout);
					br = new BufferedReader(isr);
					line = null;
					line = br.readLine();
					System.out.println(line);
					if (line.equalsIgnoreCase("SUCCESS"))
						valid = true;			
					p.destroy();
					firstTime = false;
				}
				return valid;
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
					Intl.__("An unknown error ocurred running mpiexec."),
					Intl.__("Authorization Error"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	/**
	 * Returns the return code from fds.
	 */
	private int runFDS(String dataFilename, int numGrids)
	{
		String fdsLocation = EltaBex.getApp_2().getFDSLocation();
		String runfdsLocation = EltaBex.getApp_2().getRunFDSLocation();
		String fdsOpenMpLocation = EltaBex.getApp_2().getFDSOpenMpLocation();
		String fdsMpiLocation = EltaBex.getApp_2().getFDSMPILocation();
		String mpiexecLocation = EltaBex.getApp_2().getMPIExecLocation();
		String location = null;
		// Preview and serial runs use the plain FDS path, MPI runs use the MPI build, and OpenMP
		// runs use the OpenMP build.
		switch (d_mode) {
			case SV_PREVIEW_MODE:
			case FDS_RUN_MODE:
				location = fdsLocation;
				break;
			case FDS_MPI_RUN_MODE:
				location = fdsMpiLocation;
				break;
			case FDS_OPENMP_RUN_MODE:
				location = fdsOpenMpLocation;
				break;
			default:
				assert(false);
		}
		// A null path means that executable has not been configured in the preferences.
		if (location==null){
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
				Intl.__("The location for FDS has not yet been specified.  Please do so by") +
					nl + Intl.__("going to \"File->Preferences.\""),
				Intl.__("Invalid FDS File Specified"),
				JOptionPane.ERROR_MESSAGE);

			return -1;
		}
		
		String[] args = null;
		// The serial and OpenMP paths need both the chosen executable and the runfds launcher to
		// exist on disk.
		if (d_mode == FDS_RUN_MODE || d_mode == SV_PREVIEW_MODE || d_mode == FDS_OPENMP_RUN_MODE ) {
			File fdsFile = new File(location);
			if (!fdsFile.exists())
			{
				JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
					Intl.__("The location specified for FDS is invalid.  Please specify a valid file by") +
						nl + Intl.__("going to \"File->Preferences.\""),
					Intl.__("Invalid FDS File Specified"),
					JOptionPane.ERROR_MESSAGE);
										
				return -1;
			}
			File runfdsFile= new File(runfdsLocation);	
			if (!runfdsFile.exists())
			{
				JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
						Intl.__("Cannot find program launcher (runfds.exe)."),
						Intl.__("Error Lanuching FDS"),
						JOptionPane.ERROR_MESSAGE);

				return -1;
			}
			args = new String[4];
			args[0] = runfdsLocation;	
			args[1] = "/belownormal";
			args[2] = location;
			// The data file name is wrapped in quotes so a path containing spaces reaches the
			// launcher as one argument.
			args[3] = "\"" + dataFilename + "\"";				
		} else if (d_mode == FDS_MPI_RUN_MODE) {
			// MPI runs must pass mpiexec authentication first; on failure, two lines are written
			// to the log and -1 is returned.
			if (!mpiAuth()) {
				println(Intl.__("Invalid username or password."));
				println(Intl.__("Parallel FDS was unable to start processes on this computer."));
				return -1;
			}
			File fdsmpiFile = new File(location);
			if (!fdsmpiFile.exists())
			{
				  JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
					      Intl.__("The location for FDS_MPI has not yet been specified.  Please do so by") +
					        nl + Intl.__("going to \"File->Preferences.\""),
					      Intl.__("Invalid FDS_MPI File Specified"),
					      JOptionPane.ERROR_MESSAGE);

				  return -1;
			}
			File mpiexecFile= new File(mpiexecLocation);	
			if (!mpiexecFile.exists())
			{
				JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
						Intl.__("Cannot find program launcher (mpiexec.exe)."),
						Intl.__("Error Lanuching FDS"),
						JOptionPane.ERROR_MESSAGE);

				return -1;
			}
			
			// Argument order: runfds launcher, mpiexec and its options, -n with the grid count,
			// then the MPI executable and the quoted data file.
			args = new String[13];
			args[0] = runfdsLocation;
			args[1] = mpiexecLocation;
			args[2] = "-noprompt";
			args[3] = "-port";
			args[4] = EltaBex.getApp_2().getSmpdPort();
			args[5] = "-priority";
			args[6] = "1:3";
			args[7] = "-channel";
			args[8] = "ssm";
			args[9] = "-n";
			args[10] = Integer.toString(numGrids);
			args[11] = location;
			args[12] = "\"" + dataFilename + "\"";		
		}

		try
		{
			 System.out.println();
			 String[] env = null;
			 // The working directory is the data file's directory, so output files are written
			 // next to the input.
			 File dir = new File(dataFilename).getParentFile();
			 // The flag is raised before exec so close() prompts from launch onward; the catch
			 // clears it if exec fails.
			 setRunning(true);
			 Process p = Runtime.getRuntime().exec(args, env, dir);


			// If the JVM shuts down mid-run, this hook kills and destroys the process; the hook is
			// removed after a normal exit.
			Thread destroyer = new ProcessDestroyer(p);
			Runtime.getRuntime().addShutdownHook(destroyer);	   
			// Monitors are attached before d_fdsProcess is published and Kill and Stop are
			// enabled.
			monitorProcess(p, "FDS", location, FDSRunMonitor.FDSTextMonitor.class);
			d_fdsProcess = p;
			d_kill.setEnabled(true);
			d_stop.setEnabled(true);
			// Blocks the calling thread until FDS exits.
			int code = p.waitFor();
			d_kill.setEnabled(false);
			d_stop.setEnabled(false);
			Runtime.getRuntime().removeShutdownHook(destroyer);
			setRunning(false);
			// Stopping the monitors freezes the elapsed clock and runs the remaining-time display
			// down to 0:00:00.
			stopMonitoring(p);
			d_fdsProcess = null;

			return code;
		} catch(Exception e) {
	    setRunning(false);
	    e.printStackTrace();
	    JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
					  Intl.__("An unknown error ocurred while attempting to run FDS."),
					  Intl.__("Error While Executing FDS"),
					  JOptionPane.ERROR_MESSAGE);

	    return -1;
		}
	}

	private int runSmokeview(String svFilename)                            
	{                                                                      
	    String svLocation = EltaBex.getApp_2().getSmokeviewLocation();
		File svFile = new File(svLocation);

		if (!svFile.exists())
		{
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
				Intl.__("The location specified for Smokeview is invalid.  Please specify a valid file by") +
					nl + Intl.__("going to \"File->Preferences.\""),
				Intl.__("Invalid Smokeview File Specified"),
				JOptionPane.ERROR_MESSAGE);

			return -1;
		}
                                                                       
	    try                                                                
	    {                                                                  
			// The viewer runs with the given file's directory as its working directory.
			File tempFile = new File(svFilename);
		    Process proc =                                                 
			Runtime.getRuntime().exec(new String[] { svLocation,       
								 svFilename },
					  null,                          
					  tempFile.getParentFile());
		    Thread death = new ProcessDestroyer(proc);
		    Runtime.getRuntime().addShutdownHook(death);
		    // A plain TextMonitor is used here, so Smokeview output is echoed but never parsed for
		    // progress.
		    monitorProcess(proc, "Smokeview", svLocation, FDSRunMonitor.TextMonitor.class);

   			int exitCode = proc.waitFor();
			// removeShutdownHook throws once shutdown has begun, and a hook thread that is no
			// longer NEW shows shutdown has started, so removal is skipped then.
			if (death.getState() == Thread.State.NEW)
				Runtime.getRuntime().removeShutdownHook(death);
			stopMonitoring(proc);
		    // if we were started in a smokeview mode, and everything went ok, then close.
		    if ((d_mode == SV_PREVIEW_MODE || d_mode == SV_RUN_MODE) && exitCode == 0)
		    {
		   		// In the Smokeview modes, a clean viewer exit hides the whole window.
		   		setVisible(false);
		    }
			
		    return exitCode;
	    } catch(Exception ex) {
		ex.printStackTrace();

		JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
					      Intl.__("An unknown error ocurred while attempting to run FDS."),
					      Intl.__("Error While Executing FDS"),
					      JOptionPane.ERROR_MESSAGE);
	    }

	    return -1;
	}                                                                      

	private void monitorProcess(Process runningProcess,
                                String name,
                                String location,
                                Class<? extends TextMonitor> monitorType)
    {
	TextMonitor outputMonitor;
	TextMonitor errorMonitor;

	try
	{
	    // TextMonitor and FDSTextMonitor are inner classes, so their public constructors take the
	    // enclosing FDSRunMonitor as a hidden first parameter; hence the four-type lookup with
	    // this passed first.
	    Constructor<? extends TextMonitor> monitorConstructor =
		monitorType.getConstructor(
            new Class[] { FDSRunMonitor.class,
                          InputStream.class,
                          Color.class,
                          Boolean.TYPE });

	    // Only a process started while no other is tracked gets the banner and printing monitors.
	    if (d_process == null)
	    {
		print(nl +
		      "Starting " + name + ": " +
		      location + "..." +
		      nl +
		      nl);

		outputMonitor = monitorConstructor.
		    newInstance(new Object[] { this,
                                       runningProcess.getInputStream(),
                                       Color.BLUE,
                                       Boolean.TRUE });
		errorMonitor = monitorConstructor.
		    newInstance(new Object[] { this,
                                       runningProcess.getErrorStream(),
                                       Color.RED,
                                       Boolean.TRUE });
		d_process = runningProcess;
	    }
	    else
	    {
		outputMonitor = monitorConstructor.
		    newInstance(new Object[] { this,
                                       runningProcess.getInputStream(),
                                       Color.BLUE,
                                       Boolean.FALSE });
		errorMonitor = monitorConstructor.
		    newInstance(new Object[] { this,
                                       runningProcess.getErrorStream(),
                                       Color.RED,
                                       Boolean.FALSE });
	    }
	}
	catch(Exception e)
	{
	    // If the constructor lookup or call fails, the trace is printed and nothing is registered
	    // or started; assert only fires when assertions are enabled.
	    e.printStackTrace();
	    assert false;

	    return;
	}

	// Registered before the threads start, so stopMonitoring(Process) can reach both monitors.
	d_monitoredProcesses.put(runningProcess,
			 new MonitoredProcess(runningProcess, outputMonitor, errorMonitor));

        outputMonitor.startMonitoring();
		errorMonitor.startMonitoring();
	}


	/**
	 * Reader for FDS output that also drives the progress labels. parseLine updates the progress
	 * text and an estimate of remaining seconds, and a one-second Swing timer counts that estimate
	 * down and elapsed seconds up. Both the output and error monitors of an FDS run are of this
	 * type, so each runs its own timer over the same labels.
	 */
	public class FDSTextMonitor extends TextMonitor implements ActionListener
    {
		/**
		 * Seconds left in the estimate; the countdown shows it only while it is zero or more.
		 */
		private int d_remainingTime;
		private int d_timeElapsed;

		private StringTokenizer d_token;
		/**
		 * The clock starts when the monitor is constructed, just before its process output is
		 * read.
		 */
		private long d_startTime = System.currentTimeMillis();
		private long d_checkTime;
		private long d_prevTime = d_startTime;
		/**
		 * Exponentially smoothed estimate of the total wall-clock milliseconds the run needs.
		 */
		private double d_requiredTotal = 0.0;
		private double d_requiredAvg = 0.0;
		private double d_required;
		private double d_count = 0;
		private double d_prevSimTime = 0.0;
		private double d_currentSimTime;
		/**
		 * Smoothing weight 2/(n+1) for the n-th time step line: 1, then 2/3, then 1/2, so early
		 * samples fade as more arrive.
		 */
		private double d_e;//for exponential smoothing

		public FDSTextMonitor(InputStream stream,
                                     Color textColor,
                                     boolean print)
		{
			super(stream, textColor, print);
	    	d_timeElapsed = 0;
	    	// A javax.swing.Timer, so actionPerformed runs on the event thread every 1000 ms.
	    	new Timer(1000,this).start();//one second
		}

		public void actionPerformed(ActionEvent evt)
		{
			//get remaining time
			if (d_remainingTime >= 0)
			{
				// Shows the current value and then decrements it. Example: 3725 gives hrs 1 and a
				// remainder of 125, then mins 2 and secs 5, displayed as 1:02:05.
				int tempTime = d_remainingTime--;
				int hrs = tempTime/3600;
				tempTime = tempTime - hrs*3600;
				int mins = tempTime/60;
				tempTime = tempTime - mins*60;
				if (tempTime < 0)
					tempTime = 0;
				String displayText = hrs + ":";
				if (mins >= 10) {
					displayText = displayText + mins + ":";
				} else {
					displayText = displayText + 0 + mins + ":";
				}
				if (tempTime >= 10)
				{
					displayText = displayText + tempTime;
				} else {
					displayText = displayText + 0 + tempTime;
				}
				d_ammtRemLbl.setText(displayText);
			}

			//get elapsed time
			if (!d_endTime)
			{
				// Same h:mm:ss formatting for elapsed seconds, counting up from 0 at construction
				// until d_endTime is set.
				int tempTime = d_timeElapsed++;
				int hrs = tempTime/3600;
				tempTime = tempTime - hrs*3600;
				int mins = tempTime/60;
				tempTime = tempTime - mins*60;				
				String displayText = hrs + ":";
				if (mins >= 10) {
					displayText = displayText + mins + ":";
				} else {
					displayText = displayText + 0 + mins + ":";
				}
				if (tempTime >= 10)
				{
					displayText = displayText + tempTime;
				} else {
					displayText = displayText + 0 + tempTime;
				}
				d_ammtElapsedLbl.setText(displayText);
			}

			// Once monitoring has ended and the countdown is done, the timer is no longer needed.
			if (!d_running && d_remainingTime < 0)
				((Timer) evt.getSource()).stop();
		}

		public void stopMonitoring()
		{
			// Clearing d_running ends the read loop only after its current readLine returns.
			d_running = false;
			d_endTime = true;//used to stop elapsed time timer
			// With the remaining time at 0, the next tick shows 0:00:00 and goes to -1; because
			// d_running is false, that same tick stops the timer.
			d_remainingTime = 0;
		}

		//for fds, line is the Time Step output
		protected void parseLine(String line)
		{
			// Delimiters are comma, tab, space, colon and the letter s, so no token ever contains
			// an s.
			d_token = new StringTokenizer(line, ",\t s:");
			if (d_token.hasMoreTokens())
			{
				String check = d_token.nextToken();
				if (check.equals("Time"))
				{
					// skip to the simulation time value
					d_token.nextToken();
					d_token.nextToken();
					d_token.nextToken();
					d_token.nextToken();
					try
					{
						d_checkTime = System.currentTimeMillis();
						//exponential smoothing
						d_count++;
						d_e = 2.0/(d_count+1.0);
						d_currentSimTime = new Double(d_token.nextToken())*1000;
						// Wall-clock milliseconds since the previous time step line, or since
						// construction for the first one.
						int clockTime = (int)(d_checkTime - d_prevTime);
						d_ammtProgStr = (d_currentSimTime/1000) + "s" + " / " + d_endSimTime/1000 + "s";
						d_ammtProgLbl.setText(d_ammtProgStr);
						//calculate remaining time
						d_required = clockTime * d_endSimTime
							/(d_currentSimTime - d_prevSimTime);
						//exponential smoothing calculation
						d_requiredTotal = d_e*d_required + (1.0-d_e)*d_requiredTotal;
						// Example: 2000 ms between lines while simulation time goes from 0 to 1000
						// with d_endSimTime 60000 gives required = 2000 * 60000 / 1000 = 120000.
						// On the first line the weight is 1, so the total becomes 120000.
						d_requiredAvg = d_requiredTotal;
						// Continuing the example: 10000 ms after start, remaining = (120000 -
						// 10000) / 1000 = 110 seconds, which the timer then counts down.
						d_remainingTime = (int)(d_requiredAvg - (d_checkTime - d_startTime))/1000;
						d_prevSimTime = d_currentSimTime;
						d_prevTime = d_checkTime;
					}
					catch (Exception i)
					{
						System.out.println("Line in incorrect format\n" + line);
					}
				}
				else if(check.equals("STOP"))//Stop signal given
				{
					// A line starting with STOP freezes the elapsed clock, though reading
					// continues.
					d_endTime = true;
				}

			}
		}
    }

    /**
     * Thread that reads one process stream line by line, echoing each line to the text area when
     * print is set and passing it to parseLine, which ignores it here.
     */
    public class TextMonitor extends Thread
    {
		private InputStream d_stream;
		private Color d_textColor;
		protected volatile boolean d_running = true;
		private boolean d_print;

		public TextMonitor(InputStream stream,
			      Color textColor,
			      boolean print)
		{
		    d_stream = stream;
		    d_textColor = textColor;
		    d_print = print;
		}

		public void startMonitoring()
		{
				d_running = true;
			    // Thread.start can be called only once per thread, so each monitor serves a single
			    // stream.
			    start();
		}
		
		/**
		 * Plain monitors ignore this request and end only at end of stream.
		 */
		public void stopMonitoring()
		{
		}

		public boolean isRunning()
		{
		    return d_running;
		}
		
		protected void parseLine(String line)
		{
		}		


		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
		    try
		    {
			String line;
			InputStreamReader inputReader = new InputStreamReader(d_stream);
			BufferedReader bufferedInput = new BufferedReader(inputReader);
			// d_running is checked before each read, but readLine blocks, so clearing it takes
			// effect only after the next line or end of stream.
			while(d_running && ((line = bufferedInput.readLine()) != null))
			{
			    if(d_print)
			    	println(line);
				parseLine(line);
			}

			if (d_print)
			    print(nl);
			// Marks the reader finished at end of stream; any exception skips this and ends the
			// thread without output.
			d_running = false;
		    }
		    catch(Exception e)
		    {
		    }
		}
    }

	/**
	 * Redirect the input stream to the output stream.
	 * 
	 * @param outStream
	 * @param inStream
	 * @return whether or not the redirection was successful.
	 */
	public boolean redirectStream(OutputStream outStream,
				      InputStream inStream)
	{
	    try
	    {
		// Copies line by line, so line endings become the platform separator written by println.
		// Closing the writer also closes outStream, while inStream is left open; any exception
		// returns false.
		InputStreamReader readStream = new InputStreamReader(inStream);
		BufferedReader reader = new BufferedReader(readStream);

		PrintWriter writer = new PrintWriter(outStream);

		String line = null;
		while((line = reader.readLine()) != null)
		{
		    writer.println(line);
		}

		writer.flush();
		writer.close();
	    }
	    catch(Exception e)
	    {
		return false;
	    }

	    return true;
	}

	/**
	 * Prints the given string to the console.
	 * 
	 * @param text Text to be printed in the FDS console.
	 */
	public void print(String text)
	{
		// Appending to the document triggers the listener set up in the constructor, which keeps
		// the last line in view.
		d_textArea.append(text);
	}

	/**
	 * Prints the given string followed by a newline to the console.
	 * 
	 * @param text Text to be printed in the FDS console.
	 */
	public void println(String text)
	{
		d_textArea.append(text);
		d_textArea.append(nl);
	}

	/**
	 * Shutdown hook thread that kills FDS and destroys the process.
	 */
	private class ProcessDestroyer extends Thread
	{
		/**
		 * The process this hook destroys at JVM shutdown.
		 */
		private final Process pid;

		public ProcessDestroyer(Process p)
		{
		    pid = p;
		}

	    public void run()
	    {
			// killFDS acts on this window's current FDS process first, then the process this hook
			// was built for is destroyed.
			killFDS();
			pid.destroy();
	    }
	}

    public void killFDS()
    {
	// Does nothing when this window has no FDS process running.
	if (d_fdsProcess == null)
	    return;

	try {
	    // Writes a single byte with value 3 to the process's standard input, flushes it, then
	    // waits for the process to exit; errors are printed and otherwise ignored.
	    d_fdsProcess.getOutputStream().write(3);
	    d_fdsProcess.getOutputStream().flush();
	    d_fdsProcess.waitFor();
	} catch(Exception e)
	{
	    e.printStackTrace();
	}
    }

	// Returns the file name of the FDS .stop file
	private File getStopFile()
	{
		// The stop file is named after the CHID, not the data file, in the data file's directory.
		File dir = d_datafile.getParentFile();
		String stopFn = d_chid + ".stop";
		return new File(dir, stopFn);
	}

	/**
	 * Tell FDS to stop now by creating a stop file
	 */
    public void gentleStop()
    {
		// The window is disabled with a wait cursor until the FDS process exits, or straight away
		// if creating the file fails.
		beginWaitCursor();
		
		try {
			File stopFile = getStopFile();
		    // createNewFile returns false without error if the file already exists.
		    stopFile.createNewFile();
		    // The wait happens on a separate thread. If no FDS process is running, the wait
		    // throws, and the cursor is restored either way.
		    final Process p = d_fdsProcess;
		    new Thread() {
		    	public void run() {
		    		try {
		    			p.waitFor();
		    		} catch(Exception ex) {
		    		}
		    		// The cursor and enabled state are restored on the event thread, not on this
		    		// waiting thread.
		    		SwingUtilities.invokeLater(new Runnable() {
		    			public void run() {
		    				endWaitCursor();
		    			}
		    		});
		    	}
		    }.start();
		} catch(Exception e) {
		   	endWaitCursor();
			return;
		}
	}

	private void beginWaitCursor()
	{
		// Disabling the root pane and showing a wait cursor signal the window is busy;
		// endWaitCursor undoes both in reverse order.
		this.getRootPane().setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	private void endWaitCursor()
	{
		this.setCursor(Cursor.getDefaultCursor());
		this.getRootPane().setEnabled(true);	
	}

	/**
	 * Stops the monitoring threads that are monitoring FDS for errors
	 * and output.
	 * @param p the process to stop monitoring.
	 */
	private void stopMonitoring(Process p)
	{
	    // remove returns null for a process that was never registered or is already stopped, so
	    // repeat calls do nothing.
	    MonitoredProcess mp = d_monitoredProcesses.remove(p);
	    if (mp != null)
	    {
		// Clearing d_process lets the next process started get the banner and printing monitors.
		if (d_process == p)
		    d_process = null;

		mp.d_errorMonitor.stopMonitoring();
		mp.d_outputMonitor.stopMonitoring(); 
	    }
	}
}
