/*
 * Edits application preferences in a modal dialog: FDS file formatting, executable paths, post-run
 * and parallel options, hardware drawing switches, autosave and record preview. The constructor
 * builds every control, lays them out in one GridBagLayout and then fills them with loadValues, so
 * the stored preferences are shown from the start. doModal writes the controls back through
 * saveData only for an OK or Apply result, then fires a model-changed event. Executable paths are
 * handled by ExeFileChooserPanel, which pairs a preference key with a read-only text field and a
 * browse button and loads and saves its own value.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.filechooser.FileFilter;

import org.jscience.physics.units.NonSI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.io.fds.FDSRenderProps;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.io.ExampleFileFilter;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;

/*********************************************************************************************************************
 * This frame displays preferences for EltaBex.
 ********************************************************************************************************************/
public class PreferencesDialog extends guiDialog
    {
    /**
     * Taken from the running application in the constructor and used only in saveData to announce
     * the change.
     */
    private final PyroMod d_pyroMod;

    private final guiCheckBox     d_easyReadFormatBox;

    /**
     * Eight path choosers, four for 32-bit and four for 64-bit executables; only one set is laid
     * out, but all eight load and save.
     */
    private final ExeFileChooserPanel d_svExe;
    private final ExeFileChooserPanel d_fdsExe;
    private final ExeFileChooserPanel d_mpiFDSExe;
    private final ExeFileChooserPanel d_openMpFdsExe;
    private final ExeFileChooserPanel d_svExe_x64;
    private final ExeFileChooserPanel d_fdsExe_x64;
    private final ExeFileChooserPanel d_mpiFDSExe_x64;
    private final ExeFileChooserPanel d_openMpFdsExe_x64;
    private final guiCheckBox         d_runSV;

    private final guiRadioButton d_parallelUseOpenMp;
    private final guiRadioButton d_parallelUseMpi;
    
    private final guiCheckBox d_useFastColorRedraws;
    private final guiCheckBox d_useFastDepthRedraws;
    private final guiCheckBox d_useVertexBuffers;

    private final guiCheckBox          d_autosave;
    private final guiUnitDoubleField   d_autosaveInterval;
    private final guiCheckBox          d_recordPreview;

    /**
     * Loaded once, when the class is initialised, through the system class loader, and shared by
     * every browse button.
     */
    private static final Icon OPEN_ICON = new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/Open16.gif"));
	
/*********************************************************************************************************************
 * Constructor
 ********************************************************************************************************************/
    public PreferencesDialog()
        {
        super(Application.getApp().getActiveFrame(), Intl.__("Preferences"), BUTTON_OK | BUTTON_CANCEL);

        // The cast throws ClassCastException if the running application is not an EltaBex.
        EltaBex pySim = (EltaBex)Application.getApp();
        d_pyroMod = pySim.getMediator();

        guiPanel dlgPanel = this.getDialogPane();
        dlgPanel.setLayout(new GridBagLayout());
        
		TitleSeparator fileFormatLabel = new TitleSeparator(Intl.__("FDS File Format"));
		d_easyReadFormatBox = new guiCheckBox(Intl.__("Format FDS file for easy reading"));
		
		// 32 bit executables
		
		d_svExe = new ExeFileChooserPanel(this, "SVLocation", Intl.__("Smokeview Location:"));
        // The second argument is the preference key the panel reads and writes, so it must match
        // the key the rest of the program uses for that executable.
        d_fdsExe = new ExeFileChooserPanel(this, "FDSLocation", Intl.__("FDS 5 Location:"));
        d_mpiFDSExe = new ExeFileChooserPanel(this, "FDSMPILocation", Intl.__("MPI FDS 5 Location:"));
        d_openMpFdsExe = new ExeFileChooserPanel(this, "FDSOPENMPLocation", Intl.__("OpenMP FDS 5 Location:"));
		
		// 64 bit executables
		
        d_svExe_x64 = new ExeFileChooserPanel(this, "SVLocation_x64", Intl.__("Smokeview Location:"));
        d_fdsExe_x64 = new ExeFileChooserPanel(this, "FDSLocation_x64", Intl.__("FDS 5 Location (x64):"));
        d_mpiFDSExe_x64 = new ExeFileChooserPanel(this, "FDSMPILocation_x64", Intl.__("MPI FDS 5 Location (x64):"));
        d_openMpFdsExe_x64 = new ExeFileChooserPanel(this, "FDSOPENMPLocation_x64", Intl.__("OpenMP FDS 5 Location (x64):"));
			
		TitleSeparator fdsRunLabel = new TitleSeparator(Intl.__("FDS Execution"));
        // Checked by default; loadValues changes it only when a RunSV preference exists.
        d_runSV = new guiCheckBox(Intl.__("Run Smokeview when FDS simulation completes"), true);

        guiLabel parallelOptionLabel = new guiLabel(Intl.__("Parallel Simulations Use:"));
        d_parallelUseOpenMp = new guiRadioButton(Intl.__("OpenMP"), false);
        // MPI starts selected; this default stays when no FDSParallelUseMpi preference is stored.
        d_parallelUseMpi    = new guiRadioButton(Intl.__("MPI"), true);

        // Grouping the two radio buttons makes choosing one clear the other.
        ButtonGroup bg = new ButtonGroup();
        bg.add(d_parallelUseOpenMp);
        bg.add(d_parallelUseMpi);

        // Zero gaps in the flow layout, so the 12-pixel strut is the only space between the two
        // buttons.
        guiPanel parallelRbPanel = new guiPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        parallelRbPanel.add(d_parallelUseMpi);
        parallelRbPanel.add(Box.createHorizontalStrut(12));
        parallelRbPanel.add(d_parallelUseOpenMp);
        
        TitleSeparator hardwareDrawingLabel = new TitleSeparator(Intl.__("Hardware Drawing Options"));
        d_useFastColorRedraws = new guiCheckBox(Intl.__("Hardware accelerated drawing (uncheck if there are display problems)"), false);
        d_useFastDepthRedraws = new guiCheckBox(Intl.__("Hardware accelerated 3D editing (only available on some hardware)"), false); 
        d_useVertexBuffers = new guiCheckBox(Intl.__("Hardware accelerated vertex buffers (available on most hardware)"));

        // When the user clears the color box, the depth box is cleared too, so one click cannot
        // turn color drawing off while leaving depth editing saved as on; loadValues sets both
        // boxes directly from their preferences.
        LinkStatus.link(d_useFastColorRedraws, new Component[]{d_useFastDepthRedraws});
        d_useFastColorRedraws.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent evt)
                {
                if (!d_useFastColorRedraws.isSelected())
                    {
                    d_useFastDepthRedraws.setSelected(false);
                    }
                }
            });
        
        TitleSeparator autosaveLabel = new TitleSeparator(Intl.__("Options"));
        d_autosave = new guiCheckBox(Intl.__("Autosave:"));
        // A ten-minute default, shown until loadValues replaces the text with the stored
        // AutosaveInterval.
        UnitDouble tenMin = new UnitDouble(10.0, NonSI.MINUTE);
        UnitDoubleVR aboveOneMin = UnitDoubleVR.above(new UnitDouble(0.0, NonSI.MINUTE), false);
        d_autosaveInterval = new guiUnitDoubleField(tenMin, aboveOneMin);
        LinkStatus.link(d_autosave, new Component[]{d_autosaveInterval});
        d_recordPreview = new guiCheckBox(Intl.__("Record Preview"));
	
        // Decides which of the two executable sets is put on the panel; the choice is fixed for
        // the dialog's lifetime.
        boolean is64Bit = EltaBex.is64BitVM();

        // Running row index: each add that ends a row advances it, so with every line present the
        // rows come out as file format 0 and 1, execution header 2, the four executable rows 3 to
        // 6, Run Smokeview 7, parallel choice 8, drawing header 9, its three boxes 10 to 12,
        // Options header 13, autosave 14 and Record Preview 15.
        int row = 0;

		GridBagUtil.add(dlgPanel, fileFormatLabel,      0, row++, 9, 1, 0,  0,  6, 6, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
		GridBagUtil.add(dlgPanel, d_easyReadFormatBox,  0, row++, 2, 1, 0, 12,  6, 6, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);

		GridBagUtil.add(dlgPanel, fdsRunLabel,          0, row++, 9, 1, 12, 0,  6, 6, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
		
		// addToPanel fills one row and returns the next free index; in both branches of the
		// conditional the result is assigned back to row, so the following rows do not overlap.
		row = is64Bit ? d_fdsExe_x64.addToPanel(dlgPanel, row) : d_fdsExe.addToPanel(dlgPanel, row);
		row = is64Bit ? d_mpiFDSExe_x64.addToPanel(dlgPanel, row) : d_mpiFDSExe.addToPanel(dlgPanel, row);
		row = is64Bit ? d_openMpFdsExe_x64.addToPanel(dlgPanel, row) : d_openMpFdsExe.addToPanel(dlgPanel, row);
		row = is64Bit ? d_svExe_x64.addToPanel(dlgPanel, row) : d_svExe.addToPanel(dlgPanel, row);
		
		GridBagUtil.add(dlgPanel, d_runSV,              0, row++, 2, 1, 0, 12,  6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		
        // The label uses row without increment; the radio panel on the same row advances it.
        GridBagUtil.add(dlgPanel, parallelOptionLabel,  0, row, 1, 1, 0, 12,  6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(dlgPanel, parallelRbPanel,      1, row++, 1, 1, 0, 0,  6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); 
        
        GridBagUtil.add(dlgPanel, hardwareDrawingLabel, 0, row++, 9, 1, 12, 0,   6, 6, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
        GridBagUtil.add(dlgPanel, d_useFastColorRedraws,0, row++, 9, 1, 0, 12,   6, 6, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(dlgPanel, d_useFastDepthRedraws,0, row++, 9, 1, 0, 12,   6, 6, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(dlgPanel, d_useVertexBuffers,   0, row++, 9, 1, 0, 12,   6, 6, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.WEST);
        
        // The shorter add calls rely on GridBagUtil defaults for fill, weights and anchor.
        GridBagUtil.add(dlgPanel, autosaveLabel,        0, row++, 9, 1, 12, 0,   6, 6);
        GridBagUtil.add(dlgPanel, d_autosave,           0, row, 1, 1, 0, 12,   6, 6);
        GridBagUtil.add(dlgPanel, d_autosaveInterval,   1, row++, 1, 1, 0, 6,   6, 6, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);
        GridBagUtil.add(dlgPanel, d_recordPreview,      0, row, 2, 1, 0, 12,   6, 6);
        
        // Runs last because it writes into every control created above.
        loadValues();
        }

/*********************************************************************************************************************
 * Executes the dialog and saves the values when it is confirmed.
 *
 * @return the pressed button
 ********************************************************************************************************************/
    @Override
    public int doModal()
        {
        // Blocks until the dialog closes; the button code decides whether anything is written.
        int result = super.doModal();
        
        // Only BUTTON_OK and BUTTON_APPLY save. Any other result leaves the stored preferences
        // untouched.
        if (result == BUTTON_OK || result == BUTTON_APPLY)
            {
            saveData();
            }

        return(result);
        }

/*********************************************************************************************************************
 * Loads GUI from the stored preferences.
 ********************************************************************************************************************/
    public void loadValues()
        {
        // Reads from the same application object and render properties that saveData writes to, so
        // the two methods mirror each other key by key.
        EltaBex pySim = EltaBex.getApp();
        FDSRenderProps props = pySim.getFDSRenderProps();

        d_easyReadFormatBox.setSelected(props.getEasyReadFormat());

		// Every chooser loads, including the set not shown, so saving later writes the hidden
		// paths back unchanged.
		d_fdsExe.load(pySim);
		d_mpiFDSExe.load(pySim);
		d_openMpFdsExe.load(pySim);
		d_svExe.load(pySim);
		
		d_fdsExe_x64.load(pySim);
		d_mpiFDSExe_x64.load(pySim);
		d_openMpFdsExe_x64.load(pySim);
		d_svExe_x64.load(pySim);
		
		// The raw string is checked first so that a missing RunSV entry keeps the constructor
		// default instead of whatever getBooleanPreference yields for an absent key.
		String runSVPref = pySim.getPreference("RunSV");
		if (runSVPref != null)
			{
			boolean runSV = pySim.getBooleanPreference("RunSV");
			d_runSV.setSelected(runSV);
			}
        
        String parallelUseMpiPref = pySim.getPreference("FDSParallelUseMpi");
        if (parallelUseMpiPref != null)
            {
            boolean parallelUseMpi = pySim.getBooleanPreference("FDSParallelUseMpi");
            d_parallelUseMpi.setSelected(parallelUseMpi);
            // Both buttons are set explicitly; the group alone would not clear OpenMP when MPI is
            // set to false.
            d_parallelUseOpenMp.setSelected(!parallelUseMpi);
            }

        // Unlike RunSV and FDSParallelUseMpi, these flags are read without a presence check.
        boolean useFastRedraws = pySim.getBooleanPreference("EnableColorBufferDrawing");
        d_useFastColorRedraws.setSelected(useFastRedraws);

        boolean useFastEditing = pySim.getBooleanPreference("EnableDepthBufferDrawing");
        d_useFastDepthRedraws.setSelected(useFastEditing);
        
        boolean useVertexBuffers = pySim.getBooleanPreference("UseVertexBuffers");
        d_useVertexBuffers.setSelected(useVertexBuffers);
        
        boolean useAutosave = pySim.getBooleanPreference("UseAutosave");
        d_autosave.setSelected(useAutosave);
        // The stored interval is a minutes value written by saveData, placed into the field as
        // text.
        String autosaveIntervalstr = pySim.getPreference("AutosaveInterval");
        d_autosaveInterval.setText(autosaveIntervalstr);
        d_recordPreview.setSelected(pySim.getBooleanPreference("EnableRecordPreview"));
        }

/*********************************************************************************************************************
 * Saves the dialog values to the preferences and notifies the model.
 ********************************************************************************************************************/
    private void saveData()
        {
        // Writes every control, whether or not it changed, with the same keys that loadValues
        // reads.
        EltaBex pySim = EltaBex.getApp();
        FDSRenderProps props = pySim.getFDSRenderProps();
        
    	props.setEasyReadFormat(d_easyReadFormatBox.isSelected());

		// A chooser whose preference was missing at load time writes an empty string here.
		d_fdsExe.save(pySim);
		d_mpiFDSExe.save(pySim);
		d_openMpFdsExe.save(pySim);
		d_svExe.save(pySim);
		
		d_fdsExe_x64.save(pySim);
		d_mpiFDSExe_x64.save(pySim);
		d_openMpFdsExe_x64.save(pySim);
		d_svExe_x64.save(pySim);

        pySim.setBooleanPreference("RunSV", d_runSV.isSelected());
        // Only the MPI button is stored; the OpenMP choice is its negation when loading.
        pySim.setBooleanPreference("FDSParallelUseMpi", d_parallelUseMpi.isSelected());
        
        pySim.setBooleanPreference("EnableColorBufferDrawing", d_useFastColorRedraws.isSelected());
        pySim.setBooleanPreference("EnableDepthBufferDrawing", d_useFastDepthRedraws.isSelected());
        
        pySim.setBooleanPreference("UseVertexBuffers", d_useVertexBuffers.isSelected());
        
        pySim.setBooleanPreference("UseAutosave", d_autosave.isSelected());
        pySim.setBooleanPreference("EnableRecordPreview", d_recordPreview.isSelected());
        // The field may hold another time unit; the value is converted to minutes before storing,
        // so two hours would be saved as the string "120.0".
        UnitDouble interval = d_autosaveInterval.getValue();
        double intervalMins = UnitDouble.convert(interval.getValueNoUnit(), interval.getUnit(), NonSI.MINUTE);
        pySim.setPreference("AutosaveInterval", Double.toString(intervalMins));

        // Fired after every preference is written, so listeners that react to EVT_MODEL_CHANGED
        // read the new values.
        d_pyroMod.getEvents().changed(d_pyroMod, new Object[]{PyroMod.EVT_MODEL_CHANGED});
        }

    
    
/****************************************************************************************************
 * A convenience class used to manage a file chooser panel for an FDS executable.
 ***************************************************************************************************/
    static class ExeFileChooserPanel
        {
        private final guiLabel        d_label;
        private final guiTextField    d_locationTF;
        private final JButton         d_locationBtn;
        /**
         * Key under which this panel's path is read and written.
         */
        private final String          d_preferenceKey;

        /**
         * Builds the controls only; addToPanel places them, and load must run before the field
         * shows a stored path.
         */
        public ExeFileChooserPanel(final guiDialog parent, String prefKey, String desc)
            {
            d_preferenceKey = prefKey;
            d_label = new guiLabel(desc);

            d_locationTF = new guiTextField();
            // Not editable, so the path changes only through the browse button or load.
            d_locationTF.setEditable(false);
            d_locationTF.setColumns(30);

            // The button opens the chooser owned by the given parent dialog.
            d_locationBtn = new JButton(OPEN_ICON);
            d_locationBtn.addActionListener(new ActionListener()
                {
                @Override
                public void actionPerformed(ActionEvent evt)
                    {
                    getFile(parent);
                    }
                });
            }
        
        
        /**
         * Puts label, path field and button in columns 0, 1 and 2 of a single row; a call with
         * beginRow 3 returns 4.
         */
        public int addToPanel(guiPanel panel, int beginRow)
            {
            int row = beginRow;
            
            GridBagUtil.add(panel, this.d_label, 0, row, 1, 1, 0, 12, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(panel, this.d_locationTF, 1, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
            // Only the path field takes extra width, so it grows while label and button keep their
            // size.
            GridBagUtil.add(panel, this.d_locationBtn, 2, row++, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0, GridBagConstraints.WEST);

            return row;
            }
        

        /****************************************************************************************************
         * Provides GUI to get a new file.
         * 
         * @param parent   dialog that owns the file chooser
         ***************************************************************************************************/
        public void getFile(guiDialog parent)
            {
            // A new chooser each time, offering an exe filter that starts selected and an
            // all-files option, and requiring the chosen file to exist.
            guiFileChooser fileChooser = new guiFileChooser();
            FileFilter filter = new ExampleFileFilter("exe", "Executable Files");
              
            fileChooser.addChoosableFileFilter(filter);
            fileChooser.setAcceptAllFileFilterUsed(true);
            fileChooser.setFileFilter(filter);
            fileChooser.setMustExist(true);
              
            // Starts the chooser at the folder of the current path and preselects that file.
            File file = new File(d_locationTF.getText());
            fileChooser.setCurrentDirectory(file.getParentFile(), false);
            fileChooser.setSelectedFile(file);
              
            int result = fileChooser.showOpenDialog(parent);
              
            // Only an approved choice replaces the path; cancelling keeps the previous text.
            if(result == guiFileChooser.APPROVE_OPTION)
                {
                File chosenFile = fileChooser.getSelectedFile();
                d_locationTF.setText(chosenFile.getAbsolutePath());
                }
            }
        
        public void load(EltaBex app)
            {
            String loc = app.getPreference(d_preferenceKey);
            // A missing preference shows as an empty field.
            if (loc == null)
                loc = "";
            d_locationTF.setText(loc);
            }
        
        public void save(EltaBex app)
            {
            // Saves the text as it stands, empty or not, with no check that the file exists.
            String loc = d_locationTF.getText();
            app.setPreference(d_preferenceKey, loc);
            }
        }


    }
