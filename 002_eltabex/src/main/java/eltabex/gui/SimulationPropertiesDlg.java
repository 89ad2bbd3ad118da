/*
 * Presents the simulation parameters in a tabbed dialog and moves them between form controls and a
 * SimParams record. Each tab is an inner panel with a loadData method, which fills its controls
 * from the mediator's current SimParams, and a saveData method, which writes the controls into one
 * section of a given SimParams. The dialog's saveData(SimParams) stores the title and then calls
 * every panel in turn. Most optional values follow one rule: a fresh SimParams built from the
 * surface manager supplies the defaults, a checkbox is ticked on load only when the stored value
 * differs from that default, and an unticked box writes the default back on save. When the record
 * preview preference is on, each change reported by the dialog pane is validated quietly, saved
 * into a private clone and rendered, and the mediator's record is untouched until saveData() runs.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.FanSurfDesc;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.measure.Measurement;
import eltabex.gui.comboboxes.MeasurementComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.geom.RastOptionsPnl;
import eltabex.io.fds.FDS;
import eltabex.unitsystem.UnitSystem;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.IObjectFilter;
import melvotra.util.ValueRange;
import melvotra.util.theUtil;

/**
 * Dialog with OK and Cancel buttons that owns one instance of each tab panel, the raster options
 * panel, the title field and an optional preview. The constructor loads every control before the
 * preview observer is registered.
 */
@SuppressWarnings("serial")
public class SimulationPropertiesDlg extends guiDialog{

	/**
	 * The application's PyroMod, taken from the running EltaBex app. Panels load from its
	 * SimParams, saveData() writes back into it, and its surface manager is used to build the
	 * default records that the panels compare against.
	 */
	private final PyroMod						 d_mediator;
	/**
	 * The dialog's own content pane from getDialogPane. It is given a GridBagLayout here, and its
	 * observers are told of changes, which is what drives the preview.
	 */
	private final guiPanel                       d_dlgPanel;        
	private final TimePanel                      d_timePanel;
	private final EnvironmentPanel               d_envPanel;
	private final ParticlePanel                  d_particlePanel;
	private final SimulatorPanel                 d_simPanel;
	private final RadPanel                       d_radPanel;
	private final OutputPanel                    d_outputPanel;
	private final MiscPanel                      d_miscPanel;
	private final guiTextField                   d_tfSimTitle;
	/**
	 * Options panel for the Angled Geometry tab. It is loaded from and saved to the mediator's
	 * rasterizations, not to SimParams, so saveData(SimParams) and the preview never see it.
	 */
	private final RastOptionsPnl                 d_rastOptionsPnl;
	/**
	 * Null when the EnableRecordPreview preference is off. Every use below is guarded by a null
	 * check.
	 */
	private final FDSRecordPreviewPanel          d_preview;
	
	/**
	 * While true, the preview observer returns at once without re-rendering. It is true only for
	 * the span in which the constructor loads the panels.
	 */
	private boolean								 d_previewLock;
	/**
	 * Clone of the mediator's SimParams that receives the form values for the preview only. It
	 * stays null when there is no preview, and only the preview observer writes into it.
	 */
	private SimParams                            d_tempParams; 

