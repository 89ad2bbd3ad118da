/*
 * Shows a running simulation's progress (sim time, run time, occupants remaining and total, DTG
 * max and average) next to a log console, and turns button presses into callbacks on registered
 * DlgListener objects. Callers drive it with setState and the SIM_* constants, which relabel the
 * Pause/Resume and OK/Cancel buttons and start or stop the run-time timer. The button handlers
 * read those labels back to decide which event to fire. setOccsRem and setDTGMin record the latest
 * values for a stuck check that setSimTime runs every T_STUCK_CHECK simulated seconds; it shows a
 * warning and can pause the run.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Observable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.text.StyleConstants;

import merlin.Intl;
import merlin.MerlinApp;

import melvotra.gui.Application;
import melvotra.gui.DDlgListener;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

/**
 * Dialog that shows the progress of a simulation run and lets the user control it
 */
public class RunSimDlg extends guiDialog
{
	/**
	 * Preference key under which bindToPref stores the show-results checkbox as the text of a
	 * boolean.
	 */
	public static final String PREF_SHOW_RESULTS = "RunSimDlg_show_results";
	public static final String PREF_PAUSE_IF_STUCK = "RunSimDlg_pause_if_stuck";
	/**
	 * Simulated seconds that must pass since the last stuck check before setSimTime runs another;
	 * the gap must be strictly greater than this.
	 */
	private static final double T_STUCK_CHECK = 10.0;
	
	/**
	 * Callbacks that fireEvent delivers for button actions; each one receives the dialog that
	 * raised it.
	 */
	public static interface DlgListener
	{
		public void actionOK(RunSimDlg dlg);
		public void actionCancel(RunSimDlg dlg);
		public void actionStop(RunSimDlg dlg);
		public void actionPause(RunSimDlg dlg);
		public void actionResume(RunSimDlg dlg);
		public void actionResults(RunSimDlg dlg);
		public void actionLog(RunSimDlg dlg);
		public void actionShowVis(RunSimDlg dlg);
		public void changeState(RunSimDlg dlg, int newState);
	}
	
	/**
	 * Values accepted by setState; any other value leaves the buttons and timer unchanged.
	 */
	public static final int SIM_PRE = 0;
	public static final int SIM_RUNNING = 1;
	public static final int SIM_PAUSED = 2;
	public static final int SIM_COMPLETE = 3;
	
	/**
	 * One listener callback wrapped as an object, so fireEvent can apply it to each registered
	 * listener in turn.
	 */
	private static interface EventOp
	{
		public void fire(DlgListener listener);
	}

	/**
	 * The Pause and OK handlers compare a button's current text with these constants, so setState
	 * must set exactly these strings.
	 */
	private static final String STR_PAUSE = Intl.__(" Pause ");
	private static final String STR_RESUME = Intl.__("Resume");
	private static final String STR_OK = Intl.__("OK");
	private static final String STR_CANCEL = Intl.__("Cancel");
	private static final String STR_RESULTS = Intl.__("Results");
	private static final String STR_LOG = Intl.__("Save Log...");
	private static final String STR_SHOW_VIS = Intl.__("Debug");
	/**
	 * Formats with at least one integer digit and one decimal place, e.g. 3.14159 becomes 3.1 and
	 * 0 becomes 0.0.
	 */
	private static final DecimalFormat FMT_DBL = new DecimalFormat("#######0.0");
	
	private JButton d_btOK;
	private JButton d_btPause;
	private JButton d_btResults;
	private JButton d_btSaveLog;
	private JButton d_btShowVis;
	
	private guiLabel d_labSimTime;
	private guiLabel d_labRunTime;
	private guiLabel d_labOccsRem;
	private guiLabel d_labOccsTotal;
	private guiLabel d_labDTGMax;
	private guiLabel d_labDTGAvg;
	
	private guiField d_fldSimTime;
	private guiField d_fldRunTime;
	private guiField d_fldOccsRem;
	private guiField d_fldOccsTotal;
	private guiField d_fldDTGMax;
	private guiField d_fldDTGAvg;
	