	public SimulationPropertiesDlg(JFrame owner){

		super(owner,Intl.__("Simulation Parameters"), BUTTON_OK | BUTTON_CANCEL);
		d_mediator       = ((EltaBex)Application.getApp()).getMediator();
		// The pane is laid out as a three-row grid: title on row 0, tabs on row 1, preview on row
		// 2.
		d_dlgPanel       = super.getDialogPane();
		d_dlgPanel.setLayout(new GridBagLayout());
		d_timePanel = new TimePanel(d_mediator);
		d_envPanel = new EnvironmentPanel(d_mediator);
		d_particlePanel = new ParticlePanel(d_mediator);
		d_simPanel = new SimulatorPanel(d_mediator);
		d_radPanel = new RadPanel(d_mediator);
		d_outputPanel = new OutputPanel(d_mediator);
		d_miscPanel = new MiscPanel(d_mediator);
		d_tfSimTitle = new guiTextField();
		// The four option flags are OR-ed into one mask that picks which groups of raster settings
		// the panel shows.
		d_rastOptionsPnl = new RastOptionsPnl(RastOptionsPnl.OPTION_BLOCK_SIZE | RastOptionsPnl.OPTION_THICKENING | RastOptionsPnl.OPTION_MERGING | RastOptionsPnl.OPTION_FILTERING);
		d_rastOptionsPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		// The preview is built only when the boolean preference is set. Its renderer is an FDS
		// renderer bound to the mediator, and it uses the application's FDS render properties.
		if (EltaBex.getApp().getBooleanPreference("EnableRecordPreview")) {
			d_preview = new FDSRecordPreviewPanel(
					FDS.newRenderer(EltaBex.getApp().getMediator()), 
					EltaBex.getApp().getFDSRenderProps());
		} else {
			d_preview = null;
		}

		// Tab order is set only by these addTab calls. It is independent of the order in which the
		// panels are loaded or saved below.
		JTabbedPane tabPane = new JTabbedPane();

		tabPane.addTab(Intl.__("Time"),d_timePanel.getPanel());
		tabPane.addTab(Intl.__("Output"),d_outputPanel.getPanel());
		tabPane.addTab(Intl.__("Environment"),d_envPanel.getPanel());
		tabPane.addTab(Intl.__("Particles"),d_particlePanel.getPanel());
		tabPane.addTab(Intl.__("Simulator"),d_simPanel.getPanel());
		tabPane.addTab(Intl.__("Radiation"),d_radPanel.getPanel());
		// The raster options panel is added directly because it is a component itself. Every other
		// tab supplies its inner panel through getPanel.
		tabPane.addTab(Intl.__("Angled Geometry"),d_rastOptionsPnl);
		tabPane.addTab(Intl.__("Misc."),d_miscPanel.getPanel());

		// Keeps the field's natural height but fixes its preferred width at 280 pixels, so the
		// title row does not shrink to the width of the text.
		Dimension sz = d_tfSimTitle.getPreferredSize();
		d_tfSimTitle.setPreferredSize(new Dimension(280, sz.height));
		guiLabel labTitle = new guiLabel(Intl.__("Simulation Title")+":");
		// Row 0, column 0 holds the label, with a 12-pixel right inset separating it from the
		// field. The field in column 1 fills horizontally with weight 1.0 and takes any extra
		// width.
		GridBagUtil.add(
			d_dlgPanel, labTitle, //comp
			0,0,1,1,        //col, row, width, height
			0,0,6,12,       //top, left, bottom, right
			GridBagConstraints.NONE,   //fill
			0.0,0.0,        //weightx, weighty
			GridBagConstraints.WEST    //anchor
		);
		GridBagUtil.add(
			d_dlgPanel, d_tfSimTitle, //comp
			1,0,1,1,        //col, row, width, height
			0,0,6,0,        //top, left, bottom, right
			GridBagConstraints.HORIZONTAL, //fill
			1.0,0.0,        //weightx, weighty
			GridBagConstraints.WEST    //anchor
		);
		
		// The tab pane spans both columns of row 1 and fills in both directions with weights 1.0.
		// It therefore absorbs all extra space when the dialog is resized.
		GridBagUtil.add(
			d_dlgPanel, tabPane, //comp
			0,1,2,1,        //col, row, width, height
			0,0,0,0,        //top, left, bottom, right
			GridBagConstraints.BOTH,   //fill
			1.0,1.0,        //weightx, weighty
			GridBagConstraints.WEST    //anchor
		);

		if (d_preview != null) {
			// The preview sits in row 2 across both columns with a 12-pixel top gap. It stretches
			// only horizontally, so its height stays at its preferred size.
			GridBagUtil.add(
				d_dlgPanel, d_preview,
				0,2,2,1,
				12,0,0,0,
				GridBagConstraints.HORIZONTAL,
				1.0,0.0,
				GridBagConstraints.WEST
			);
		}
		
		// Raised before loading so that any notification raised while the panels are filled is
		// ignored by the preview observer.
		d_previewLock = true;
		
		//load data
		d_timePanel.loadData();
		d_envPanel.loadData();
		d_particlePanel.loadData();
		d_simPanel.loadData();
		d_radPanel.loadData();
		d_outputPanel.loadData();
		d_miscPanel.loadData();
		// Raster options come from the mediator's rasterization settings rather than from
		// SimParams. They are the one tab not loaded through loadData.
		d_rastOptionsPnl.load(d_mediator.getRasterizations().getRastOptions());
		
		// The dialog's own loadData runs last and only fills the title field.
		loadData();
		
		// Cleared once every panel holds the stored values. The observer registered below checks
		// this flag on each notification.
		d_previewLock = false;
		
		if (d_preview != null) {
			// The preview works on a clone so that typing never changes the live record. The
			// domain is set to the mediator only around each setRecord call and reset to null
			// afterwards, so between renders the clone's domain is null.
			d_tempParams = (SimParams)d_mediator.getSimParams().clone();
			d_tempParams.setDomain(d_mediator);
			d_preview.setRecord(d_tempParams, false);
			d_tempParams.setDomain(null);	
			
			// Every change notification from the dialog pane schedules a refresh with invokeLater.
			// The refresh runs on the Swing event thread after the event that caused it has
			// finished.
			d_dlgPanel.addObserver(new Observer() {
				public void update(Observable o, Object arg) {
					if (d_previewLock) return;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								// validateData(false, false) checks the form without showing
								// warnings or altering fields. If it fails, nothing is saved and
								// setRecord is not called for that change.
								if (validateData(false, false)) {
									// Writes the form into the clone through the same path that
									// saveData() uses for the live record, so the preview matches
									// what OK would store, apart from the raster options.
									saveData(d_tempParams);
									d_tempParams.setDomain(d_mediator);
									d_preview.setRecord(d_tempParams, true);
									d_tempParams.setDomain(null);
								}
							} catch (Throwable t) {
								// A failure while saving or rendering is caught, printed to
								// standard error with this tag and not rethrown, so the dialog
								// stays usable.
								System.err.println("[3293] "+t.getMessage());
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Commits the whole form to the live record. All writes, including the raster options that
	 * saveData(SimParams) leaves out, happen between pauseUpdates and resumeUpdates on the
	 * mediator.
	 */
	public void saveData(){

		//pause update while making changes
		d_mediator.pauseUpdates();
		
		//save data
		saveData(d_mediator.getSimParams());
		d_mediator.getRasterizations().setRastProps(
				d_rastOptionsPnl.save());
		
		//resume updates
		d_mediator.resumeUpdates();
	}
	
	/**
	 * Fills sp from the form: the title first, then each section obtained from sp's getters,
	 * passed to the matching panel. The panels write into those section objects in place.
	 */
	public void saveData(SimParams sp) {
		
		//set the simulation title
		String headTitle = d_tfSimTitle.getText();
		// The text is trimmed, and a null or blank title is stored as null. For example, "  Room
		// fire  " is stored as "Room fire", while "   " is stored as null.
		if(headTitle!=null){
			headTitle = headTitle.trim();
			if(!headTitle.equals(""))
				sp.setJobTitle(headTitle);
			else
				sp.setJobTitle(null);
		}else
			sp.setJobTitle(null);

		d_timePanel.saveData(sp.getTime());
		d_envPanel.saveData(sp.getEnvironment());
		d_particlePanel.saveData(sp.getParticles());
		d_simPanel.saveData(sp.getCalculations());
		d_radPanel.saveData(sp.getRadiTransport());
		d_outputPanel.saveData(sp.getFileOutput());
		d_miscPanel.saveData(sp.getMisc());
	}
	
	/**
	 * Only the title is handled here. A null stored title leaves the field with its current text,
	 * which is empty when the dialog is new.
	 */
	private void loadData(){
		String headTitle = d_mediator.getSimParams().getJobTitle();
		if(headTitle!=null)
			d_tfSimTitle.setText(headTitle);
	}

	/**
	 * Runs the superclass checks first, then the simulator tab, then the environment tab. The &&
	 * short-circuits, so the environment tab is not checked when the simulator tab fails.
	 */
	@Override
	public boolean validateData() { 
		
		if (!super.validateData()) 
			return false;
		if (!(d_simPanel.validateData() && d_envPanel.validateData()))
			return false; 
		return true; 
	}
	
	/**
	 * Tab for the default surface, the forced mixture fraction flag and an optional texture
	 * origin. Its controls are built into the separate guiPanel d_miscPanel, which getPanel
	 * returns, rather than into this object.
	 */
	private class MiscPanel extends guiPanel{
		
		private final guiCheckBox		d_cbTexOrigin;
		private final guiCheckBox		d_cbForceMixFrac;
		private final guiLabel			d_defMatComboL;
		/**
		 * Nested three-row grid holding the X, Y and Z texture origin fields with their unit
		 * labels. It is linked to the texture checkbox as a whole.
		 */
		private final JPanel			d_texpan;
		private final guiComboBox<Surface> d_surfCombo;
		private final guiDoubleField	d_dfTexOriginX;
		private final guiDoubleField	d_dfTexOriginY;
		private final guiDoubleField	d_dfTexOriginZ;

		private final PyroMod			d_pyroMod; 
		private final UnitSystem		d_system;
		/**
		 * Display length unit from the unit system. Texture origin values are shown converted to
		 * it and are rebuilt in it when saved.
		 */
		private final Unit				d_lengthUnit; 
		private final guiPanel			d_miscPanel; 

		
		public MiscPanel(PyroMod mod) {
			
			d_pyroMod	    = mod; 
			d_system		= ((EltaBex) Application.getApp()).getUnitSystem();
			// The constructor reads the current record, not the defaults, for the combo's initial
			// selection and the three origin fields. loadData then sets them again from the same
			// record.
			SimParams.Misc	tempMisc = d_pyroMod.getSimParams().getMisc(); 
			d_texpan		= new JPanel(new GridBagLayout()); 
			d_miscPanel         = new guiPanel();
			
			//check boxes
			d_defMatComboL	    = new guiLabel(Intl.__("Default Surface Type"));			
			d_cbForceMixFrac 	= new guiCheckBox(Intl.__("Force the Mixture Fraction Model (If Needed)")); 
			d_cbTexOrigin		= new guiCheckBox(Intl.__("Specify Texture Origin"));
			
			//combo box 
			d_surfCombo         = new SurfaceComboBox(
				d_pyroMod.getSurfaceMgr(), tempMisc.getSurfDefault()); 
	
			// The unit is read once per panel. Changing the unit system while the dialog is open
			// does not change what these fields display.
			d_lengthUnit		= d_system.getLengthUnit(); 
			
			// This text field is never shown. It exists only so that its six-column preferred size
			// can be copied to the three coordinate fields, which keeps them narrow and equal in
			// width.
			JTextField temp = new JTextField(6); 
			d_dfTexOriginX		= new guiDoubleField( tempMisc.getTextureOrigin().x(d_lengthUnit)); 
			d_dfTexOriginY		= new guiDoubleField( tempMisc.getTextureOrigin().y(d_lengthUnit)); 
			d_dfTexOriginZ		= new guiDoubleField( tempMisc.getTextureOrigin().z(d_lengthUnit)); 
			
			d_dfTexOriginX.setPreferredSize(temp.getPreferredSize()); 
			d_dfTexOriginY.setPreferredSize(temp.getPreferredSize()); 
			d_dfTexOriginZ.setPreferredSize(temp.getPreferredSize()); 
	
			// Ticking or unticking the texture checkbox moves focus to the X field only. Y and Z
			// are reached by tabbing.
			d_cbTexOrigin.addActionListener(new CheckedListener(d_dfTexOriginX)); 
			
			buildMiscPanel();
		}
			
		/**
		 * Lays out the tab as a grid. The row counter advances on the last component of each row,
		 * so a call that leaves the row unchanged shares that row with the next call.
		 */
		private void buildMiscPanel(){

			d_miscPanel.setLayout(new GridBagLayout());
			int NONE = GridBagConstraints.NONE;
			int W    = GridBagConstraints.WEST;
			int E    = GridBagConstraints.EAST;
			int C    = GridBagConstraints.CENTER;
			int NW   = GridBagConstraints.NORTHWEST;

			int row=0;

			GridBagUtil.add(
				d_miscPanel, d_defMatComboL,
				0,row,1,1,
				12,12,6,12,
				NONE,0.0,0.0,W
			);
			// The combo spans columns 1 and 2, and row++ here closes row 0 after the label is
			// placed in column 0.
			GridBagUtil.add(
				d_miscPanel, d_surfCombo,
				1,row++,2,1,
				12,12,6,12,
				NONE,0.0,0.0,W
			);	
			GridBagUtil.add(
				d_miscPanel, d_cbForceMixFrac,
				0,row++,1,1,
				0,12,6,12,
				NONE,0.0,0.0,W
			);
			// The texture checkbox does not advance the row. The coordinate grid added below
			// starts on this same row in column 1 and spans three rows beside it.
			GridBagUtil.add(
				d_miscPanel, d_cbTexOrigin,
				0,row,1,1,
				0,12,12,12,
				NONE,0.0,0.0,W
			);
			// Inside the nested grid, labels sit in column 0 anchored east, fields in column 1
			// centred and unit labels in column 2 anchored west, with X, Y and Z on rows 0 to 2.
			GridBagUtil.add(
				d_texpan, new guiLabel(Intl.__("X dir")+":"),
				0,0,1,1,
				3,6,3,6,
				NONE,0.0,0.0,E
			);
			GridBagUtil.add(
				d_texpan, d_dfTexOriginX,
				1,0,1,1,
				3,6,3,6,
				NONE,0.0,0.0,C
			);
			GridBagUtil.add(
				d_texpan, new guiLabel(""+d_lengthUnit),
				2,0,1,1,
				3,6,3,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_texpan, new guiLabel(Intl.__("Y dir")+":"),
				0,1,1,1,
				3,6,3,6,
				NONE,0.0,0.0,E
			);
			GridBagUtil.add(
				d_texpan, d_dfTexOriginY,
				1,1,1,1,
				3,6,3,6,
				NONE,0.0,0.0,C
			);
			GridBagUtil.add(
				d_texpan, new guiLabel(""+d_lengthUnit),
				2,1,1,1,
				3,6,3,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_texpan, new guiLabel(Intl.__("Z dir")+":"),
				0,2,1,1,
				3,6,3,6,
				NONE,0.0,0.0,E
			);
			
			GridBagUtil.add(
				d_texpan, d_dfTexOriginZ,
				1,2,1,1,
				3,6,3,6,
				NONE,0.0,0.0,C
			);
			GridBagUtil.add(
				d_texpan, new guiLabel(""+d_lengthUnit),
				2,2,1,1,
				3,6,3,6,
				NONE,0.0,0.0,W
			);
			// The negative left inset of -6 pulls the coordinate grid left, closer to the checkbox
			// text than a zero inset would.
			GridBagUtil.add(
					d_miscPanel, d_texpan,
					1,row,1,3,
					0,-6,12,6,
					NONE,0.0,0.0,NW
			);
			GridBagUtil.addGlue(d_miscPanel);
			// The checkbox is linked to the whole coordinate grid rather than to each field, so
			// labels and unit labels share the checkbox's state.
			LinkStatus.link(d_cbTexOrigin, new Component [] {
				d_texpan
			});		
		}
		
		public void setDefaults(){} 
		
		/**
		 * Writes the misc section. A fresh SimParams is built on each call only to read the
		 * default surface and default texture origin.
		 */
		public void saveData(SimParams.Misc misc)
		{	
			// check if things have changed here 	
			SimParams.Misc tempMisc = new SimParams(d_pyroMod.getSurfaceMgr()).getMisc(); 
			
			// combo   
			Surface selected = (Surface) d_surfCombo.getSelectedItem();
			// A surface is stored only when one is selected and it differs from the default.
			// Having no selection and selecting the default surface both store the default.
			if (selected != null && !selected.equals(tempMisc.getSurfDefault()))
				misc.setSurfDefault( (Surface) d_surfCombo.getSelectedItem()); 
			else
				misc.setSurfDefault(tempMisc.getSurfDefault());
			
			// texture origin  
			UnitPoint3D texOrigin = new UnitPoint3D(
				(Double) d_dfTexOriginX.getValue(), 
				(Double) d_dfTexOriginY.getValue(), 
				(Double) d_dfTexOriginZ.getValue(), 
				d_lengthUnit); 
			
			// The origin is stored only when the box is ticked and the point differs from the
			// default. Otherwise the default is stored, so unticking discards whatever coordinates
			// were typed.
			if (d_cbTexOrigin.isSelected() && !texOrigin.equals(tempMisc.getTextureOrigin()))
				misc.setTextureOrigin(texOrigin); 
			else
				misc.setTextureOrigin(tempMisc.getTextureOrigin()); 
			
			//other stuff
			misc.setForceMixFracFlag(d_cbForceMixFrac.isSelected());
		}
		
		/**
		 * Fills the misc controls from the mediator's current record, using a fresh default record
		 * for comparison.
		 */
		public void loadData() {

			SimParams.Misc misc = d_pyroMod.getSimParams().getMisc(); 
			
			// combo  
			Surface selected = misc.getSurfDefault();
			// A record without a default surface selects the mediator's default surface in the
			// combo instead.
			if (selected != null)
				d_surfCombo.setSelectedItem(selected);
			else
				d_surfCombo.setSelectedItem(d_pyroMod.getDefaultSurface());
				
			// texture origin  
			UnitPoint3D texOrigin = misc.getTextureOrigin(); 
			// The box is ticked and the fields refreshed only for a non-null origin that differs
			// from the default. Otherwise the box is cleared and the fields keep their earlier
			// values. A stored origin equal to the default therefore loads unticked, and saving
			// writes the same default back.
			if (texOrigin != null && 
				!texOrigin.equals((new SimParams(d_pyroMod.getSurfaceMgr())).getMisc().getTextureOrigin())) {				 
				d_cbTexOrigin.setSelected(true); 
				d_dfTexOriginX.setValue(texOrigin.x(d_lengthUnit)); 
				d_dfTexOriginY.setValue(texOrigin.y(d_lengthUnit)); 
				d_dfTexOriginZ.setValue(texOrigin.z(d_lengthUnit)); 
			} 
			else
				d_cbTexOrigin.setSelected(false); 
			
			// other stuff 
			d_cbForceMixFrac.setSelected(misc.getForceMixFracFlag()); 
		}
		
		public guiPanel getPanel(){return d_miscPanel;}
	}
	
	/**
	 * Tab for output switches and per-file-type write intervals. Each interval is a checkbox
	 * paired with a time field, and an unticked box means the interval's default is used.
	 */
	private class OutputPanel extends guiPanel{

		private final guiCheckBox d_cbBoundaryFile;
		private final guiCheckBox d_cbDeviceFiles;
		private final guiCheckBox d_cbHeatReleaseRateFiles;
		private final guiCheckBox d_cbIsofFiles;
		private final guiCheckBox d_cbParticleFiles; 
		private final guiCheckBox d_cbProfileDumpInterval; 
		private final guiCheckBox d_cbRestartFile; 
		private final guiCheckBox d_cbSliceFiles;
		private final guiCheckBox d_cbMassFiles; 
		private final guiCheckBox d_cbPlot3dFile;
		private final guiCheckBox d_cbSmokeView;
		private final guiCheckBox d_cbSpeciesMassFile;
		private final guiCheckBox d_cbWritePlot3dFile;
		private final guiCheckBox d_cbColDumpLimit;
		private final guiCheckBox d_cbNumFrames;
		/**
		 * Interval fields hold UnitDouble values in the display time unit. getValue returns that
		 * UnitDouble, which saveData stores as is.
		 */
		private final guiConstUnitDoubleField d_dfBoundaryFile;
		private final guiConstUnitDoubleField d_dfDeviceFiles;
		private final guiConstUnitDoubleField d_dfHeatReleaseRateFiles;
		private final guiConstUnitDoubleField d_dfIsofFiles;
		private final guiConstUnitDoubleField d_dfParticleFiles; 
		private final guiConstUnitDoubleField d_dfProfileDumpInterval; 
		private final guiConstUnitDoubleField d_dfRestartFile; 
		private final guiConstUnitDoubleField d_dfSliceFiles; 
		private final guiConstUnitDoubleField d_dfMassFiles;
		private final guiConstUnitDoubleField d_dfPlot3dFile;
		private final guiIntField d_ifNumFrames;
		private final guiLabel d_timeLabel1; 
		private final guiLabel d_timeLabel2; 
		/**
		 * Titled separator shown above the block of write interval rows.
		 */
		private final TitleSeparator d_fileWriteInterval; 
		private final UnitSystem d_system; 
		/**
		 * Display time unit. It is used both by the interval fields and by the unit labels beside
		 * them.
		 */
		private final Unit d_timeUnit; 

		private final PyroMod d_pyroMod;
		private final guiPanel d_outputPanel; 
		private final guiPanel d_massPanel; 
		private final guiPanel d_plotPanel; 
		/**
		 * Combo listing the measurements accepted as smoke quantities. It is saved even when 3D
		 * smoke visualization is off.
		 */
		private final MeasurementComboBox d_smokeQuantity; 
		
		public OutputPanel(PyroMod mod) {
			
			d_pyroMod = mod; 
			d_system = ((EltaBex) Application.getApp()).getUnitSystem();	
			d_outputPanel = new guiPanel();
			d_massPanel = new guiPanel(); 
			d_plotPanel = new guiPanel(); 
			d_timeUnit = d_system.getTimeUnit(); 
			d_timeLabel1 = new guiLabel(""+d_timeUnit);
			d_timeLabel2 = new guiLabel(""+d_timeUnit);
			
			d_cbSmokeView = new guiCheckBox(Intl.__("Enable 3D Smoke Visualization")); 
			d_cbColDumpLimit = new guiCheckBox(Intl.__("Limit Text Output to 255 Columns"));
			d_cbNumFrames = new guiCheckBox(Intl.__("Number of Output Data Frames")+":");
			d_cbSpeciesMassFile = new guiCheckBox(Intl.__("Write Gas Species Mass File"));
			d_cbWritePlot3dFile = new guiCheckBox(Intl.__("Write Plot3d XYZ File"));
			d_fileWriteInterval = new TitleSeparator(Intl.__("Output File Write Intervals"));
			d_cbBoundaryFile = new guiCheckBox(Intl.__("Boundary")+":");
			d_cbDeviceFiles = new guiCheckBox(Intl.__("Device")+":");
			d_cbHeatReleaseRateFiles = new guiCheckBox(Intl.__("Heat Release Rate")+":");
			d_cbIsofFiles = new guiCheckBox(Intl.__("Isosurface")+":");
			d_cbParticleFiles = new guiCheckBox(Intl.__("Particles")+":"); 
			d_cbProfileDumpInterval = new guiCheckBox(Intl.__("Profile")+":"); 
			d_cbRestartFile = new guiCheckBox(Intl.__("Restart")+":");
			d_cbSliceFiles = new guiCheckBox(Intl.__("Slice")+":");
			d_cbPlot3dFile = new guiCheckBox(Intl.__("Plot3D")+":");
			d_cbMassFiles = new guiCheckBox(Intl.__("Specify Write Interval")+":");			
			
			SimParams.FileOutput tempFo = d_pyroMod.getSimParams().getFileOutput(); 
			
			// Starts from the record's current frame count and is bounded by NUM_FRAMES_RANGE.
			// loadData overwrites the value only when it differs from the default.
			d_ifNumFrames = new guiIntField( tempFo.getNumOutputFrames(), SimParams.FileOutput.NUM_FRAMES_RANGE);
			// Every interval field shares the display time unit and the range TIME_RANGE_FILE_OUT,
			// so all intervals accept the same bounds.
			d_dfBoundaryFile = new guiConstUnitDoubleField(d_timeUnit, SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfDeviceFiles = new guiConstUnitDoubleField(d_timeUnit, SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfHeatReleaseRateFiles = new guiConstUnitDoubleField(d_timeUnit, SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfIsofFiles = new guiConstUnitDoubleField(d_timeUnit, SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfParticleFiles = new guiConstUnitDoubleField(d_timeUnit, SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfProfileDumpInterval = new guiConstUnitDoubleField(d_timeUnit, SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfRestartFile = new guiConstUnitDoubleField(d_timeUnit, SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfSliceFiles = new guiConstUnitDoubleField(d_timeUnit, SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfMassFiles = new guiConstUnitDoubleField(d_timeUnit, SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfPlot3dFile = new guiConstUnitDoubleField(d_timeUnit, SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			
			// Empty input is accepted in every interval field, so a blank entry passes the field's
			// own validation.
			d_dfBoundaryFile.setEmptyAllowed(true);
			d_dfDeviceFiles.setEmptyAllowed(true);
			d_dfHeatReleaseRateFiles.setEmptyAllowed(true);
			d_dfIsofFiles.setEmptyAllowed(true);
			d_dfParticleFiles.setEmptyAllowed(true); 
			d_dfProfileDumpInterval.setEmptyAllowed(true); 
			d_dfRestartFile.setEmptyAllowed(true); 
			d_dfSliceFiles.setEmptyAllowed(true); 
			d_dfMassFiles.setEmptyAllowed(true);
			d_dfPlot3dFile.setEmptyAllowed(true);
 			
			// The mass interval checkbox is enabled only while the species mass file box is
			// ticked. Its field is enabled only while both are ticked. For example, unticking the
			// species box disables both controls at once.
			d_cbSpeciesMassFile.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					d_cbMassFiles.setEnabled(d_cbSpeciesMassFile.isSelected());
					d_dfMassFiles.setEnabled(d_cbMassFiles.isSelected() && d_cbSpeciesMassFile.isSelected());		
				}
			});
			
			// Each interval checkbox moves focus to its own field when clicked.
			d_cbNumFrames.addActionListener(new CheckedListener(d_ifNumFrames)); 
			d_cbMassFiles.addActionListener(new CheckedListener(d_dfMassFiles)); 
			d_cbBoundaryFile.addActionListener(new CheckedListener(d_dfBoundaryFile)); 
			d_cbDeviceFiles.addActionListener(new CheckedListener(d_dfDeviceFiles)); 
			d_cbHeatReleaseRateFiles.addActionListener(new CheckedListener(d_dfHeatReleaseRateFiles)); 
			d_cbIsofFiles.addActionListener(new CheckedListener(d_dfIsofFiles)); 
			d_cbParticleFiles.addActionListener(new CheckedListener(d_dfParticleFiles)); 
			d_cbProfileDumpInterval.addActionListener(new CheckedListener(d_dfProfileDumpInterval)); 
			d_cbRestartFile.addActionListener(new CheckedListener(d_dfRestartFile)); 
			d_cbSliceFiles.addActionListener(new CheckedListener(d_dfSliceFiles)); 
			d_cbPlot3dFile.addActionListener(new CheckedListener(d_dfPlot3dFile)); 
			
			// Measurements come from the mediator. The filter returns true for those that fail
			// isValidSmokeQuantity, and the localized Soot Mass Fraction label marked as default
			// is passed to the combo.
			d_smokeQuantity = new MeasurementComboBox(
				mod.getMeasurements(), 
				Intl.__("Soot Mass Fraction")+" ("+Intl.__("Default")+")", 
				new IObjectFilter<Measurement>() {
					public boolean shouldFilter(Measurement o) {
						return !SimParams.FileOutput.isValidSmokeQuantity(o);
					}
				});
			
			buildOutputPanel();
		}
		
		/**
		 * Lays out the output tab in three columns: checkbox or label, value, unit. Rows that
		 * belong under a switch are indented with a 30-pixel left inset instead of 12.
		 */
		private void buildOutputPanel(){
	
			d_outputPanel.setLayout(new GridBagLayout());
			
			// labels 
			guiLabel smokeQuantLbl = new guiLabel(Intl.__("Smoke Quantity:")); 			
			
			int NONE = GridBagConstraints.NONE;
			int H    = GridBagConstraints.HORIZONTAL;
			int W    = GridBagConstraints.WEST;

			int row=0;
			
			GridBagUtil.add(
				d_outputPanel, d_cbSmokeView, 
				0,row++,1,1,
				12,12,6,0,
				NONE,0.0,0.0,W
			);
			// The smoke quantity label is indented under the 3D smoke checkbox, and the combo
			// beside it spans columns 1 and 2.
			GridBagUtil.add(
				d_outputPanel, smokeQuantLbl, 
				0,row,1,1,
				0,30,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_smokeQuantity, 
				1,row++,2,1,
				0,0,6,0,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_cbColDumpLimit, 
				0,row++,1,1,
				0,12,6,0,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_cbNumFrames, 
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_ifNumFrames,
				1,row++,1,1,
				0,0,6,0,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_cbWritePlot3dFile, 
				0,row++,1,1,
				0,12,6,0,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_cbSpeciesMassFile, 
				0,row++,1,1,
				0,12,6,0,
				NONE,0.0,0.0,W
			);		
			// The mass interval row is indented under the species mass checkbox that enables it.
			GridBagUtil.add(
				d_outputPanel, d_cbMassFiles,
				0,row,1,1,
				0,30,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_dfMassFiles, 
				1,row,1,1,
				0,0,6,3,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, new guiLabel(""+d_timeUnit), 
				2,row++,1,1,
				0,3,6,0,
				NONE,0.0,0.0,W
			);
			// The section title spans all three columns and fills horizontally with weight 1.0,
			// which gives column growth to this row.
			GridBagUtil.add(
				d_outputPanel, d_fileWriteInterval, 
				0,row++,3,1,
				0,12,6,0,
				H,1.0,0.0,W
			);
			// Each interval row follows one pattern: checkbox in column 0, time field in column 1
			// with a 3-pixel right gap, unit label in column 2, and row++ only on the unit label.
			GridBagUtil.add(
				d_outputPanel, d_cbBoundaryFile,
				0,row,1,1,
				0,30,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_dfBoundaryFile, 
				1,row,1,1,
				0,0,6,3,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, new guiLabel(""+d_timeUnit), 
				2,row++,1,1,
				0,3,6,0,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_cbDeviceFiles,
				0,row,1,1,
				0,30,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_dfDeviceFiles, 
				1,row,1,1,
				0,0,6,3,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, new guiLabel(""+d_timeUnit), 
				2,row++,1,1,
				0,3,6,0,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_cbHeatReleaseRateFiles,
				0,row,1,1,
				0,30,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_dfHeatReleaseRateFiles, 
				1,row,1,1,
				0,0,6,3,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, new guiLabel(""+d_timeUnit), 
				2,row++,1,1,
				0,3,6,0,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_cbIsofFiles,
				0,row,1,1,
				0,30,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_dfIsofFiles, 
				1,row,1,1,
				0,0,6,3,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, new guiLabel(""+d_timeUnit), 
				2,row++,1,1,
				0,3,6,0,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
					d_outputPanel, d_cbParticleFiles, 
					0,row,1,1,
					0,30,6,12,
					NONE,0.0,0.0,W
				);
			GridBagUtil.add(
					d_outputPanel, d_dfParticleFiles, 
					1,row,1,1,
					0,0,6,3,
					NONE,0.0,0.0,W
				);
				GridBagUtil.add(
				d_outputPanel, new guiLabel(""+d_timeUnit), 
				2,row++,1,1,
				0,3,6,0,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
					d_outputPanel, d_cbProfileDumpInterval,
					0,row,1,1,
					0,30,6,12,
					NONE,0.0,0.0,W
				);
				GridBagUtil.add(
					d_outputPanel, d_dfProfileDumpInterval, 
					1,row,1,1,
					0,0,6,3,
					NONE,0.0,0.0,W
				);
				GridBagUtil.add(
					d_outputPanel, new guiLabel(""+d_timeUnit), 
					2,row++,1,1,
					0,3,6,0,
					NONE,0.0,0.0,W
				);
	
			GridBagUtil.add(
				d_outputPanel, d_cbRestartFile,
				0,row,1,1,
				0,30,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_dfRestartFile, 
				1,row,1,1,
				0,0,6,3,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, new guiLabel(""+d_timeUnit), 
				2,row++,1,1,
				0,3,6,0,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_cbSliceFiles,
				0,row,1,1,
				0,30,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_dfSliceFiles, 
				1,row,1,1,
				0,0,6,3,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
					d_outputPanel, new guiLabel(""+d_timeUnit), 
					2,row++,1,1,
					0,3,6,0,
					NONE,0.0,0.0,W
				);
	
			// The last interval row gets a 12-pixel bottom inset to close the tab.
			GridBagUtil.add(
				d_outputPanel, d_cbPlot3dFile,
				0,row,1,1,
				0,30,12,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, d_dfPlot3dFile, 
				1,row,1,1,
				0,0,12,3,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_outputPanel, new guiLabel(""+d_timeUnit), 
				2,row++,1,1,
				0,3,12,0,
				NONE,0.0,0.0,W
			);
			GridBagUtil.addGlue(d_outputPanel);
			
			// Each interval checkbox is linked to its own field. The frame count field is linked
			// to its checkbox in the same way.
			LinkStatus.link( d_cbNumFrames, 		 	 new Component [] { d_ifNumFrames }); 
			LinkStatus.link( d_cbBoundaryFile, 		 	 new Component [] { d_dfBoundaryFile }); 
			LinkStatus.link( d_cbDeviceFiles,			 new Component [] { d_dfDeviceFiles });
			LinkStatus.link( d_cbHeatReleaseRateFiles,	 new Component [] { d_dfHeatReleaseRateFiles }); 
			LinkStatus.link( d_cbIsofFiles, 	 		 new Component [] { d_dfIsofFiles }); 
			LinkStatus.link( d_cbMassFiles, 	 		 new Component [] { d_dfMassFiles }); 
			LinkStatus.link( d_cbParticleFiles, 	 	 new Component [] { d_dfParticleFiles }); 
			LinkStatus.link( d_cbPlot3dFile, 	 		 new Component [] { d_dfPlot3dFile }); 
			LinkStatus.link( d_cbProfileDumpInterval, 	 new Component [] { d_dfProfileDumpInterval }); 
			LinkStatus.link( d_cbRestartFile, 			 new Component [] { d_dfRestartFile });
			LinkStatus.link( d_cbSliceFiles, 			 new Component [] { d_dfSliceFiles });
			// The species checkbox is also linked to the mass interval checkbox, in addition to
			// the item listener registered in the constructor.
			LinkStatus.link( d_cbSpeciesMassFile, 		 new Component [] { d_cbMassFiles });
			
			// The 3D smoke checkbox is linked to both the smoke quantity label and its combo.
			LinkStatus.link( d_cbSmokeView, new Component [] {  
				smokeQuantLbl, 
				d_smokeQuantity 
			} );
		}
		
		/**
		 * Writes the file output section. A fresh default record supplies the value for every
		 * unticked interval.
		 */
		private void saveData(SimParams.FileOutput fo){
			
			SimParams.FileOutput tempfo = new SimParams(d_pyroMod.getSurfaceMgr()).getFileOutput();
			
			// The smoke quantity is stored from the combo whether or not 3D smoke visualization is
			// ticked.
			fo.setSmokeQuantity((Measurement)d_smokeQuantity.getSelectedItem()); 
			
			// A ticked box stores the field's UnitDouble, and an unticked box stores the default
			// interval from the fresh record. The same pattern repeats for device, heat release
			// rate, isosurface, particle, slice and profile intervals.
			if(d_cbBoundaryFile.isSelected())
				fo.setDtBoundaryFile((UnitDouble) d_dfBoundaryFile.getValue());
			else
				fo.setDtBoundaryFile(tempfo.getDtBoundaryFile());
			if(d_cbDeviceFiles.isSelected())
				fo.setDtDeviceFiles((UnitDouble) d_dfDeviceFiles.getValue());
			else
				fo.setDtDeviceFiles(tempfo.getDtDeviceFiles());
			if(d_cbHeatReleaseRateFiles.isSelected())
				fo.setDtHeatReleaseRateFiles((UnitDouble) d_dfHeatReleaseRateFiles.getValue());
			else
				fo.setDtHeatReleaseRateFiles(tempfo.getDtHeatReleaseRateFiles());
			if(d_cbIsofFiles.isSelected())
				fo.setDtIsofFiles((UnitDouble) d_dfIsofFiles.getValue());
			else
				fo.setDtIsofFiles(tempfo.getDtIsofFiles());
			if(d_cbParticleFiles.isSelected())
				fo.setDtParticleFiles((UnitDouble) d_dfParticleFiles.getValue());
			else
				fo.setDtParticleFiles(tempfo.getDtParticleFiles());
			if(d_cbSliceFiles.isSelected())
				fo.setDtSliceFiles((UnitDouble) d_dfSliceFiles.getValue());
			else
				fo.setDtSliceFiles(tempfo.getDtSliceFiles());
			if(d_cbProfileDumpInterval.isSelected())
				fo.setDtProfileDumpInterval((UnitDouble) d_dfProfileDumpInterval.getValue());
			else
				fo.setDtProfileDumpInterval(tempfo.getDtProfileDumpInterval());
			// The restart interval does not consult the default. An unticked box stores null.
			if(d_cbRestartFile.isSelected())
				fo.setDtRestartFile((UnitDouble) d_dfRestartFile.getValue());
			else
				fo.setDtRestartFile(null);
			
			// other attributes 
			fo.setVisualize3dSmoke( d_cbSmokeView.isSelected());
			fo.setLimitCSVColumns(d_cbColDumpLimit.isSelected());
			// The frame count is taken from the field only when its box is ticked. Otherwise the
			// default count is stored.
			if(d_cbNumFrames.isSelected())
				fo.setNumOutputFrames(d_ifNumFrames.getValue());		
			else
				fo.setNumOutputFrames(tempfo.getNumOutputFrames());
			fo.setWriteSpeciesMassFile(d_cbSpeciesMassFile.isSelected());
			// The mass interval needs both the species mass box and its own box ticked. With
			// species ticked but the mass box unticked, the default interval is stored.
			if(d_cbSpeciesMassFile.isSelected()&&d_cbMassFiles.isSelected()) 
				fo.setDtMassFiles((UnitDouble) d_dfMassFiles.getValue()); 
			else
				fo.setDtMassFiles(tempfo.getDtMassFiles());
			fo.setWritePlot3dXYZFile(d_cbWritePlot3dFile.isSelected());
			if(d_cbPlot3dFile.isSelected())
				fo.setDtPlot3dFile((UnitDouble) d_dfPlot3dFile.getValue());
			else
				fo.setDtPlot3dFile(tempfo.getDtPlot3dFile());
		}
		
		
		/**
		 * Fills the output controls from the current record, using a fresh default record to
		 * decide which checkboxes to tick.
		 */
		private void loadData(){
			
			SimParams.FileOutput fo = d_pyroMod.getSimParams().getFileOutput();
			SimParams.FileOutput tempfo = new SimParams(d_pyroMod.getSurfaceMgr()).getFileOutput();
			
			d_cbSmokeView.setSelected(fo.isVisualize3dSmoke()); 
			d_smokeQuantity.setSelectedItem( fo.getSmokeQuantity()); 
			d_cbColDumpLimit.setSelected(fo.isLimitCSVColumns());
			int numFrames = fo.getNumOutputFrames();
			// The frame box is ticked only when the count differs from the default. When it
			// matches, the field keeps the value set at construction, which was the record's count
			// at that time.
			if( numFrames != tempfo.getNumOutputFrames()){
				d_cbNumFrames.setSelected(true);
				d_ifNumFrames.setValue(numFrames);
			}else{
				d_cbNumFrames.setSelected(false);				
			}
			
			// Enablement is set explicitly here as well as in the item listener, so it is correct
			// even when setSelected leaves the state unchanged and no item event fires.
			d_cbSpeciesMassFile.setSelected(fo.isWriteSpeciesMassFile());
			d_cbMassFiles.setEnabled(d_cbSpeciesMassFile.isSelected());
			d_dfMassFiles.setEnabled(d_cbMassFiles.isSelected() 
					&& d_cbSpeciesMassFile.isSelected());			
		
			d_cbWritePlot3dFile.setSelected(fo.isWritePlot3dXYZFile());
			
			// Each interval field always shows the stored value, even when its box ends up
			// unticked. The box is ticked only for a non-null value different from the default, so
			// a stored interval equal to the default loads unticked and saves back as that
			// default.
			UnitDouble dtBoundaryFile = fo.getDtBoundaryFile();
			d_dfBoundaryFile.setValue( dtBoundaryFile);
			if( dtBoundaryFile != null && 
				!dtBoundaryFile.equals(tempfo.getDtBoundaryFile())) 
						d_cbBoundaryFile.setSelected(true);
			else
					d_cbBoundaryFile.setSelected(false);
			
			UnitDouble dtDeviceFiles = fo.getDtDeviceFiles();
			d_dfDeviceFiles.setValue(dtDeviceFiles);
			if(dtDeviceFiles != null && !dtDeviceFiles.equals(tempfo.getDtDeviceFiles())){
				d_cbDeviceFiles.setSelected(true);
			}else
				d_cbDeviceFiles.setSelected(false);	
			
			UnitDouble dtHeatReleaseRateFiles = fo.getDtHeatReleaseRateFiles();
			d_dfHeatReleaseRateFiles.setValue(dtHeatReleaseRateFiles);
			if(dtHeatReleaseRateFiles != null && !dtHeatReleaseRateFiles.equals(tempfo.getDtHeatReleaseRateFiles())){
				d_cbHeatReleaseRateFiles.setSelected(true);
			}else
				d_cbHeatReleaseRateFiles.setSelected(false);
			
			UnitDouble dtIsofFiles = fo.getDtIsofFiles();
			d_dfIsofFiles.setValue(dtIsofFiles);
			if(dtIsofFiles != null && !dtIsofFiles.equals(tempfo.getDtIsofFiles())){
				d_cbIsofFiles.setSelected(true);
			}else
				d_cbIsofFiles.setSelected(false);
			
			UnitDouble dtMassFiles = fo.getDtMassFiles();
			d_dfMassFiles.setValue(dtMassFiles);
			if(dtMassFiles != null && !dtMassFiles.equals(tempfo.getDtMassFiles())){
				d_cbMassFiles.setSelected(true);
			}else
				d_cbMassFiles.setSelected(false);
			
			UnitDouble dtParticleFiles = fo.getDtParticleFiles();
			d_dfParticleFiles.setValue(dtParticleFiles);
			if(dtParticleFiles != null && !dtParticleFiles.equals(tempfo.getDtParticleFiles())){
				d_cbParticleFiles.setSelected(true);
			}else
				d_cbParticleFiles.setSelected(false);
			
			UnitDouble dtPlot3dFile = fo.getDtPlot3dFile();
			d_dfPlot3dFile.setValue(dtPlot3dFile);
			if(dtPlot3dFile != null && !dtPlot3dFile.equals(tempfo.getDtPlot3dFile())){
				d_cbPlot3dFile.setSelected(true);
			}else
				d_cbPlot3dFile.setSelected(false);
			
			UnitDouble dtProfileDumpInterval = fo.getDtProfileDumpInterval();
			d_dfProfileDumpInterval.setValue(dtProfileDumpInterval);
			if(dtProfileDumpInterval != null && !dtProfileDumpInterval.equals(tempfo.getDtProfileDumpInterval())){
				d_cbProfileDumpInterval.setSelected(true);
			}else
				d_cbProfileDumpInterval.setSelected(false);
			
			UnitDouble dtRestartFile = fo.getDtRestartFile();
			d_dfRestartFile.setValue(dtRestartFile);
			// The restart box is ticked for any non-null value, matching saveData, which stores
			// null when this box is unticked.
			if(dtRestartFile != null) 
				d_cbRestartFile.setSelected(true);
			else
				d_cbRestartFile.setSelected(false);
			
			UnitDouble dtSliceFiles = fo.getDtSliceFiles();
			d_dfSliceFiles.setValue(dtSliceFiles);
			if(dtSliceFiles != null && !dtSliceFiles.equals(tempfo.getDtSliceFiles())){
				d_cbSliceFiles.setSelected(true);
			}else 
				d_cbSliceFiles.setSelected(false);		
		}
		
		private guiPanel getPanel(){ return d_outputPanel; }
	}
	
	/**
	 * Tab for start and end time, an optional initial time step, the two time-step lock flags and
	 * the wall update increment.
	 */
	private class TimePanel extends guiPanel{

		private final guiCheckBox                    d_cbSpecTimeStep;
		private final guiCheckBox                    d_lockTimeStep;
		private final guiCheckBox                    d_restrictTimeStep;
		private final guiConstUnitDoubleField        d_dfStartTime;
		private final guiConstUnitDoubleField        d_dfEndTime;
		private final guiConstUnitDoubleField        d_dfTimeStep;
		private final guiIntField					 d_wallIncFld;
		private final UnitSystem                     d_system;
		private final Unit                           d_timeUnit;
		private final PyroMod                        d_pyroMod;
		private final guiPanel                       d_timePanel;        
		
		public TimePanel(PyroMod mod){
		
			d_pyroMod = mod; 
			d_system = ((EltaBex)Application.getApp()).getUnitSystem();
			d_timeUnit = d_system.getTimeUnit();
			// A no-argument SimParams.Time supplies the initial start and stop values, while
			// loadData and saveData compare against the Time section of a full SimParams built
			// from the surface manager.
			SimParams.Time tempTime = new SimParams.Time(); 
			d_timePanel = new guiPanel();
			//check boxes
			d_lockTimeStep      = new guiCheckBox(Intl.__("Do not allow time step changes"));
			d_restrictTimeStep  = new guiCheckBox(Intl.__("Do not allow time step to exceed initial"));
			d_cbSpecTimeStep    = new guiCheckBox(Intl.__("Initial Time Step:"));
	
			//text boxes
			d_dfEndTime         = new guiConstUnitDoubleField(d_timeUnit, 
					tempTime.getStopTime(),(ValueRange) SimParams.Time.TIME_RANGE);
			d_dfStartTime       = new guiConstUnitDoubleField(d_timeUnit,
					tempTime.getStartTime(), (ValueRange) SimParams.Time.TIME_RANGE);
			d_dfTimeStep        = new guiConstUnitDoubleField(d_timeUnit,SimParams.Time.TIME_STEP_RANGE);
			d_dfTimeStep.setEmptyAllowed(true);
	
			//int field
			d_wallIncFld       	= new guiIntField(2,SimParams.Time.WALL_INC_RANGE);
	
			d_cbSpecTimeStep.addActionListener(new CheckedListener(d_dfTimeStep));
			
			buildTimePanel();
		}
	
		/**
		 * Lays out one labelled field per row, with time units in column 2. The two lock
		 * checkboxes occupy their own rows between the time step row and the wall increment row.
		 */
		private void buildTimePanel(){
	
			d_timePanel.setLayout(new GridBagLayout());
			int NONE = GridBagConstraints.NONE;
			int W    = GridBagConstraints.WEST;

			guiLabel startTimeLbl = new guiLabel(Intl.__("Start Time:"));
			guiLabel endTimeLbl = new guiLabel(Intl.__("End Time:"));
			guiLabel wallIncLbl = new guiLabel(Intl.__("Wall Update Increment:"));
			guiLabel wallLbl2 = new guiLabel(Intl.__("frames"));
			
			int row=0;
			GridBagUtil.add(
				d_timePanel, startTimeLbl, 
				0,row,1,1,
				12,12,6,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_timePanel, d_dfStartTime, 
				1,row,1,1,
				12,0,6,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_timePanel, new guiLabel(""+d_timeUnit), 
				2,row++,1,1,
				12,0,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_timePanel, endTimeLbl,
				0,row,1,1,
				0,12,6,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_timePanel, d_dfEndTime, 
				1,row,1,1,
				0,0,6,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_timePanel, new guiLabel(""+d_timeUnit), 
				2,row++,1,1,
				0,0,6,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_timePanel, d_cbSpecTimeStep, 
				0,row,1,1,
				0,12,6,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_timePanel, d_dfTimeStep,
				1,row,1,1,
				0,0,6,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_timePanel, new guiLabel(""+d_timeUnit), 
				2,row++,1,1,
				0,0,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_timePanel, d_lockTimeStep, 
				0,row++,1,1,
				0,12,6,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_timePanel, d_restrictTimeStep, 
				0,row++,1,1,
				0,12,6,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_timePanel, wallIncLbl, 
				0,row,1,1,
				0,12,6,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_timePanel, d_wallIncFld, 
				1,row,1,1,
				0,0,6,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_timePanel, wallLbl2, 
				2,row++,1,1,
				0,0,6,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.addGlue(d_timePanel);
			
			LinkStatus.link( d_cbSpecTimeStep, new Component [] {d_dfTimeStep });
		}
		
		/**
		 * Writes the time section. Start, stop, both locks and the wall increment are always
		 * written from the form.
		 */
		public void saveData(SimParams.Time time){

			// check if things have changed here  
			SimParams.Time tempTime = new SimParams(d_pyroMod.getSurfaceMgr()).getTime();

			// fields 
			time.setTimeStepLocks(d_lockTimeStep.isSelected(), d_restrictTimeStep.isSelected());
			time.setStartTime((UnitDouble) d_dfStartTime.getValue());
			time.setStopTime((UnitDouble) d_dfEndTime.getValue());
			// The initial time step comes from the field only when its box is ticked. Otherwise
			// the default step is stored.
			if(d_cbSpecTimeStep.isSelected()){
				time.setInitTimeStep((UnitDouble) d_dfTimeStep.getValue()); 
			}else
				time.setInitTimeStep(tempTime.getInitTimeStep());

			time.setWallIncrement(d_wallIncFld.getValue());		
		}
		
		public void loadData(){
			
			 SimParams.Time time = d_pyroMod.getSimParams().getTime(); 
		 	 SimParams.Time tempTime = new SimParams(d_pyroMod.getSurfaceMgr()).getTime(); 
			
			 d_lockTimeStep.setSelected(time.lockTimeSteps());
			 d_restrictTimeStep.setSelected(time.restrictTimeSteps());
			 d_dfStartTime.setValue(time.getStartTime());
			 d_dfEndTime.setValue(time.getStopTime());
			 UnitDouble timeStep = time.getInitTimeStep();
			 // The field is set before the checkbox test, so it shows the stored step, or whatever
			 // setValue(null) yields, whether or not the box ends up ticked.
			 d_dfTimeStep.setValue(timeStep);
			 // A null step or one equal to the default leaves the box unticked. Saving then writes
			 // the default step back.
			 if (timeStep == null || timeStep.equals(tempTime.getInitTimeStep()))
		      d_cbSpecTimeStep.setSelected(false);
		 	 else
		      d_cbSpecTimeStep.setSelected(true);
			 d_wallIncFld.setValue(time.getWallIncrement());		        					
		}
		
		public guiPanel getPanel(){ return d_timePanel; }
	}
	
	/**
	 * Tab for ambient temperature, pressure, lapse rate, relative humidity, ground level, initial
	 * wind and gravity. Each is optional behind its own checkbox, and the vectors sit in nested
	 * three-row grids.
	 */
	private class EnvironmentPanel extends guiPanel{

		private final guiCheckBox      d_cbSpecTMPA;
		private final guiCheckBox      d_cbSpecPRESSAMB;
		private final guiCheckBox      d_cbAtmTempLapse;
		private final guiCheckBox	   d_cbRelHum;
		private final guiCheckBox	   d_cbGroundLevel;
		private final guiCheckBox      d_cbSpecWIND;
		private final guiCheckBox      d_cbSpecGravity;
		private final guiDoubleField   d_dfTMPA;
		private final guiDoubleField   d_dfPRESSAMB;
		private final guiDoubleField   d_dfRelHum;
		private final guiDoubleField   d_dfGroundLevel;
		private final guiDoubleField   d_dfU0;
		private final guiDoubleField   d_dfV0;
		private final guiDoubleField   d_dfW0;
		private final guiDoubleField   d_dfGvecX;
		private final guiDoubleField   d_dfGvecY;
		private final guiDoubleField   d_dfGvecZ;
		private final guiDoubleField   d_dfAtmTempLapse;
		private final UnitSystem        d_system; 
		private final Unit     			d_tempUnit; 
		private final Unit     			d_velUnit; 
		private final Unit     			d_pressUnit;
		private final Unit     			d_atmUnit;
		private final Unit     			d_accelUnit;
		private final Unit     			d_lenUnit;
		private final PyroMod           d_pyroMod; 
		private final guiPanel			d_envPanel; 
		/**
		 * Nested X, Y, Z grid for the initial wind velocity. It is linked as a whole to the wind
		 * checkbox.
		 */
		private final JPanel			d_velpan;
		private final JPanel 			d_gravpan;
		
		public EnvironmentPanel(PyroMod mod){
		
			d_pyroMod = mod;
			d_system = ((EltaBex)Application.getApp()).getUnitSystem();
			d_velpan = new JPanel(new GridBagLayout());
			d_gravpan = new JPanel(new GridBagLayout());
			d_envPanel = new guiPanel();
			
			//check boxes
			d_cbSpecTMPA 				= new guiCheckBox(Intl.__("Ambient Temperature:"));
			d_cbSpecPRESSAMB= 			new guiCheckBox(Intl.__("Ambient Pressure:"));
			d_cbAtmTempLapse= 			new guiCheckBox(Intl.__("Atmospheric Lapse Rate:"));
			d_cbRelHum      = 			new guiCheckBox(Intl.__("Relative Humidity:"));
			d_cbGroundLevel = 			new guiCheckBox(Intl.__("Ground Level:"));
			d_cbSpecWIND    = 			new guiCheckBox(Intl.__("Initial Wind Velocity"));
			d_cbSpecGravity = 			new guiCheckBox(Intl.__("Specify Gravity"));
			// Display units for each quantity, read once from the unit system. Fields show values
			// in these units and saveData rebuilds values in the same units.
			d_tempUnit 					= d_system.getTempUnit();
			d_velUnit 					= d_system.getVelocityUnit();
			d_pressUnit 				= d_system.getAmbientPressureUnit(); 
			d_atmUnit 					= d_system.getAtmGradUnit();
			d_accelUnit 				= d_system.getAccelUnit();
			d_lenUnit 					= d_system.getLengthUnit();
			
			SimParams.Environment env = d_pyroMod.getSimParams().getEnvironment(); 

			// Temperature and pressure ranges are converted into the display units with
			// getDoubleRange. Lapse rate, ground level and the vector components are given no
			// range here.
			d_dfTMPA 					= new guiDoubleField(
				env.getAmbTemp().getValue(d_tempUnit), 
				SimParams.Environment.TEMPERATURE_RANGE.getDoubleRange(d_tempUnit)); 
			d_dfPRESSAMB 				= new guiDoubleField(
				env.getAmbPressure().getValue(d_pressUnit), 
				SimParams.Environment.AMBIENT_PRESSURE_RANGE.getDoubleRange(d_pressUnit)); 
			d_dfAtmTempLapse			= new guiDoubleField( 
					env.getAtmLapseRate().getValue(d_atmUnit)); 
			// Relative humidity is a plain double with its own range and no unit. The tab shows a
			// literal % label beside it.
			d_dfRelHum                  = new guiDoubleField(env.getRelHumidity(), 
					SimParams.Environment.RELATIVE_HUMIDITY_RANGE);
			d_dfGroundLevel 			= new guiDoubleField( 
					env.getGroundLevel().getValue(d_lenUnit)); 
			d_dfU0                      = new guiDoubleField(
					env.getAmbVel().x(d_velUnit));
			d_dfV0                      = new guiDoubleField( 
					env.getAmbVel().y(d_velUnit));
			d_dfW0                      = new guiDoubleField( 
					env.getAmbVel().z(d_velUnit)); 
			d_dfGvecX                    = new guiDoubleField(
					env.getGravityAccel().x(d_accelUnit));
			d_dfGvecY                     = new guiDoubleField( 
					env.getGravityAccel().y(d_accelUnit));
			d_dfGvecZ                     = new guiDoubleField( 
					env.getGravityAccel().z(d_accelUnit));

			// A six-column text field is created only to borrow its preferred size, so the six
			// vector component fields share one narrow width.
			JTextField temp = new JTextField(6);
			d_dfU0.setPreferredSize(temp.getPreferredSize()); 
			d_dfV0.setPreferredSize(temp.getPreferredSize()); 
			d_dfW0.setPreferredSize(temp.getPreferredSize()); 
			d_dfGvecX.setPreferredSize(temp.getPreferredSize());
			d_dfGvecY.setPreferredSize(temp.getPreferredSize());
			d_dfGvecZ.setPreferredSize(temp.getPreferredSize());

			d_cbSpecTMPA.addActionListener(new CheckedListener(d_dfTMPA));
			d_cbSpecPRESSAMB.addActionListener(new CheckedListener(d_dfPRESSAMB));
			d_cbAtmTempLapse.addActionListener(new CheckedListener(d_dfAtmTempLapse));
			d_cbRelHum.addActionListener(new CheckedListener(d_dfRelHum));
			// The wind and gravity checkboxes move focus to the X component only.
			d_cbSpecWIND.addActionListener(new CheckedListener(d_dfU0));
			d_cbSpecGravity.addActionListener(new CheckedListener(d_dfGvecX));
			
			buildEnvironmentPanel();
		}
		
		/**
		 * Cross-checks the ground level against atmospheric velocity profiles on surfaces. It runs
		 * after the inherited field checks succeed, and for each surface whose profile origin lies
		 * below the ground level field, it asks the user to go on or cancel.
		 */
		public boolean validateData(boolean showWarn, boolean allowModify) {
			
			if (!super.validateData(showWarn, allowModify)) 
				return false;
			 	
			// verify atmospheric velocity profile vs. ground level
			
			SurfaceManager surfs = d_pyroMod.getSurfaceMgr();
			// Every surface in the manager is visited. The surface's own setting decides whether
			// it takes part in the check.
			for (Surface s : surfs) {
				
				ISurfDesc surfDesc = s.getSurfDesc();
				AirFlow airFlow = null;
				// Only blower, fan and inflow descriptors carry an AirFlow. Any other descriptor
				// leaves airFlow null and the surface is skipped.
				if(surfDesc instanceof BlowerSurfDesc)
					airFlow = ((BlowerSurfDesc)surfDesc).d_airFlow;
				else if(surfDesc instanceof FanSurfDesc)
					airFlow = ((FanSurfDesc)surfDesc).d_airFlow;
				else if(surfDesc instanceof InFlowSurfDesc)
					airFlow = ((InFlowSurfDesc)surfDesc).d_airFlow;
				
				if(airFlow == null)
					continue; 
				
				// Only atmospheric profiles have an origin height to compare. Other profile kinds
				// pass without a check.
				if(airFlow.d_profile instanceof AirFlow.AtmosphericProf){
					
					UnitDouble udZ0 = ((AirFlow.AtmosphericProf)airFlow.d_profile).d_origin;
					// The ground level is read from the field in the display length unit even when
					// its checkbox is unticked, and the profile origin is converted into the same
					// unit. For example, ground 2.0 with origin 1.5 warns, while origin 2.0 does
					// not because the test is strictly less than.
					double groundLevel = (Double)d_dfGroundLevel.getValue();
					double z0 = udZ0.getValue(d_lenUnit);
					
					if (z0 < groundLevel){
						
						String msg = String.format( 
							Intl.__("Warning: Ground Level above lowest atmospheric\nvelocity profile (%1$s, %2$s)."),
							s.getName(), udZ0.toString()); 
						
						// showWarn is not consulted for this warning. The dialog offers OK and
						// Cancel and names the surface and its origin.
						int choice = JOptionPane.showConfirmDialog(
							this, 
							msg, 
							Intl.__("Warning"), 
							JOptionPane.OK_CANCEL_OPTION, 
							JOptionPane.WARNING_MESSAGE);
						
						// Only Cancel returns false. OK, or closing the warning window, moves on
						// to the next surface, so several warnings can appear one after another.
						if ( choice == JOptionPane.CANCEL_OPTION)
							return false;
					} 
				}
			}		 
			
			return true;
		}
		
		/**
		 * Lays out five simple rows of checkbox, field and unit, then the wind and gravity rows,
		 * whose nested grids span three rows each.
		 */
		private void buildEnvironmentPanel(){

			d_envPanel.setLayout(new GridBagLayout());
			int NONE = GridBagConstraints.NONE;
			int W    = GridBagConstraints.WEST;
			int E    = GridBagConstraints.EAST;
			int C    = GridBagConstraints.CENTER;
			int NW   = GridBagConstraints.NORTHWEST;
		
			int row=0;		
			
			GridBagUtil.add(
				d_envPanel, d_cbSpecTMPA,
				0,row,1,1,
				12,12,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_envPanel, d_dfTMPA, 
				1,row,1,1,
				12,0,6,3,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_envPanel, new guiLabel(""+d_tempUnit),  
				2,row++,1,1,
				12,3,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_envPanel, d_cbSpecPRESSAMB,
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_envPanel, d_dfPRESSAMB,
				1,row,1,1,
				0,0,6,3,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_envPanel, new guiLabel(""+d_pressUnit), 
				2,row++,1,1,
				0,3,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_envPanel, d_cbAtmTempLapse,
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_envPanel, d_dfAtmTempLapse, 
				1,row,1,1,
				0,0,6,3,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_envPanel, new guiLabel(""+d_atmUnit), 
				2,row++,1,1,
				0,3,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_envPanel, d_cbRelHum,
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,W
			);					
			GridBagUtil.add(
				d_envPanel, d_dfRelHum,
				1,row,1,1,
				0,0,6,3,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
					d_envPanel, new guiLabel("%"), 
				2,row++,1,1,
				0,3,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_envPanel, d_cbGroundLevel,
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,W
			);					
			GridBagUtil.add(
					d_envPanel, d_dfGroundLevel,
				1,row,1,1,
				0,0,6,3,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
					d_envPanel, new guiLabel(""+d_lenUnit), 
				2,row++,1,1,
				0,3,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(				
				d_envPanel, d_cbSpecWIND,
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_velpan, new guiLabel(Intl.__("X dir")+":"),
				0,0,1,1,
				3,6,3,6,
				NONE,0.0,0.0,E
			);
			GridBagUtil.add(
				d_velpan, d_dfU0,
				1,0,1,1,
				3,6,3,6,
				NONE,0.0,0.0,C
			);
			GridBagUtil.add(
				d_velpan, new guiLabel(""+d_velUnit), 
				2,0,1,1,
				3,3,3,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_velpan, new guiLabel(Intl.__("Y dir")+":"),
				0,1,1,1,
				3,6,3,6,
				NONE,0.0,0.0,E
			);
			GridBagUtil.add(
				d_velpan, d_dfV0,
				1,1,1,1,
				3,6,3,6,
				NONE,0.0,0.0,C
			);
			GridBagUtil.add(
				d_velpan, new guiLabel(""+d_velUnit), 
				2,1,1,1,
				3,3,3,6,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_velpan, new guiLabel(Intl.__("Z dir")+":"),
				0,2,1,1,
				3,6,3,6,
				NONE,0.0,0.0,E
			);
			GridBagUtil.add(
				d_velpan, d_dfW0,
				1,2,1,1,
				3,6,3,6,
				NONE,0.0,0.0,C
			);
			GridBagUtil.add(
				d_velpan, new guiLabel(""+d_velUnit),
				2,2,1,1,
				3,3,3,6,
				NONE,0.0,0.0,W
			);
			// The velocity grid starts on the wind checkbox's row in column 1, spans two columns
			// and three rows, and uses a -12 left inset to sit close to the checkbox.
			GridBagUtil.add(
				d_envPanel, d_velpan,
				1,row,2,3,
				0,-12,6,6,
				NONE,0.0,0.0,NW
			);
			// Skips the three rows the velocity grid occupies, so the gravity checkbox lands below
			// it.
			row+=3;
			GridBagUtil.add(
					d_envPanel, d_cbSpecGravity,
					0,row,1,1,
					0,12,12,12,
					NONE,0.0,0.0,W
				);
			GridBagUtil.add(
					d_gravpan, new guiLabel(Intl.__("X dir")+":"),
					0,0,1,1,
					3,6,3,6,
					NONE,0.0,0.0,E
				);
			GridBagUtil.add(
					d_gravpan, d_dfGvecX,
					1,0,1,1,
					3,6,3,6,
					NONE,0.0,0.0,C
				);
			GridBagUtil.add(
					d_gravpan, new guiLabel(""+d_accelUnit), 
					2,0,1,1,
					3,6,3,6,
					NONE,0.0,0.0,W
				);
			GridBagUtil.add(
					d_gravpan, new guiLabel(Intl.__("Y dir")+":"),
					0,1,1,1,
					3,6,3,6,
					NONE,0.0,0.0,E
				);
			GridBagUtil.add(
					d_gravpan, d_dfGvecY,
					1,1,1,1,
					3,6,3,6,
					NONE,0.0,0.0,C
				);
			GridBagUtil.add(
					d_gravpan, new guiLabel(""+d_accelUnit), 
					2,1,1,1,
					3,6,3,6,
					NONE,0.0,0.0,W
				);
			GridBagUtil.add(
					d_gravpan, new guiLabel(Intl.__("Z dir")+":"),
					0,2,1,1,
					3,6,3,6,
					NONE,0.0,0.0,E
				);
			GridBagUtil.add(
					d_gravpan, d_dfGvecZ,
					1,2,1,1,
					3,6,3,6,
					NONE,0.0,0.0,C
				);
			GridBagUtil.add(
					d_gravpan, new guiLabel(""+d_accelUnit),
					2,2,1,1,
					3,6,3,6,
					NONE,0.0,0.0,W
				);
			// The gravity grid is placed like the velocity grid, with a 12-pixel bottom inset to
			// close the tab.
			GridBagUtil.add(
					d_envPanel, d_gravpan,
					1,row,2,3,
					0,-12,12,6,
					NONE,0.0,0.0,NW
				);
			GridBagUtil.addGlue(d_envPanel);
			
			// Each checkbox is linked to its field. Wind and gravity are linked to their whole
			// nested grids.
			LinkStatus.link(d_cbSpecTMPA,   new Component [] { d_dfTMPA }); 
			LinkStatus.link(d_cbSpecPRESSAMB, new Component [] { d_dfPRESSAMB }); 
			LinkStatus.link(d_cbAtmTempLapse, new Component [] { d_dfAtmTempLapse }); 
			LinkStatus.link(d_cbRelHum, 	  new Component [] { d_dfRelHum }); 
			LinkStatus.link(d_cbGroundLevel,  new Component [] { d_dfGroundLevel }); 
			LinkStatus.link(d_cbSpecWIND,	  new Component [] { d_velpan });
			LinkStatus.link(d_cbSpecGravity,  new Component [] { d_gravpan });	
 
		}
		
		/**
		 * Writes the environment section. A fresh default record supplies every value whose
		 * checkbox is unticked.
		 */
		public void saveData(SimParams.Environment env){
		
			// check if things have changed here   
			SimParams.Environment tempEnv = new SimParams(d_pyroMod.getSurfaceMgr()).getEnvironment();

			// atmospheric lapse rate 
			if(d_cbAtmTempLapse.isSelected())
				env.setAtmLapseRate(
					new UnitDouble(
						(Double)d_dfAtmTempLapse.getValue(), 
						d_atmUnit)); 
			else
				env.setAtmLapseRate(tempEnv.getAtmLapseRate());
			
			 
			//fields      
			if(d_cbSpecTMPA.isSelected())
				env.setAmbTemp(
					new UnitDouble(
						(Double)d_dfTMPA.getValue(), 
						d_tempUnit));  
			else
				env.setAmbTemp(tempEnv.getAmbTemp());
			
			if(d_cbSpecPRESSAMB.isSelected())
				env.setAmbPressure(
					new UnitDouble(
						(Double)d_dfPRESSAMB.getValue(), 
						d_pressUnit));
			else
				 env.setAmbPressure(tempEnv.getAmbPressure());
			
			// Relative humidity is stored as a bare double, with no unit conversion.
			if(d_cbRelHum.isSelected())
				env.setRelHumidity((Double)d_dfRelHum.getValue());
			else
				env.setRelHumidity(tempEnv.getRelHumidity());
			
			if(d_cbGroundLevel.isSelected())
				env.setGroundLevel(
					new UnitDouble(
						(Double)d_dfGroundLevel.getValue(), 
						d_lenUnit));
			else
				env.setGroundLevel(tempEnv.getGroundLevel());
			
			// Wind is stored as a single UnitPoint3D built from all three velocity fields in the
			// display velocity unit, and only when the wind box is ticked.
			if(d_cbSpecWIND.isSelected())
				 env.setAmbVel(
					new UnitPoint3D(
						(Double)d_dfU0.getValue(), 
						(Double)d_dfV0.getValue(), 
						(Double)d_dfW0.getValue(), 
						d_velUnit)); 
			else
				 env.setAmbVel(tempEnv.getAmbVel());
			
			// Gravity is handled like wind, with the acceleration unit, and only when the gravity
			// box is ticked.
			if(d_cbSpecGravity.isSelected())
				 env.setGravityAccel(
					new UnitPoint3D(
						(Double)d_dfGvecX.getValue(), 
						(Double)d_dfGvecY.getValue(), 
						(Double)d_dfGvecZ.getValue(),
						d_accelUnit)); 
			else
				 env.setGravityAccel(tempEnv.getGravityAccel()); 						
		}
		
		/**
		 * Fills the environment controls from the current record. A checkbox is ticked and its
		 * fields set only where the stored value differs from the fresh default.
		 */
		public void loadData(){

			SimParams.Environment env = d_pyroMod.getSimParams().getEnvironment(); 
			SimParams.Environment tempEnv = new SimParams(d_pyroMod.getSurfaceMgr()).getEnvironment(); 

			UnitDouble atmTempLapse = env.getAtmLapseRate(); 
			// When the stored value is null or equal to the default, the box is cleared and the
			// field keeps the value set at construction.
			if(atmTempLapse != null && !atmTempLapse.equals(tempEnv.getAtmLapseRate())){
				d_cbAtmTempLapse.setSelected(true);
				d_dfAtmTempLapse.setValue(atmTempLapse.getValue(d_atmUnit));
			}else
				d_cbAtmTempLapse.setSelected(false);
			
			
			UnitPoint3D iniVel = env.getAmbVel();
			// Vectors are compared as whole UnitPoint3D objects. A difference in any single
			// component ticks the box and refreshes all three fields.
			if(iniVel != null && !iniVel.equals(tempEnv.getAmbVel())){
				d_dfU0.setValue(iniVel.x(d_velUnit));
				d_dfV0.setValue(iniVel.y(d_velUnit));
				d_dfW0.setValue(iniVel.z(d_velUnit));
				d_cbSpecWIND.setSelected(true);
			}else
				d_cbSpecWIND.setSelected(false);
			
			UnitPoint3D grav = env.getGravityAccel();
			if( grav != null && !grav.equals(tempEnv.getGravityAccel())){
				d_dfGvecX.setValue(grav.x(d_accelUnit));
				d_dfGvecY.setValue(grav.y(d_accelUnit));
				d_dfGvecZ.setValue(grav.z(d_accelUnit));
				d_cbSpecGravity.setSelected(true);
			}else
				d_cbSpecGravity.setSelected(false);
			
			UnitDouble tmpa = env.getAmbTemp();
			if(tmpa != null && !tmpa.equals(tempEnv.getAmbTemp())){
				d_cbSpecTMPA.setSelected(true);
				d_dfTMPA.setValue(tmpa.getValue(d_tempUnit));
			}else
				d_cbSpecTMPA.setSelected(false);

			UnitDouble pressAmb = env.getAmbPressure();
			if(pressAmb != null && !pressAmb.equals(tempEnv.getAmbPressure())){
				d_cbSpecPRESSAMB.setSelected(true);
				d_dfPRESSAMB.setValue(pressAmb.getValue(d_pressUnit));
			}else
				d_cbSpecPRESSAMB.setSelected(false);
			
			double relHum = env.getRelHumidity();
			// Humidity is compared with exact double inequality, so any difference from the
			// default, however small, ticks the box.
			if(relHum != tempEnv.getRelHumidity()){
				d_cbRelHum.setSelected(true); 
				d_dfRelHum.setValue(relHum);
			}else
				d_cbRelHum.setSelected(false);		
			
			UnitDouble groundLevel = env.getGroundLevel();
			// Ground level is compared through theUtil.equal rather than by calling equals on the
			// stored value.
			if(!theUtil.equal(groundLevel, tempEnv.getGroundLevel())){
				d_cbGroundLevel.setSelected(true); 
				d_dfGroundLevel.setValue(groundLevel.getValue(d_lenUnit));
			}else
				d_cbGroundLevel.setSelected(false);		
		
		}
		
		public guiPanel getPanel(){ return d_envPanel; }
	}
	
	/**
	 * Tab for the porous floor flag and an optional cap on particles per mesh.
	 */
	private class ParticlePanel extends guiPanel{

		private final guiCheckBox      d_cbPorousFloor;
		private final guiCheckBox      d_cbMaxPartPerMesh;
		private final guiIntField      d_ifMaxPartPerMesh;
		private final PyroMod 			d_pyroMod; 
		private final guiPanel     d_partPanel;
		
		public ParticlePanel(PyroMod mod){
		
			d_pyroMod = mod;
			d_partPanel = new guiPanel();
			
			//check boxes
			d_cbMaxPartPerMesh  = new guiCheckBox(Intl.__("Max Particles per Mesh")+":");
			d_cbPorousFloor     = new guiCheckBox(Intl.__("Droplets Disappear at Floor"));
	
			//int field
			d_ifMaxPartPerMesh  = new guiIntField(
				(new SimParams(d_pyroMod.getSurfaceMgr())).getParticles().getMaxParticlesPerMesh(),
				SimParams.Particles.MAX_PARTICLES_PER_MESH);
	
			d_cbMaxPartPerMesh.addActionListener(new CheckedListener(d_ifMaxPartPerMesh));
			
			buildParticlePanel();
		}
	
		/**
		 * Lays out the porous floor checkbox on row 0, then the cap checkbox with its field on row
		 * 1.
		 */
		private void buildParticlePanel(){
	
			d_partPanel.setLayout(new GridBagLayout());
			
			int NONE = GridBagConstraints.NONE;
			int W    = GridBagConstraints.WEST;
			int NW   = GridBagConstraints.NORTHWEST;

			int row=0;
			GridBagUtil.add(
				d_partPanel, d_cbPorousFloor,
				0,row++,1,1,
				12,12,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_partPanel, d_cbMaxPartPerMesh, 
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_partPanel, d_ifMaxPartPerMesh, 
				1,row++,1,1,
				0,0,6,3,
				NONE,0.0,0.0,NW
			);
			GridBagUtil.addGlue(d_partPanel);	
			
			LinkStatus.link( d_cbMaxPartPerMesh, new Component [] { d_ifMaxPartPerMesh }); 
		}
		
		public guiPanel getPanel(){return d_partPanel;}
		
		/**
		 * Writes the particle section. The porous floor flag is always written from its checkbox.
		 */
		public void saveData(SimParams.Particles part){
	
			//fields		
			part.setPourousFloor(d_cbPorousFloor.isSelected());
			// The cap comes from the field only when its box is ticked. Otherwise the default cap
			// from another fresh SimParams is stored.
			if(d_cbMaxPartPerMesh.isSelected())
				part.setMaxParticlesPerMesh(d_ifMaxPartPerMesh.getValue());
			else
				part.setMaxParticlesPerMesh((new SimParams(d_pyroMod.getSurfaceMgr())).getParticles().getMaxParticlesPerMesh());			
		}
		
		public void loadData(){
			
			SimParams.Particles part = d_pyroMod.getSimParams().getParticles();
			
			d_cbPorousFloor.setSelected(part.isPourousFloor());
			int maxPart = part.getMaxParticlesPerMesh();
			// The box is ticked and the field set only when the stored cap differs from the
			// default.
			if( maxPart != new SimParams(d_pyroMod.getSurfaceMgr()).getParticles().getMaxParticlesPerMesh()){
				d_cbMaxPartPerMesh.setSelected(true);
				d_ifMaxPartPerMesh.setValue(maxPart);
		    }else
		    	d_cbMaxPartPerMesh.setSelected(false);
		}
	}
	
	/**
	 * Radiation tab. It is a plain class, not a guiPanel, and builds its whole layout in the
	 * constructor. Unlike the other tabs it has no default comparisons: every value is loaded and
	 * saved unconditionally.
	 */
	private class RadPanel  {
		
		private final PyroMod        d_pyroMod;
		private final UnitSystem     d_uSys;
		private final guiPanel       d_panel;
		/**
		 * Master switch. It is linked to every other control and label on this tab.
		 */
		private final guiCheckBox    d_radi;
		private final guiCheckBox    d_wideBand;
		private final guiCheckBox    d_addBands;
		private final guiIntField    d_radSolidAngs;
		private final guiIntField    d_radPolarAngs;
		private final guiIntField    d_tsInc;
		private final guiIntField    d_angInc;
		private final guiDoubleField d_srcTemp;
		private final guiDoubleField d_absorbC;
		private final guiDoubleField d_radLosFrac;
		private final guiConstUnitDoubleField d_dfPathLen;

        public RadPanel(PyroMod pyMod) {
        	
           d_pyroMod      = pyMod;
		   d_uSys           = EltaBex.getApp().getUnitSystem();
          
	       //check boxes
	       d_radi         = new guiCheckBox(Intl.__("Enable Radiation Transport Solver"));
	       d_wideBand     = new guiCheckBox(Intl.__("Use Wide Band Model (slower)"));
	       d_addBands     = new guiCheckBox(Intl.__("Use Additional Fuel Bands"));

	       // Initial field values come from a fresh default record. loadData replaces all of them
	       // with the stored values.
	       SimParams.RadiationTransport tempRad = new SimParams(d_pyroMod.getSurfaceMgr()).getRadiTransport(); 
		   
			//text boxes
			d_tsInc = new guiIntField(tempRad.getTimeStepInc(), 
			SimParams.RadiationTransport.TIME_STEP_RANGE);
			d_radSolidAngs = new guiIntField(tempRad.getNumSolidAngles(), 
			SimParams.RadiationTransport.ANGLE_NUM_RANGE);
			d_radPolarAngs = new guiIntField(tempRad.getNumPolarAngles(), 
			SimParams.RadiationTransport.ANGLE_NUM_RANGE);
			d_angInc = new guiIntField(tempRad.getAngleIncrement(), 
			SimParams.RadiationTransport.ANGLE_INCREMENT_RANGE);
			// The source temperature is shown in the display temperature unit, and its range is
			// converted into that unit.
			d_srcTemp = new guiDoubleField( 
				tempRad.getAssumedRadSourceTemp().getValue(d_uSys.getTempUnit()),
				SimParams.RadiationTransport.TEMPERATURE_RANGE.getDoubleRange(d_uSys.getTempUnit())
				);
			// The absorption coefficient starts from the default converted with
			// getAbsorptionCoefficientUnit, while its unit label and saveData use getKappa0Unit.
			d_absorbC = new guiDoubleField( tempRad.getConstAbsorptionCoef().getValue(
				d_uSys.getAbsorptionCoefficientUnit()));
			d_radLosFrac = new guiDoubleField(
					tempRad.getRadiativeLossFraction(),
					SimParams.RadiationTransport.RADIATIVE_FRACTION_RANGE
					);

			// The path length field carries only the display length unit, with no range. It
			// accepts empty input.
			d_dfPathLen = new guiConstUnitDoubleField(d_uSys.getLengthUnit());
			d_dfPathLen.setEmptyAllowed(true);
		       
	       //text labels
		   guiLabel labTsInc = new guiLabel(Intl.__("Time Step Increment")+":");
		   guiLabel labAngSkip = new guiLabel(Intl.__("Angle Increment")+":");
		   guiLabel labRadAngs = new guiLabel(Intl.__("Number of Solid Angles")+":");
		   guiLabel labPolarAngs = new guiLabel(Intl.__("Number of Polar Angles")+":");
		   guiLabel labSrcTemp = new guiLabel(Intl.__("Assumed Radiative Source Temp.")+":");
		   guiLabel labAbsorbC = new guiLabel(Intl.__("Constant Absorption Coefficient")+":");
		   guiLabel labRadLosFrac = new guiLabel(Intl.__("Radiative Loss Fraction")+":");
		   guiLabel labPathLen = new guiLabel(Intl.__("Path Length")+":");
		   
		   guiLabel uLabSrcTemp = new guiLabel(d_uSys.getTempUnit().toString());
		   guiLabel uLabAbsorbC = new guiLabel(d_uSys.getKappa0Unit().toString());
		   guiLabel uLabPathLen = new guiLabel(d_uSys.getLengthUnit().toString());
		 
		   // The labels and unit labels are linked to the master checkbox along with the input
		   // controls they describe.
		   LinkStatus.link(d_radi, new Component [] { 
			  d_wideBand,                           
			  d_addBands,                           
			  d_tsInc,                              
			  d_angInc,                             
			  d_radSolidAngs,                       
			  d_radPolarAngs,                       
			  d_srcTemp,                            
			  d_absorbC,                            
			  d_radLosFrac,
			  d_dfPathLen,
			  labTsInc,  
			  labAngSkip,  
			  labRadAngs,  
			  labPolarAngs,  
			  labSrcTemp,  
			  labAbsorbC,  
			  labRadLosFrac, 
			  labPathLen,
			  uLabSrcTemp, 
			  uLabAbsorbC, 
			  uLabPathLen
		   });

		   final int NONE  = GridBagConstraints.NONE;
		   final int WEST  = GridBagConstraints.WEST;

		   // The panel is created only after the linking above, with its own GridBagLayout passed
		   // in.
		   d_panel = new guiPanel( new GridBagLayout() );

			int row=0;
			// The three checkboxes span two columns each. The numeric rows below put the label in
			// column 0, the field in column 1 and any unit in column 2.
			GridBagUtil.add(
				d_panel, d_radi,    //comp
				0,row++,2,1,        //col, row, width, height
				12,12,6,12,         //top, left, bottom, right
				NONE,0.0,0.0,WEST   //fill, weightx, weighty, anchor
			);       
			GridBagUtil.add(
				d_panel, d_wideBand, 
				0,row++,2,1,
				0,12,6,12,
				NONE,0.0,0.0,WEST
			);       
			GridBagUtil.add(
				d_panel, d_addBands, 
				0,row++,2,1,
				0,12,12,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, labTsInc, 
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, d_tsInc, 
				1,row++,1,1,
				0,0,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, labAngSkip, 
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, d_angInc, 
				1,row++,1,1,
				0,0,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, labRadAngs, 
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, d_radSolidAngs, 
				1,row++,1,1,
				0,0,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, labPolarAngs, 
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, d_radPolarAngs, 
				1,row++,1,1,
				0,0,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, labSrcTemp, 
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, d_srcTemp, 
				1,row,1,1,
				0,0,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, uLabSrcTemp, 
				2,row++,1,1,
				0,0,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, labAbsorbC,
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, d_absorbC,
				1,row,1,1,
				0,0,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, uLabAbsorbC, 
				2,row++,1,1,
				0,0,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, labRadLosFrac, 
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, d_radLosFrac,
				1,row++,1,1,
				0,0,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, labPathLen, 
				0,row,1,1,
				0,12,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, d_dfPathLen, 
				1,row,1,1,
				0,0,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.add(
				d_panel, uLabPathLen, 
				2,row++,1,1,
				0,0,6,12,
				NONE,0.0,0.0,WEST
			);
			GridBagUtil.addGlue(
				d_panel
			);
        }
		
		public guiPanel getPanel(){ return d_panel; }
		
		/**
		 * Writes every radiation setting from its control, whether or not the master checkbox is
		 * ticked.
		 */
		public void saveData(SimParams.RadiationTransport radi) {
			
			Unit uTemp = d_uSys.getTempUnit(); 
			Unit uKappa = d_uSys.getKappa0Unit(); 
			Unit uLen = d_uSys.getLengthUnit();
			
			radi.setRadiationOn(d_radi.isSelected());
			radi.setNonGrayGasAssumption(d_wideBand.isSelected());
			radi.setIncludeExtraFuelBands(d_addBands.isSelected());
			radi.setNumSolidAngles(d_radSolidAngs.getValue());
			radi.setTimeStepInc(d_tsInc.getValue());
			radi.setAngleIncrement(d_angInc.getValue());
			// Temperature and absorption coefficient are wrapped with the display units by ud,
			// while the path length is stored as the field's own UnitDouble.
			radi.setAssumedRadSourceTemp(ud(d_srcTemp, uTemp));
			radi.setNumPolarAngles(d_radPolarAngs.getValue());
			radi.setConstAbsorptionCoef(ud(d_absorbC, uKappa));
			radi.setRadiativeLossFraction((Double)d_radLosFrac.getValue());
			radi.setRadCalcPathLen((UnitDouble)d_dfPathLen.getValue());
		}

		/**
		 * Wraps the field's current Double value in a UnitDouble with the given unit. No range
		 * check is done here.
		 */
		private UnitDouble ud(guiDoubleField field, Unit u) {
			return new UnitDouble((Double)field.getValue(), u);
		}
		
		/**
		 * Reads every radiation setting into the controls. Unit-bearing values are converted into
		 * the current display units before being shown.
		 */
		public void loadData() {
			
			Unit uTemp = d_uSys.getTempUnit(); 
			Unit uKappa = d_uSys.getKappa0Unit(); 
			Unit uLen = d_uSys.getLengthUnit();
			
			SimParams.RadiationTransport radi = d_pyroMod.getSimParams().getRadiTransport();
			
			d_radi.setSelected(radi.isRadiationOn());
			d_wideBand.setSelected(radi.isNonGrayGasAssumption());
			d_addBands.setSelected(radi.isIncludeExtraFuelBands());
			d_radSolidAngs.setValue(radi.getNumSolidAngles());
			d_tsInc.setValue(radi.getTimeStepInc());
			d_angInc.setValue(radi.getAngleIncrement());
			d_srcTemp.setValue(radi.getAssumedRadSourceTemp().getValue(uTemp));
			d_radPolarAngs.setValue(radi.getNumPolarAngles());
			d_absorbC.setValue(radi.getConstAbsorptionCoef().getValue(uKappa));
			d_radLosFrac.setValue(radi.getRadiativeLossFraction());
			d_dfPathLen.setValue(radi.getRadCalcPathLen());
		}		
	}
	
	/**
	 * Tab for solver switches, the Smagorinsky constant, CFL and Von Neumann regions, and the LES
	 * or DNS choice. A card panel shows the LES-only options when LES is selected.
	 */
	private class SimulatorPanel extends guiPanel{
		
		private final guiCheckBox    d_cbIsothermal;
		private final guiCheckBox	 d_cbGPFlameExt;
		private final guiCheckBox    d_cbSmag;
		private final guiCheckBox    d_cbCFLStability;
		private final guiCheckBox    d_cbVNStability;
		private final guiCheckBox    d_cbSchmidt;
		private final guiCheckBox    d_cbPrandtl;
		private final guiCheckBox	 d_cbNeglectBaroclinic;
		private final guiCheckBox	 d_cbPressureCorrection;
		private final guiDoubleField d_dfSmag;
		private final guiDoubleField d_dfCFLMin;
		private final guiDoubleField d_dfCFLMax;
		private final guiDoubleField d_dfVNMin;
		private final guiDoubleField d_dfVNMax;
		private final guiDoubleField d_dfSchmidt;
		private final guiDoubleField d_dfPrandtl;
		/**
		 * Holds only the two localized strings LES and DNS. The selected string is compared with
		 * equals in saveData and loadData.
		 */
		private final guiComboBox    d_cbSimulations;
		private final PyroMod		 d_pyroMod; 
		private final guiPanel		 d_simPanel; 
		private final guiPanel		 d_cardPanel;
		private final guiPanel		 d_card1;
		private final guiPanel		 d_card2;
		private final JPanel 		 d_cflPanel;
		private final JPanel 		 d_vonNeumannPanel;
		private final CardLayout 	 d_cards;
		/**
		 * These localized strings serve both as combo items and as CardLayout card names, so the
		 * selected item can be passed straight to show.
		 */
		private final String 		 LES;
		private final String 		 DNS;

		public SimulatorPanel(PyroMod mod){
		
			d_pyroMod = mod; 
			LES                = Intl.__("Large Eddy (LES)");
			DNS                = Intl.__("Direct Numerical (DNS)");
			d_cards            = new CardLayout();//card layout
			// Card 1 holds the LES-only controls. Card 2 is an empty panel, so choosing DNS shows
			// nothing below the separator.
			d_card1            = new guiPanel(new GridBagLayout());//card 1 panel for LES
			d_card2            = new guiPanel();//card 2 panel for DNS
			d_simPanel         = new guiPanel();
			d_cflPanel         = new JPanel(new GridBagLayout());
			d_vonNeumannPanel  = new JPanel(new GridBagLayout());
			d_cardPanel        = new guiPanel(d_cards);
			//check boxes
			d_cbIsothermal          = new guiCheckBox(Intl.__("Isothermal Calculation"));
			d_cbGPFlameExt          = new guiCheckBox(Intl.__("Include Gas Phase Flame Extinction"));
			d_cbSmag                = new guiCheckBox(Intl.__("Specify Smagorinsky Constant")+":");
			d_cbCFLStability        = new guiCheckBox(Intl.__("Specify CFL Region"));
			d_cbVNStability         = new guiCheckBox(Intl.__("Specify Von Neumann Region"));
			d_cbSchmidt             = new guiCheckBox(Intl.__("Specify Schmidt Number")+":");
			d_cbPrandtl             = new guiCheckBox(Intl.__("Specify Prandtl Number")+":");
			d_cbNeglectBaroclinic	= new guiCheckBox(Intl.__("Neglect Baroclinic Torque"));
			d_cbPressureCorrection  = new guiCheckBox(Intl.__("Enable Pressure Correction"));
			SimParams.Calculations tempCalc = new SimParams(d_pyroMod.getSurfaceMgr()).getCalculations(); 
			//text boxes
			d_dfSmag            = new guiDoubleField(tempCalc.getCsmag(),
					SimParams.Calculations.CSMAG_RANGE);
			// Each range array is read as index 0 for the minimum and index 1 for the maximum.
			// These fields are given no range of their own.
			d_dfCFLMin          = new guiDoubleField(tempCalc.getCflRange()[0]);
			d_dfCFLMax          = new guiDoubleField(tempCalc.getCflRange()[1]);
			d_dfVNMin           = new guiDoubleField(tempCalc.getVnRange()[0]);
			d_dfVNMax           = new guiDoubleField(tempCalc.getVnRange()[1]);
			d_dfSchmidt         = new guiDoubleField(tempCalc.getSchmidtNum(),
					SimParams.Calculations.SC_RANGE);
			d_dfPrandtl         = new guiDoubleField(tempCalc.getPrandtlNum(), 
					SimParams.Calculations.PR_RANGE);
			
			JTextField temp = new JTextField(6);
			d_dfCFLMin.setPreferredSize(temp.getPreferredSize());
			d_dfCFLMax.setPreferredSize(temp.getPreferredSize());
			d_dfVNMin.setPreferredSize(temp.getPreferredSize());
			d_dfVNMax.setPreferredSize(temp.getPreferredSize());
			
			//combo box
			d_cbSimulations = new guiComboBox( );
			// LES is added first, so it is selected until loadData chooses otherwise.
			d_cbSimulations.addItem(LES);
			d_cbSimulations.addItem(DNS);
			// Any selection change shows the card named by the selected string.
			d_cbSimulations.addItemListener( new ItemListener(){
				
				public void itemStateChanged(ItemEvent e)
				{ d_cards.show(d_cardPanel, 
					(String)d_cbSimulations.getSelectedItem()); }
			});
			
			d_cbSmag.addActionListener(new CheckedListener(d_dfSmag));
			// The CFL and Von Neumann checkboxes move focus to the Min field only.
			d_cbCFLStability.addActionListener(new CheckedListener(d_dfCFLMin));
			d_cbVNStability.addActionListener(new CheckedListener(d_dfVNMin));
			d_cbSchmidt.addActionListener(new CheckedListener(d_dfSchmidt));
			d_cbPrandtl.addActionListener(new CheckedListener(d_dfPrandtl));
			
			buildSimPanel();
		}
	
		/**
		 * Lays out the switches, the Smagorinsky row and two region rows whose Min and Max grids
		 * span two rows each. Below them come the simulation type combo, a separator and the card
		 * panel.
		 */
		private void buildSimPanel(){
			d_simPanel.setLayout(new GridBagLayout());
			int NONE = GridBagConstraints.NONE;
			int H    = GridBagConstraints.HORIZONTAL;
			int W    = GridBagConstraints.WEST;
			int E    = GridBagConstraints.EAST;
			int C    = GridBagConstraints.CENTER;
			int NW   = GridBagConstraints.NORTHWEST;

			int row=0;
			
			GridBagUtil.add(
				d_simPanel, d_cbIsothermal, 
				0,row++,3,1,
				12,12,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_simPanel, d_cbGPFlameExt, 
				0,row++,3,1,
				0,12,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_simPanel, d_cbPressureCorrection, 
				0,row++,3,1,
				0,12,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_simPanel, d_cbSmag, 
				0,row,2,1,
				0,12,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_simPanel, d_dfSmag,
				2,row++,1,1,
				0,0,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_simPanel, d_cbCFLStability,
				0,row,1,1,
				0,12,12,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_cflPanel, new guiLabel(Intl.__("Min")+":"),
				0,0,1,1,
				3,6,3,6,
				NONE,0.0,0.0,E
			);
			GridBagUtil.add(
				d_cflPanel, d_dfCFLMin,
				1,0,1,1,
				3,6,3,6,
				NONE,0.0,0.0,C
			);
			GridBagUtil.add(
				d_cflPanel, new guiLabel(Intl.__("Max")+":"),
				0,1,1,1,
				3,6,3,6,
				NONE,0.0,0.0,E
			);
			GridBagUtil.add(
				d_cflPanel, d_dfCFLMax,
				1,1,1,1,
				3,6,3,6,
				NONE,0.0,0.0,C
			);
			// The CFL grid starts on the checkbox's row in column 1 and spans two columns and two
			// rows. The -1 left inset nudges it toward the checkbox.
			GridBagUtil.add(
				d_simPanel, d_cflPanel,
				1,row,2,2,
				0,-1,12,6,
				NONE,0.0,0.0,NW
			);
	
			// Skips the two rows the CFL grid occupies before placing the Von Neumann row.
			row+=2;
			GridBagUtil.add(
				d_simPanel, d_cbVNStability,
				0,row,1,1,
				0,12,12,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_vonNeumannPanel, new guiLabel(Intl.__("Min")+":"),
				0,0,1,1,
				3,6,3,6,
				NONE,0.0,0.0,E
			);
			GridBagUtil.add(
				d_vonNeumannPanel, d_dfVNMin, 
				1,0,1,1,
				3,6,3,6,
				NONE,0.0,0.0,C
			);
			GridBagUtil.add(
				d_vonNeumannPanel, new guiLabel(Intl.__("Max")+":"),
				0,1,1,1,
				3,6,3,6,
				NONE,0.0,0.0,E
			);
			GridBagUtil.add(
				d_vonNeumannPanel, d_dfVNMax,
				1,1,1,1,
				3,6,3,6,
				NONE,0.0,0.0,C
			);         
			GridBagUtil.add(
				d_simPanel, d_vonNeumannPanel,
				1,row,2,2,
				0,-1,12,6,
				NONE,0.0,0.0,NW
			);
			
			row+=2;
			GridBagUtil.add(
				d_simPanel, new guiLabel(Intl.__("Simulation Type")+":"), 
				0,row,1,1,
				6,12,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_simPanel, d_cbSimulations,
				1,row++,2,1,
				6,0,6,12,
				NONE,0.0,0.0,E
			);
			GridBagUtil.add(
				d_simPanel, new JSeparator(JSeparator.HORIZONTAL),
				0,row++,3,1,
				0,12,6,12,
				H,0.0,0.0,C
			);
			
			// Card 1 rows continue from the outer row counter. These positions are inside card 1's
			// own grid, so only their relative order affects the layout.
			GridBagUtil.add(
				d_card1, d_cbNeglectBaroclinic,
				0,row++,2,1,
				0,30,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_card1, d_cbSchmidt,
				0,row,2,1,
				0,30,6,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_card1, d_dfSchmidt,
				2,row++,1,1,
				0,12,6,12,
				NONE,0.0,0.0,E
			);
			GridBagUtil.add(
				d_card1, d_cbPrandtl,
				0,row,2,1,
				0,30,12,12,
				NONE,0.0,0.0,W
			);
			GridBagUtil.add(
				d_card1, d_dfPrandtl,
				2,row++,1,1,
				0,12,12,12,
				NONE,0.0,0.0,E
			);
			
			//card panel
			d_cardPanel.add(d_card1, LES);
			d_cardPanel.add(d_card2, DNS);
	
			// The card panel spans all three columns below the separator, anchored to the
			// top-left.
			GridBagUtil.add(
				d_simPanel, d_cardPanel,
				0,row,3,3,
				0,0,0,0,
				NONE,0.0,0.0,NW
			);
			GridBagUtil.addGlue(d_simPanel);
			LinkStatus.link(d_cbSmag,   new Component [] { d_dfSmag }); 
			LinkStatus.link(d_cbSchmidt, new Component [] { d_dfSchmidt }); 
			LinkStatus.link(d_cbPrandtl, new Component [] { d_dfPrandtl }); 
			LinkStatus.link(d_cbCFLStability, new Component [] { d_cflPanel }); 
			LinkStatus.link(d_cbVNStability, new Component [] { d_vonNeumannPanel }); 
		}
		
		/**
		 * Writes the calculation section. The three switches are always written, and the other
		 * values fall back to the defaults of a fresh record.
		 */
		public void saveData(SimParams.Calculations calc){

			// check if things have changed here 
			SimParams.Calculations tempCalc = new SimParams(d_pyroMod.getSurfaceMgr()).getCalculations(); 

			calc.setCalcIsothermal(d_cbIsothermal.isSelected());
			calc.setGPFlameExtinction(d_cbGPFlameExt.isSelected());
			calc.setPressureCorrection(d_cbPressureCorrection.isSelected());
			if (d_cbSmag.isSelected())
				calc.setCsmag((Double)d_dfSmag.getValue());
			else
				calc.setCsmag(tempCalc.getCsmag());			
			
			// The range is written as a pair: both fields when the box is ticked, otherwise both
			// default bounds.
			if (d_cbCFLStability.isSelected())
				calc.setCflRange(
					(Double)d_dfCFLMin.getValue(), 
					(Double)d_dfCFLMax.getValue());
			else
				calc.setCflRange(
					tempCalc.getCflRange()[0],
					tempCalc.getCflRange()[1]);
		
			if (d_cbVNStability.isSelected())
				calc.setVnRange(
					(Double)d_dfVNMin.getValue(), 
					(Double)d_dfVNMax.getValue());
			else
				calc.setVnRange(
					tempCalc.getVnRange()[0],
					tempCalc.getVnRange()[1]);
		
			// Schmidt and Prandtl numbers are taken from their fields only under LES with the box
			// ticked. Under DNS the defaults are stored even if the boxes remain ticked on the
			// hidden card.
			if(d_cbSimulations.getSelectedItem().equals(LES) && d_cbSchmidt.isSelected())
				calc.setSchmidtNum((Double)d_dfSchmidt.getValue());
			else
				calc.setSchmidtNum(tempCalc.getSchmidtNum());
			if(d_cbSimulations.getSelectedItem().equals(LES) && d_cbPrandtl.isSelected())
				calc.setPrandtlNum((Double)d_dfPrandtl.getValue());
			else
				calc.setPrandtlNum(tempCalc.getPrandtlNum());
			// calcDNS is true exactly when the DNS string is selected.
			calc.setCalcDNS(d_cbSimulations.getSelectedItem().equals(DNS));
			// Baroclinic correction is true only under LES with "Neglect" unticked. Under DNS it
			// is always stored as false.
			if(d_cbSimulations.getSelectedItem().equals(LES) 
				&& !d_cbNeglectBaroclinic.isSelected())
				calc.setCorrectBaroclinicTorque(true);
			else
				calc.setCorrectBaroclinicTorque(false);
		}
		
		/**
		 * Fills the calculation controls from the current record, using a fresh default record to
		 * decide which checkboxes to tick.
		 */
		public void loadData(){

			SimParams.Calculations tempCalc = 
				new SimParams(d_pyroMod.getSurfaceMgr()).getCalculations(); 
			SimParams.Calculations calc   = d_pyroMod.getSimParams().getCalculations(); 
			
			d_cbIsothermal.setSelected(calc.calcIsothermal());
			d_cbGPFlameExt.setSelected(calc.getGPFlameExtinction());
			d_cbPressureCorrection.setSelected(calc.getPressureCorrection());
	        
			// The combo is set before the LES test below. Changing the selection fires the item
			// listener, which shows the matching card.
			boolean dns = calc.calcDNS();
			if (dns)
				d_cbSimulations.setSelectedItem(DNS);
			else 
				d_cbSimulations.setSelectedItem(LES);
			
			double smag = calc.getCsmag();
			if(smag != tempCalc.getCsmag()){
				d_cbSmag.setSelected(true);
				d_dfSmag.setValue(smag);
			}else
				d_cbSmag.setSelected(false);	
			
			double[] cfl = calc.getCflRange();
			// The region box is ticked when either bound differs from the default. For example,
			// default (a, b) against stored (a, c) ticks it and sets both fields.
			if(cfl[0] != tempCalc.getCflRange()[0]
			  || cfl[1] != tempCalc.getCflRange()[1]){
				d_cbCFLStability.setSelected(true);
				d_dfCFLMin.setValue(cfl[0]);
				d_dfCFLMax.setValue(cfl[1]);
			}else
				d_cbCFLStability.setSelected(false);	
			
			double[] vn = calc.getVnRange();
			if(vn[0] != tempCalc.getVnRange()[0]
			  || vn[1] != tempCalc.getVnRange()[1]){
				d_cbVNStability.setSelected(true);
				d_dfVNMin.setValue(vn[0]);
				d_dfVNMax.setValue(vn[1]);
			}else
				d_cbVNStability.setSelected(false);		
	        // The neglect checkbox is the inverse of the stored flag, whatever the simulation
	        // type.
	        d_cbNeglectBaroclinic.setSelected(!calc.isCorrectBaroclinicTorque());	
			// Schmidt and Prandtl are read only under LES. Under DNS their checkboxes keep
			// whatever state they already had.
			if(d_cbSimulations.getSelectedItem().equals(LES)){	
				double schmidt = calc.getSchmidtNum();
				if(schmidt != tempCalc.getSchmidtNum()){
					d_cbSchmidt.setSelected(true);
					d_dfSchmidt.setValue(schmidt);
				}else
					d_cbSchmidt.setSelected(false);
				
				double prandtl = calc.getPrandtlNum();
				if(prandtl != tempCalc.getPrandtlNum()){
					d_cbPrandtl.setSelected(true);
					d_dfPrandtl.setValue(prandtl);
				}else
					d_cbPrandtl.setSelected(false);	
			} 
		}
		
		/**
		 * Rejects Min greater than Max for either region. An empty field skips that check and
		 * equal values pass; for example, CFL 0.8 to 1.0 is accepted and 1.2 to 1.0 is not.
		 * The enclosing dialog is the parent of any warning.
		 */
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!d_dfCFLMax.isEmpty() && !d_dfCFLMin.isEmpty() && 
				((Double)d_dfCFLMin.getValue() > (Double)d_dfCFLMax.getValue()))
				return guiUtil.invalidateFld(SimulationPropertiesDlg.this, showWarn, allowModify, d_dfCFLMin, 
					Intl.__("Min must be less than or equal to Max")+".");
			if (!d_dfVNMax.isEmpty() && !d_dfVNMin.isEmpty() && 
				((Double)d_dfVNMin.getValue() > (Double)d_dfVNMax.getValue()))
				return guiUtil.invalidateFld(SimulationPropertiesDlg.this, showWarn, allowModify, d_dfVNMin, 
					Intl.__("Min must be less than or equal to Max")+".");
			return true; 
		}
		
		public guiPanel getPanel(){ return d_simPanel; }
	}
	
	/**
	 * Action listener that requests focus for one field each time its checkbox fires, whether it
	 * is being ticked or unticked. Grouped fields are given their first field.
	 */
	public class CheckedListener implements ActionListener {
		
		private guiValueField d_field;
		public CheckedListener(guiValueField gvf){d_field = gvf;}

		public void actionPerformed(ActionEvent ae){
			// requestFocusInWindow asks for focus within the window only, and Swing may refuse it,
			// for example when the field cannot take focus.
			d_field.requestFocusInWindow();
		}
	}
	
	private void addDefault(){
	}
}