	private guiCheckBox d_ckShowResults;
	private guiCheckBox d_ckPauseIfStuck;
	
	private guiLabel d_stuckLbl;
	
	/**
	 * Swing timer that advances the run-time field; only the SIM_RUNNING state starts it.
	 */
	private Timer d_runTime;
	
	private ScrollingConsole d_log;
	
	/**
	 * Listeners notified by fireEvent in the order they were added.
	 */
	private List<DlgListener> d_listeners;
	
	/**
	 * Set only when the user cancels without saving progress; read back through isCanceled.
	 */
	private boolean d_canceled;
	
	/**
	 * Stuck-check snapshot: the Last values come from the previous check and the Curr values are
	 * the latest reported. -1 and NaN mean nothing has been recorded yet.
	 */
	private int     d_stuckLastOccsRem = -1;
	private int     d_stuckCurrOccsRem = -1;
	private double  d_stuckLastDTGMin  = Double.NaN;
	private double  d_stuckCurrDTGMin  = Double.NaN;
	private double  d_lastStuckCheckTime = Double.NaN;
	/**
	 * Simulated time before which simulationStuck reports not stuck; zero unless
	 * setStuckCheckBeginTime changes it.
	 */
	private double  d_stuckBeginTime      = 0;
	
	public RunSimDlg(JFrame frame, String fname)
	{
		super(frame, Intl.__("Run Simulation - " + getName(fname)), BUTTON_OK);
		setResizable(true);
		
		d_canceled = false;
		
		d_btOK = getButton(BUTTON_OK);
		d_btOK.setText(STR_OK);
		d_btPause = new JButton(STR_PAUSE);
		d_btResults = new JButton(STR_RESULTS);
		d_btSaveLog = new JButton(STR_LOG);
		d_btShowVis = new JButton(STR_SHOW_VIS);
		
		// The base dialog's OK button is reused, so the same button also serves as Cancel
		// depending on its label.
		setButtons(new JButton[] {d_btShowVis, d_btResults, d_btSaveLog, d_btPause, d_btOK});
		
		d_log = new ScrollingConsole();
		d_log.setPreferredSize(new Dimension(450, 150));
		// A monospaced font keeps column-aligned log text lined up.
		StyleConstants.setFontFamily(d_log.getDefaultStyle(), "Monospaced");
		
		getDialogPane().setLayout(new BorderLayout());
		getDialogPane().add(getFieldPanel(), BorderLayout.NORTH);
		getDialogPane().add(d_log, BorderLayout.CENTER);
		getDialogPane().add(getLowerPanel(), BorderLayout.SOUTH);
		
		d_listeners = new Vector<DlgListener>();
		
		// have to treat OK / Cancel specially since they share a button
		d_btOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{ okCancel(); }
		});
		// The base dialog's cancel callback goes through the same label check as the OK button.
		addDlgListener(new DDlgListener() {
			public void cancelPressed()
			{ okCancel(); }
		});
		
		connectToEvent(d_btSaveLog, new EventLog());
		connectToEvent(d_btResults, new EventResults());
		connectToEvent(d_btShowVis, new ShowVisAction());
		
		// Whether a click pauses or resumes depends only on the label last set by setState. The
		// handler does not change the label itself, so a listener must call setState to flip it.
		d_btPause.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				if(d_btPause.getText().equals(STR_PAUSE))
					fireEvent(new EventPause());
				else if(d_btPause.getText().equals(STR_RESUME))
					fireEvent(new EventResume());
				else
					assert false;
			}
		});
		
		// Each tick adds the timer's delay to a counter. The counter is kept across stop and
		// start, so paused periods are not counted and the shown value is a sum of ticks, not
		// wall-clock time.
		d_runTime = new Timer(100, new ActionListener() {
			private double t = 0;
			public void actionPerformed(ActionEvent evt)
			{
				t += d_runTime.getDelay()/1000.0;
				setRunTime(t);
			}
		});
		// After each start the first tick waits one second, then ticks come every 0.1 s. For
		// example, 2.5 s after a start 16 ticks have added 1.6.
		d_runTime.setInitialDelay(1000);
		
		// initialize displayed values
		setSimTime(0);
		setRunTime(0);
		setOccsRem(0);
		setOccsTotal(0);
		setDTGMax(0);
		setDTGAvg(0);
	}
	
	/**
	 * Keeps only the last path element for the title, e.g. a/b/model.xml gives model.xml.
	 */
	private static String getName(String fname)
	{
		return (new File(fname)).getName();
	}
	
	
	
	
	/**
	 * Compares the latest occupant count and minimum DTG with those from the previous check, then
	 * makes the latest values the new baseline. It reports stuck when the count is unchanged and
	 * the minimum moved by less than 0.001; e.g. 12 occupants both times with minimums 5.2 and
	 * 5.2004 counts as stuck. If setDTGMin was never called, both minimums are NaN, the comparison
	 * is false, and it never reports stuck.
	 */
	private boolean simulationStuck(double currentTime)
	{
		// Returning here leaves the baseline untouched, so the first check after the begin time
		// compares against the earliest recorded values.
		if(currentTime < d_stuckBeginTime)
			return false;
		
		boolean bStuck = (d_stuckLastOccsRem == d_stuckCurrOccsRem 
						  && Math.abs(d_stuckLastDTGMin - d_stuckCurrDTGMin) < 0.001);
		
		d_stuckLastOccsRem = d_stuckCurrOccsRem;
        d_stuckLastDTGMin = d_stuckCurrDTGMin;

        System.out.println("Stuck Check!");
        System.out.println("occRemDiff=" + (d_stuckCurrOccsRem-d_stuckLastOccsRem) + ", DTGMinDiff=" + (d_stuckCurrDTGMin-d_stuckLastDTGMin));
		System.out.println(bStuck);
        
		return bStuck;
	}
	
	/**
	 * Chooses by the OK button's label. OK fires actionOK. Cancel asks whether to save progress:
	 * No fires actionCancel and marks the dialog canceled, Yes fires actionStop, and closing the
	 * prompt fires nothing.
	 */
	private void okCancel()
	{
		if(d_btOK.getText().equals(STR_OK))
		{
			fireEvent(new EventOK());
		}
		else if(d_btOK.getText().equals(STR_CANCEL))
		{
			int responce = JOptionPane.showConfirmDialog(this, 
							 Intl.__("Save simulation progress (enables resume)?"), 
							 									Intl.__("Cancel"), JOptionPane.YES_NO_OPTION);
			if(responce == JOptionPane.NO_OPTION)
			{
				fireEvent(new EventCancel());
				// Set after the listeners run, so a listener calling isCanceled inside
				// actionCancel still sees false.
				d_canceled = true;
			}
			else if(responce == JOptionPane.YES_OPTION)
				fireEvent(new EventStop());
		}
		else
			assert false;
	}
	
	private void connectToEvent(JButton bt, EventOp op)
	{
		bt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{ fireEvent(op); }
		});
	}
	
	
	
	public void writeLogText(PrintStream p)
	{
		d_log.writeText(p);
	}
	
	
	
	/**
	 * Builds the read-only value grid of three rows, each with two label and field pairs, and
	 * stores the fields that the setters write into.
	 */
	private guiPanel getFieldPanel()
	{
		guiPanel pane = new guiPanel(new GridBagLayout());
		
		d_labSimTime = new guiLabel(Intl.__("Sim Time (s):"));
		d_labRunTime = new guiLabel(Intl.__("Run Time (s):"));
		d_labOccsRem = new guiLabel(Intl.__("Occs Rem:"));
		d_labOccsTotal = new guiLabel(Intl.__("Occs Total:"));
		d_labDTGMax = new guiLabel(Intl.__("DTG Max (m):"));
		d_labDTGAvg = new guiLabel(Intl.__("DTG Avg (m):"));
		
		d_fldSimTime = new guiTextField();
		d_fldRunTime = new guiTextField();
		// Occupant counts use integer fields; the other fields show text formatted by FMT_DBL.
		d_fldOccsRem = new guiIntField();
		d_fldOccsTotal = new guiIntField();
		d_fldDTGMax = new guiTextField();
		d_fldDTGAvg = new guiTextField();
		
		fixField(d_fldSimTime);
		fixField(d_fldRunTime);
		fixField(d_fldOccsRem);
		fixField(d_fldOccsTotal);
		fixField(d_fldDTGMax);
		fixField(d_fldDTGAvg);
		
		GridBagUtil.add(pane, d_labSimTime, 0, 0, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(pane, d_fldSimTime, 1, 0, 1, 1, 0, 0, 12, 24);
		GridBagUtil.add(pane, d_labRunTime, 2, 0, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(pane, d_fldRunTime, 3, 0, 1, 1, 0, 0, 12, 0);
		GridBagUtil.add(pane, d_labOccsRem, 0, 1, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(pane, d_fldOccsRem, 1, 1, 1, 1, 0, 0, 12, 24);
		GridBagUtil.add(pane, d_labOccsTotal, 2, 1, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(pane, d_fldOccsTotal, 3, 1, 1, 1, 0, 0, 12, 0);
		GridBagUtil.add(pane, d_labDTGMax, 0, 2, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(pane, d_fldDTGMax, 1, 2, 1, 1, 0, 0, 12, 24);
		GridBagUtil.add(pane, d_labDTGAvg, 2, 2, 1, 1, 0, 0, 12, 12);
		GridBagUtil.add(pane, d_fldDTGAvg, 3, 2, 1, 1, 0, 0, 12, 0);
		GridBagUtil.addGlue(pane);
		
		return pane;
	}
	
	/**
	 * Builds the options area with both checkboxes and the stuck warning, which starts hidden and
	 * which setSimTime shows or hides at each check.
	 */
	public guiPanel getLowerPanel()
	{
		guiPanel pane = new guiPanel(new GridBagLayout());
		
		d_ckShowResults = new guiCheckBox(Intl.__("Show results when finished"));
		bindToPref(d_ckShowResults, RunSimDlg.PREF_SHOW_RESULTS, true);
		
		d_ckPauseIfStuck = new guiCheckBox(Intl.__("Pause if occupants appear to be stuck"));
		// This option is not bound to a preference, so each new dialog starts with it on.
		d_ckPauseIfStuck.setSelected(true);	// default for this option is ON
		
		
		d_stuckLbl = new guiLabel(Intl.__("Warning: Occupants appear to be stuck."));
		d_stuckLbl.setForeground(Color.RED);
		
		
		GridBagUtil.add(pane, d_ckShowResults, 0, 0, 4, 1, 12, 0, 0, 0);
		GridBagUtil.add(pane, d_ckPauseIfStuck, 0, 1, 4, 1, 6, 0, 0, 0);
		GridBagUtil.add(pane, d_stuckLbl, 0, 2, 4, 1, 6, 0, 0, 0);
		
		
		GridBagUtil.addGlue(pane);
		
		// The preferred size is fixed while the warning label is still visible, so room is
		// reserved for it and showing it later does not change the panel's size.
		pane.setPreferredSize(pane.getPreferredSize());
		
		d_stuckLbl.setVisible(false);
		
		return pane;
	}
	
	/**
	 * Loads the toggle's state from the stored preference and keeps it in sync. A missing value
	 * takes bDefault. Any stored text other than true (ignoring case) counts as false. Each later
	 * click stores the new state. Without an application, no click listener is added, so clicks
	 * are not saved.
	 */
	public static void bindToPref(final JToggleButton bt, final String prefKey,
	                              boolean bDefault)
	{
		// without an application there are no stored preferences, so just use the default
		if(Application.getApp() == null)
		{
			bt.setSelected(bDefault);
			return;
		}
		
		String val = Application.getApp().getPreference(prefKey);
		boolean bSet = (val == null) ? bDefault : Boolean.parseBoolean(val);
		
		// Writing the value back stores the default the first time, so later reads find a value.
		Application.getApp().setPreference(prefKey, Boolean.toString(bSet));
		bt.setSelected(bSet);
		
		bt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				Application.getApp().setPreference(prefKey, Boolean.toString(bt.isSelected()));
			}
		});
	}
	
	public boolean isCanceled()
	{
		return d_canceled;
	}
	
	/** Set the cancelled state */
	public void setCancelled(boolean cancelled)
	{
		d_canceled = cancelled;
	}
	
	// GET PREFERENCES
	public boolean getResultsOnFinish()
	{
		return d_ckShowResults.isSelected();
	}
	
	
	/**
	 * Sets button labels, enabled flags and the run timer for the given state; the Pause and OK
	 * handlers depend on these labels. Debug is disabled in SIM_COMPLETE, and no case here enables
	 * it again.
	 */
	public void setState(int state)
	{
		switch(state)
		{
			case SIM_PRE:
				// buttons
				d_btResults.setEnabled(false);
				d_btPause.setText(STR_PAUSE);
				d_btPause.setEnabled(false);
				d_btOK.setText(STR_CANCEL);
				
				// timer
				d_runTime.stop();
				break;

			case SIM_RUNNING:
				// buttons
				d_btResults.setEnabled(true);
				d_btPause.setText(STR_PAUSE);
				d_btPause.setEnabled(true);
				d_btOK.setText(STR_CANCEL);
				
				// timer
				d_runTime.start();
				break;

			case SIM_PAUSED:
				// buttons
				d_btResults.setEnabled(true);
				d_btPause.setText(STR_RESUME);
				d_btPause.setEnabled(true);
				d_btOK.setText(STR_CANCEL);
				
				// timer
				d_runTime.stop();
				break;

			case SIM_COMPLETE:
				// buttons
				d_btResults.setEnabled(true);
				d_btPause.setText(STR_PAUSE);
				d_btPause.setEnabled(false);
				d_btShowVis.setEnabled(false);
				d_btOK.setText(STR_OK);
				
				// timer
				d_runTime.stop();
				break;
		}
	}
	
	/**
	 * Makes a value field display-only: not editable, right-aligned and skipped by keyboard focus.
	 */
	private void fixField(guiField fld)
	{
		fld.setEditable(false);
		fld.setHorizontalAlignment(SwingConstants.RIGHT);
		fld.setFocusable(false);
	}

	public void printToLog(String line)
	{
		d_log.addLine(line);
	}
	
	/**
	 * Shows updates from the two Observables in the log, the first in black and the second in red.
	 */
	public void connectLog(Observable stdo, Observable stde)
	{
		d_log.addUpdater(stdo, Color.BLACK);
		d_log.addUpdater(stde, Color.RED);
	}

	public void setStuckCheckBeginTime(double bt)
	{
		d_stuckBeginTime = bt;
	}
	/**
	 * Shows t and runs the stuck check. The first call sets the reference time, and a check runs
	 * only when t exceeds the last check time by more than T_STUCK_CHECK. E.g. with the last check
	 * at 0, calls at 9.9 and 10.0 do nothing, while 10.1 checks and moves the reference to 10.1,
	 * so the next check needs t above 20.1.
	 */
	public void setSimTime(double t)
	{
		d_fldSimTime.setText(FMT_DBL.format(t));
		
		if(Double.isNaN(d_lastStuckCheckTime))
			d_lastStuckCheckTime = t;
		
		if((t - d_lastStuckCheckTime) > T_STUCK_CHECK)
		{
			// The pause and message repeat at every check that still finds the run stuck, as long
			// as the checkbox is selected.
			if(simulationStuck(t))
			{
				d_stuckLbl.setVisible(true);
				
				if(d_ckPauseIfStuck.isSelected())
					showStuckOptionWindow(t);
			}
			else
			{
				d_stuckLbl.setVisible(false);
			}
			
			d_lastStuckCheckTime = t;
		}
	}

	/**
	 * Asks the listeners to pause, then blocks in a modal warning over the main frame until the
	 * user dismisses it. The Pause button's label changes only if a listener calls setState.
	 */
	private void showStuckOptionWindow(double t)
	{
		fireEvent(new EventPause());
		
		JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(), 
				Intl.__("The occupants appear to be stuck. Simulation paused.\n\n" +
					 	  "Please help us prevent this problem in the future by\n" +
					 	  "contacting support@vendor.example and explaining\n" +
					 	  "the situation prior to this error or sharing your model."),
				Intl.__("Simulation Stuck"), 
				JOptionPane.WARNING_MESSAGE);
	}
	
	
	public void setRunTime(double t)
	{
		d_fldRunTime.setText(FMT_DBL.format(t));
	}
	
	/**
	 * Besides showing the count, records it as the latest value for the stuck check. The first
	 * recorded value also becomes the previous one, so the first comparison has a baseline.
	 */
	public void setOccsRem(int occs)
	{
		d_fldOccsRem.setText(Integer.toString(occs));
		
		d_stuckCurrOccsRem = occs;
		
		if(d_stuckLastOccsRem == -1)
			d_stuckLastOccsRem = d_stuckCurrOccsRem;
	}
	
	public void setOccsTotal(int occs)
	{
		d_fldOccsTotal.setText(Integer.toString(occs));
	}
	
	public void setDTGMax(double dtg)
	{
		d_fldDTGMax.setText(FMT_DBL.format(dtg));
	}
	
	public void setDTGAvg(double dtg)
	{
		d_fldDTGAvg.setText(FMT_DBL.format(dtg));
	}
	
	
	/**
	 * Not displayed; only feeds the stuck check. The first call also sets the previous minimum,
	 * ending the NaN state that blocks any stuck result.
	 */
	public void setDTGMin(double dtgMin)
	{
		d_stuckCurrDTGMin = dtgMin;
		
		if(Double.isNaN(d_stuckLastDTGMin))
			d_stuckLastDTGMin = d_stuckCurrDTGMin;
	}
	
	
	/**
	 * Each event class forwards one action to the matching listener method, passing this dialog.
	 */
	private class EventOK implements EventOp
	{
		public void fire(DlgListener listener)
		{ listener.actionOK(RunSimDlg.this); }
	}

	private class EventStop implements EventOp
	{
		public void fire(DlgListener listener)
		{ listener.actionStop(RunSimDlg.this); }
	}
	
	private class ShowVisAction implements EventOp
	{
		public void fire(DlgListener listener)
		{ listener.actionShowVis(RunSimDlg.this); }
	}
	
	
	private class EventCancel implements EventOp
	{
		public void fire(DlgListener listener)
		{ listener.actionCancel(RunSimDlg.this); }
	}

	private class EventPause implements EventOp
	{
		public void fire(DlgListener listener)
		{ listener.actionPause(RunSimDlg.this); }
	}
	
	private class EventResume implements EventOp
	{
		public void fire(DlgListener listener)
		{ listener.actionResume(RunSimDlg.this); }
	}
	
	private class EventResults implements EventOp
	{
		public void fire(DlgListener listener)
		{ listener.actionResults(RunSimDlg.this); }
	}
	
	private class EventLog implements EventOp
	{
		public void fire(DlgListener listener)
		{ listener.actionLog(RunSimDlg.this); }
	}
	
	/**
	 * Carries a new state number to changeState.
	 */
	private class EventState implements EventOp
	{
		int d_newState;
		
		public EventState(int newState)
		{
			d_newState = newState;
		}
		
		public void fire(DlgListener listener)
		{ listener.changeState(RunSimDlg.this, d_newState); }
	}
	
	/**
	 * Calls op on each listener in the order they were added. Adding or removing listeners from
	 * inside a callback makes the Vector's iterator throw ConcurrentModificationException.
	 */
	private void fireEvent(EventOp op)
	{
		for(DlgListener listener : d_listeners)
			op.fire(listener);
	}
	
	/**
	 * Removes only the first matching entry, so a listener added twice is still registered once.
	 */
	public void deleteListener(DlgListener listener)
	{
		d_listeners.remove(listener);
	}
	
	/**
	 * Duplicates are allowed; such a listener then receives each event once per registration.
	 */
	public void addListener(DlgListener listener)
	{
		d_listeners.add(listener);
	}
}
