package eltabex.gui.devices;

import static eltabex.Intl.__;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Actions;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Ramp;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.particle.Particle;
import eltabex.gui.RampFuncDlg;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.table.ResizableTableModel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Global;
import melvotra.util.theUtil;

public class SprayModelPanel extends guiPanel implements IEditor<SprayModel>
{
	//
	// Local fields
	//
	
	// Current unit system
	private final UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
	
	// Backlink to the manager
	private final SprayModelMgr d_sprayMgr;
	
	// The ID of the spray model being edited.
	private final guiTextField d_sprayID;
	
	// Free-form field specifically for use by the user.
	private final guiTextField d_fyi;
	
	// Ejected particle.
	private final ParticleComboBox d_particleCombo;
	
	// Panel for editing the flowrate model parameters.
	private final FlowRatePanel d_flowRatePanel;
	
	// Panel for editing jet stream information.
	private final JetStreamPanel d_jetPanel;
	
	// The dialog in which this panel was inserted.
	private final guiDialog d_parent;
	
	// Stores all the tabs.
	private final JTabbedPane d_tabs;
	
	// Constructs this panel, laying out all components with the correct gridbag constraints.
	public SprayModelPanel(guiDialog parent)
	{
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		
		d_sprayMgr = pyMod.getSprayModels();
		d_parent = parent;

		guiLabel ejectedPartLab = new guiLabel(__("Ejected Particle")+":");
		
		d_sprayID = new guiTextField();
		d_sprayID.setEditable(false);
		
		guiLabel fyiLbl = new guiLabel(__("Description:"));
		d_fyi = new guiTextField();
		
		// Must be created before FlowRatePanel, whose constructor reads this combo's selection and
		// attaches a listener to it.
		d_particleCombo = new ParticleComboBox(EltaBex.getApp().getMediator().getPartList());
		d_particleCombo.setFilter(SprayModel.getParticleFilter());
		JButton editParticles = new JButton(__("Edit Particles")+"...");
		editParticles.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{ 
					Actions.editParticles((Particle)d_particleCombo.getSelectedItem());
					// After returning, if the saved value was empty, force any current
					// selection.
					if (d_particleCombo.getSelectedItem()==null &&
						d_particleCombo.getItemCount()>0) 
						d_particleCombo.setSelectedIndex(0);
				}
			});
		
		//
		// Lay out components on this panel
		//
		// Note: We need "int row (= 0)" so each component can have a "row"
		// instead of manually counting the rows.
		//
		setLayout(new GridBagLayout());
		
		// ROW: ID
		int row = 0;
		GridBagUtil.add(this, new guiLabel(__("Spray Model ID")+":"), 
			0, row, 1, 1, 
			0, 0, 6, 12,
			GridBagConstraints.NONE,
			0.0, 0.0, 
			GridBagConstraints.WEST);
		GridBagUtil.add(this, d_sprayID, 
			1, row++, 3, 1, 
			0, 0, 6, 1,
			GridBagConstraints.HORIZONTAL,
			1.0, 0.0, 
			GridBagConstraints.WEST);
		
		// ROW: FYI field
		GridBagUtil.add(this, fyiLbl, 
			0, row, 1, 1, 
			0, 0, 6, 12,
			GridBagConstraints.NONE,
			0.0, 0.0, 
			GridBagConstraints.WEST);
		GridBagUtil.add(this, d_fyi, 
			1, row++, 3, 1, 
			0, 0, 6, 1,
			GridBagConstraints.HORIZONTAL,
			1.0, 0.0, 
			GridBagConstraints.WEST);
		
		// Create the panels to put on each tab.
		d_flowRatePanel = new FlowRatePanel();
		d_jetPanel = new JetStreamPanel();
		
		// ROW: particle selection box.
		GridBagUtil.add(this, ejectedPartLab,
			0, row, 1, 1, 
			0, 0, 6, 12,
			GridBagConstraints.NONE,
			0.0, 0.0, 
			GridBagConstraints.WEST);
		GridBagUtil.add(this, d_particleCombo, 
			1, row, 1, 1, 
			0, 0, 6, 12,
			GridBagConstraints.HORIZONTAL,
			0.0, 0.0, 
			GridBagConstraints.WEST);
		GridBagUtil.add(this, editParticles, 
			2, row++, 1, 1, 
			0, 0, 6, 12,
			GridBagConstraints.NONE,
			0.0, 0.0, 
			GridBagConstraints.WEST);
		
		// Add two tabs to panel: flowrate and jet stream.
		d_tabs = new JTabbedPane();
		d_tabs.addTab(__("Flow Rate"), d_flowRatePanel);
		d_tabs.addTab(__("Jet Streams"), d_jetPanel);
		
		GridBagUtil.add(this, d_tabs,
			0, row++, 3, 1, 
			0, 0, 6, 0,
			GridBagConstraints.HORIZONTAL,
			1.0, 0.0, 
			GridBagConstraints.WEST);

		// Intialize the view of the panel with an "empty" spray model.
		loadSpray(new SprayModel("",null));
		
		setEnabled(false);  
		setModified(false);
	}

	
	
	//
	// --- IEditor<SprayModel>
	//
	
	public SprayModel preview(SprayModel previewObj)
	{
		return null;
	}
	
	public SprayModel commit(SprayModel spray)
	{
		saveSprayModel(spray);
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		
		// The task manager history is cleared on every commit, after the model has been saved.
		pyMod.getTaskManager().clearHistory();
		setModified(false);
		return spray;
	}
	
	private void saveSprayModel(SprayModel spray)
	{
		//
		// Save FYI
		//
		spray.setFYI(d_fyi.getText());
		//
		//  Particle
		//
		spray.setParticle((Particle) d_particleCombo.getSelectedItem());
		//
		// Flow rate
		//
		spray.setFlowRate(d_flowRatePanel.save());
		//
		// Jets
		//
		spray.setJets(d_jetPanel.saveJets());
		// Offset
		//
		spray.setSprayOffset(d_jetPanel.saveOffset());
	}

	
	//
	// --- IEditor<SprayModel>: init(SprayModel)
	//
	
	public guiPanel getEditorPanel()
	{
		return this;
	}
	
	public void init(SprayModel spray)
	{
		// Enable the panel only if there is a spray to edit
		setEnabled(spray != null);
		// If the spray specified to edit is non-null, load the data
		if (spray != null)
		{
			loadSpray(spray);
			// There's an additional field for the name/id.
			d_sprayID.setText(spray.getName());
		}
		// The data has just been initialized... nothing could have modified it.
		setModified(false);
	}

	public void loadSpray(SprayModel sp)
	{		
		//
		// FYI Field
		//
		d_fyi.setText(sp.getFYI());
	
		//
		// Flow rate parameters
		//
		d_flowRatePanel.load(sp.getFlowRate());
		//
		// Jet stream parameters
		//
		d_jetPanel.load(sp.getSprayOffset(), sp.getJets());
		//
		// Particle type
		//
		if (sp.getParticle()!=null)
			d_particleCombo.setSelectedItem(sp.getParticle());
	}
	
	/**
	 * Validates the panel: an ejected particle with mass is required.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if (!super.validateData(showWarn, allowModify))
			return false;
		// The null check must come before the cast used for the massless test.
		if (d_particleCombo.getSelectedItem() == null)
		{
			if (showWarn)
				guiDialog.showInvalidEntryMessage(d_parent, __("An ejected particle is required."));
			if (allowModify)
				d_particleCombo.requestFocus();
			return false;
		}
		// A selected particle is accepted only if it has mass.
		if (((Particle) d_particleCombo.getSelectedItem()).isMassless())
		{
			if (showWarn)
				guiDialog.showInvalidEntryMessage(d_parent, __("The ejected particle cannot be massless."));
			if (allowModify)
				d_particleCombo.requestFocus();
			return false;
		}
		return true;
	}
	
	
	
	/***************************************************************************************************
	 ** ***** ***** ***** ***** *****		JET STREAM PANEL		 ***** ***** ***** ***** *****		  **
	 ***************************************************************************************************/
	public class JetStreamPanel extends guiPanel
	{
		private final guiConstUnitDoubleField d_offset;
		private final guiConstUnitDoubleField d_latAngle1;
		private final guiConstUnitDoubleField d_latAngle2;
		private final guiConstUnitDoubleField d_velocity;
		private final guiConstUnitDoubleField d_orificeDiam;
		private final guiRadioButton d_orificeRB;
		private final guiRadioButton d_velocityRB;
		private final guiRadioButton d_singleJetRB;
		private final guiRadioButton d_multipleJetRB;
		private final guiTable d_table;

		public JetStreamPanel()
		{
			
			setLayout(new GridBagLayout());

			guiLabel jetStreamLab = new guiLabel(__("Jet Stream Offset")+":");
			d_offset = new guiConstUnitDoubleField(d_currentUS.getLengthUnit());
			guiLabel jetStreamULab = new guiLabel(d_offset.getUnit().toString());

			d_singleJetRB = new guiRadioButton(__("Single Jet Stream"));
			d_multipleJetRB = new guiRadioButton(__("Multiple Jet Streams"));

			final Unit CURRENT_VELO_UNIT= d_currentUS.getVelocityUnit();
			d_velocity = new guiConstUnitDoubleField(CURRENT_VELO_UNIT, 
				new SprayModel.Jet().d_velocity);
			d_orificeDiam = new guiConstUnitDoubleField(d_currentUS.getLengthUnit(),
				new UnitDouble(0.0,SI.METER));
			guiLabel velocityULab = new guiLabel(d_velocity.getUnit().toString());
			guiLabel orificeULab = new guiLabel(d_orificeDiam.getUnit().toString());
			guiLabel latAngle1Lab = new guiLabel(__("Latitude Angle 1")+":");
			guiLabel latAngle2Lab = new guiLabel(__("Latitude Angle 2")+":");
			d_latAngle1 = new guiConstUnitDoubleField(NonSI.DEGREE_ANGLE,
					new SprayModel.Jet().d_lat1);
			d_latAngle2 = new guiConstUnitDoubleField(NonSI.DEGREE_ANGLE,
				new SprayModel.Jet().d_lat2);
			guiLabel latAngle1ULab = new guiLabel(d_latAngle1.getUnit().toString());
			guiLabel latAngle2ULab = new guiLabel(d_latAngle2.getUnit().toString());
			
			d_orificeRB = new guiRadioButton(__("Orifice Diameter")+":");
			d_velocityRB = new guiRadioButton(__("Velocity")+":");
			// Now, lay out the panel.
			int row = 0;

			// ROW: Jet stream offset
			GridBagUtil.add(this, jetStreamLab, 
				0, row, 1, 1, 
				12, 12, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, d_offset, 
				1, row, 1, 1, 
				12, 0, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, jetStreamULab, 
				2, row++, 1, 1, 
				12, 0, 6, 0,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);

			// ROW: Use a single jet stream
			GridBagUtil.add(this, d_singleJetRB, 
				0, row++, 3, 1, 
				0, 12, 6, 0,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);

			// ROW: Orifice or Velocity
			GridBagUtil.add(this, d_velocityRB,
				0, row, 1, 1, 
				0, 30, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, d_velocity, 
				1, row, 1, 1, 
				0, 0, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, velocityULab,
				2, row++, 1, 1, 
				0, 0, 6, 0,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, d_orificeRB,
				0, row, 1, 1, 
				0, 30, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, d_orificeDiam, 
				1, row, 1, 1, 
				0, 0, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, orificeULab,
				2, row++, 1, 1, 
				0, 0, 6, 0,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);

			// ROW: Latitudinal Angle 1
			GridBagUtil.add(this, latAngle1Lab,
				0, row, 1, 1, 
				0, 30, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, d_latAngle1, 
				1, row, 1, 1, 
				0, 0, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, latAngle1ULab,
				2, row++, 1, 1, 
				0, 0, 6, 0,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);

			// ROW: Latitudinal Angle 2
			GridBagUtil.add(this, latAngle2Lab,
				0, row, 1, 1, 
				0, 30, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, d_latAngle2, 
				1, row, 1, 1, 
				0, 0, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, latAngle2ULab,
				2, row++, 1, 1, 
				0, 0, 6, 0,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			
			// ROW: Multple Jet Streams button
			GridBagUtil.add(this, d_multipleJetRB, 
				0, row++, 3, 1, 
				0, 12, 6, 0,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			
			// The table of multiple jets.
			d_table = new guiTable(new MultipleJetStreamTable(), guiTable.CLIPBOARD_KEYS | guiTable.DELETE_KEY);
			
			// Custom cell editors and renderers
			d_table.getColumnModel().getColumn(0).setCellRenderer(new DoubleRenderer());
			d_table.getColumnModel().getColumn(0).setCellEditor(new DoubleEditor());
			d_table.getColumnModel().getColumn(1).setCellEditor(new UnitDoubleEditor(CURRENT_VELO_UNIT));
			d_table.getColumnModel().getColumn(1).setCellRenderer(new UnitDoubleRenderer(CURRENT_VELO_UNIT));
		
			d_table.getColumnModel().getColumn(2).setCellEditor(new UnitDoubleEditor(NonSI.DEGREE_ANGLE));
			d_table.getColumnModel().getColumn(2).setCellRenderer(new UnitDoubleRenderer(NonSI.DEGREE_ANGLE));
		
			d_table.getColumnModel().getColumn(3).setCellEditor(new UnitDoubleEditor(NonSI.DEGREE_ANGLE));
			d_table.getColumnModel().getColumn(3).setCellRenderer(new UnitDoubleRenderer(NonSI.DEGREE_ANGLE));
		
			d_table.getColumnModel().getColumn(4).setCellEditor(new UnitDoubleEditor(NonSI.DEGREE_ANGLE));
			d_table.getColumnModel().getColumn(4).setCellRenderer(new UnitDoubleRenderer(NonSI.DEGREE_ANGLE));
		
			d_table.getColumnModel().getColumn(5).setCellEditor(new UnitDoubleEditor(NonSI.DEGREE_ANGLE));
			d_table.getColumnModel().getColumn(5).setCellRenderer(new UnitDoubleRenderer(NonSI.DEGREE_ANGLE));
	

			d_table.getColumnModel().getColumn(2).setPreferredWidth(25);
			d_table.getColumnModel().getColumn(3).setPreferredWidth(25);
			d_table.getColumnModel().getColumn(4).setPreferredWidth(25);
			d_table.getColumnModel().getColumn(5).setPreferredWidth(25); 
				
			d_table.autoSizeColumns();

			//
			// ROW: Editable table
			//
			guiTableEditor editor = new guiTableEditor(d_table, 0);
			
			Dimension dim = editor.getPreferredSize();
			dim.height = 90;

			dim.width+=15;
			editor.setPreferredSize(dim);

			GridBagUtil.add(this, editor, 
				0, row++, 3, 1, 
				0, 30, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			
			
			GridBagUtil.addGlue(this);
		
			//
			// Add the radio button groups.
			//
			new guiButtonGroup(
				new AbstractButton[] { d_singleJetRB, d_multipleJetRB});
			new guiButtonGroup(
				new AbstractButton[] { d_velocityRB, d_orificeRB });
			//
			// Set up physical links
			//
			LinkStatus.link2(d_velocityRB, new Component[] { d_velocity, velocityULab });
			LinkStatus.link2(d_orificeRB, new Component[] { d_orificeDiam, orificeULab });
			LinkStatus.link2(d_singleJetRB, 
					new Component[] { 
						d_velocityRB,
						d_velocity,velocityULab,
						d_orificeRB,
						d_orificeDiam, orificeULab, 
						latAngle1Lab, d_latAngle1, latAngle1ULab, 
						latAngle2Lab, d_latAngle2, latAngle2ULab });
			LinkStatus.link2(d_multipleJetRB, new Component[] { editor });
	
			//
			// Set default options.
			//
			d_velocityRB.setSelected(true);
			d_singleJetRB.setSelected(true);
		}
		
		/**
		 * Load the jets.  First clear the table, then
		 * repopulate it from jets or single jet, if applicable.
		 */
		public void load(UnitDouble offset, java.util.List<SprayModel.Jet> jets)
		{
			// Clear table.
			d_table.selectAll();
			d_table.removeSelectedRows();
			d_table.clearSelection();
			
			d_offset.setValue(offset);
				
			// It is a single jet if:
			// 	(1) there's only one jet
			// and (2) its longitude angles are at least 360 apart.
			// Load the jet as a single jet.
			SprayModel.Jet jet = jets.get(0);
			// The first jet is read before the size check, so jets must hold at least one entry. A
			// lone jet whose longitude span is at least 360 degrees covers the full circle and is
			// shown as a single jet, e.g. long1 = 0 and long2 = 360; any other list goes into the
			// table, even a single row.
			if (jets.size()==1 && 
				Math.abs(jet.d_long1.getValueNoUnit() - jet.d_long2.getValueNoUnit()) >= 360.0)
			{
				// Choose Single Jet.
				d_singleJetRB.setSelected(true);
				
				// Initialize the values.
				if (jet.d_velocity != null)
				{
					d_velocityRB.setSelected(true);
					d_velocity.setValue(jet.d_velocity);
				}			
				else
				{
					assert jet.d_orificeDiam != null;	// Which one was not null?
					d_orificeRB.setSelected(true);
					d_orificeDiam.setValue(jet.d_orificeDiam);
				}
				d_latAngle1.setValue(jet.d_lat1);
				d_latAngle2.setValue(jet.d_lat2);
			}
			else
			{
				// Init. single jet radiobutton fields to something...
				d_velocity.setValue(new SprayModel.Jet().d_velocity);
				d_latAngle1.setValue(new SprayModel.Jet().d_lat1);
				d_latAngle2.setValue(new SprayModel.Jet().d_lat2);
				// Choose Multiple Jets.
				d_multipleJetRB.setSelected(true);
				// Add one row per jet to the table model.
				ResizableTableModel mod = (ResizableTableModel)d_table.getModel();
				int i = 0;
				for(SprayModel.Jet j : jets) {
					Object[] row = new Object[6];
					row[0] = j.d_flowFrac;
					row[1] = j.d_velocity;
					row[2] = j.d_lat1;
					row[3] = j.d_lat2;
					row[4] = j.d_long1;
					row[5] = j.d_long2;
					// Inserting at the running index keeps table rows in the same order as the jet
					// list.
					mod.insertRow(i,row);
					++i;
				}
			}
		}
		
		/**
		 * @return The jet stream offset.
		 */
		public UnitDouble saveOffset()
		{
			return (UnitDouble)d_offset.getValue();
		}

		/**
		 * Builds the jet list from the table or from the single jet fields.
		 * 
		 * @return The jets.
		 */
		public java.util.List<SprayModel.Jet> saveJets()
		{
			if (d_multipleJetRB.isSelected())
			{
				java.util.List<SprayModel.Jet> jets = ((MultipleJetStreamTable)d_table.getModel()).getJets();
				return jets;
			}
			else
			{
				java.util.List<SprayModel.Jet> jetlist = new ArrayList<SprayModel.Jet>(1);
				// The velocity and orifice buttons are in one group, so exactly one of vel and
				// orifice is non-null. load relies on this when it asserts the orifice is set
				// whenever velocity is null.
				UnitDouble vel = (d_velocityRB.isSelected()) ? (UnitDouble)d_velocity.getValue() : null;
				UnitDouble orifice = (d_orificeRB.isSelected()) ? (UnitDouble)d_orificeDiam.getValue() : null;
				// A single jet carries the whole flow, so its fraction is 1.0; no longitudes are
				// passed for it.
				jetlist.add(new SprayModel.Jet(
					vel,
					orifice,
					1.0,
					(UnitDouble)d_latAngle1.getValue(),
					(UnitDouble)d_latAngle2.getValue()));
				return jetlist;
			}
		}

		/**
		 * Validates multiple-jet panel data.
		 * Checks the values in the table model.
		 */
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if (!super.validateData(showWarn, allowModify))
				return false;
			// Single-jet values are checked by the fields themselves through super.validateData,
			// so only the table needs extra checks.
			if (d_singleJetRB.isSelected())
				return true;
			else
			{
				TableModel model = d_table.getModel();
				// Each stopCellEditing call commits any edit still open in that column so the
				// checks below see it. A false result means the typed text did not parse;
				// validation stops here without a message and the editor stays open.
				if (!d_table.getColumnModel().getColumn(0).getCellEditor().stopCellEditing()
					|| !d_table.getColumnModel().getColumn(1).getCellEditor().stopCellEditing()
					|| !d_table.getColumnModel().getColumn(2).getCellEditor().stopCellEditing()
					|| !d_table.getColumnModel().getColumn(3).getCellEditor().stopCellEditing()
					|| !d_table.getColumnModel().getColumn(4).getCellEditor().stopCellEditing()
					|| !d_table.getColumnModel().getColumn(5).getCellEditor().stopCellEditing())
					
					return false;
				else 
				{
					// At least one row.
					if (model.getRowCount() == 0)
					{
						if (showWarn)
						{
							String msg = __("At least one jet must be entered.");
							guiDialog.showInvalidEntryMessage(
								d_parent,
								msg);
						}
						if (allowModify)
							d_table.requestFocus();
						return false;
					} // No null cells.
					else if (guiTableUtil.containsNull(model))
					{
						if (showWarn)
						{
							String msg = __("Blank cell values are not permitted.") 
								+ "\n" + 
								__("Please enter all data for each jet.");
							guiDialog.showInvalidEntryMessage(
								d_parent,
								msg);
						}
						if (allowModify)
							d_table.requestFocus();
						return false;
					}
					// Each flow fraction must be > 0 and <= 1
					else if (fracBad(model)) 
					{
						if (showWarn)
						{
							String msg ="Flow fraction must be > 0 and <= 1.";
							guiDialog.showInvalidEntryMessage(
								d_parent,
								msg);
						}
						if (allowModify)
							d_table.requestFocus();
						return false;
					} 
					// Flow fractions must add up to <= 1
					else if (fracSumBad(model))
					{
						if (showWarn)
						{
							String msg = "Fractions must add up to 1 or less.";
							guiDialog.showInvalidEntryMessage(
								d_parent,
								msg);
						}
						if (allowModify)
							d_table.requestFocus();
						return false;
					}
					else
						return true;
				
				}
			}
		}

		//
		//
		//	*** --- *** --- *** --- INNER CLASSES FOR MULT-JET PANEL --- *** --- *** --- ***
		//
		//

		
		
		private class MultipleJetStreamTable extends guiDefaultTableModel
		{
			public String getColumnName(int col)
			{
				switch(col)
				{
					case 0: return __("Flow Fraction");
					case 1: return String.format(__("Velocity (%s)"), d_currentUS.getVelocityUnit());
					case 2: return String.format(__("Lat1 (%s)"), NonSI.DEGREE_ANGLE.toString());
					case 3: return String.format(__("Lat2 (%s)"), NonSI.DEGREE_ANGLE.toString());
					case 4: return String.format(__("Long1 (%s)"), NonSI.DEGREE_ANGLE.toString());
					case 5: return String.format(__("Long2 (%s)"), NonSI.DEGREE_ANGLE.toString());
					default: return null;
				}
			}
			
		
			public Class getColumnClass(int c)
			{
				switch (c)
				{
					case 0: return Double.class;
					case 1: return UnitDouble.class;
					case 2: return UnitDouble.class;
					case 3: return UnitDouble.class;
					case 4: return UnitDouble.class;
					case 5: return UnitDouble.class;
					// The model has exactly six columns, so any other index is unexpected.
					default: assert false; return null;
				}
			}
			
			public int getColumnCount()
			{
				return 6;
			}
			
			/**
			 * 
			 * @return The jets in this table.
			 */
			public java.util.List<SprayModel.Jet> getJets()
			{
				int numRows = getRowCount();
				ArrayList<SprayModel.Jet> jetsList = new ArrayList<SprayModel.Jet>(numRows);
				for(int i = 0; i<numRows; ++i)
				{
					// Table jets always get a null orifice diameter because the table has no
					// orifice column; velocity comes from column 1 and the fraction from column 0.
					jetsList.add(new SprayModel.Jet(
						(UnitDouble)getValueAt(i,1),
						null,
						((Double)getValueAt(i,0)).doubleValue(),
						(UnitDouble)getValueAt(i,4),
						(UnitDouble)getValueAt(i,5),
						(UnitDouble)getValueAt(i,2),
						(UnitDouble)getValueAt(i,3)));
				}
				return jetsList;
			}
		}
		 
		// Renders doubles as TableCells.
		private class DoubleRenderer extends DefaultTableCellRenderer
		{
			public DoubleRenderer()
			{
				setHorizontalAlignment(LEFT);
			}
		
		}
	
		// Edits doubles in a table cell.
		private class DoubleEditor extends AbstractCellEditor implements TableCellEditor
		{
			private JTextField d_field;
			private Double d_val;
		
			public DoubleEditor()
			{
				d_field = new JTextField();
				d_field.setHorizontalAlignment(JTextField.LEFT);
			}
		
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
			{
				if (value == null)
				{
					d_field.setText("");
				}
				else
				{
					d_val = (Double)value;
					d_field.setText(d_val.toString());
				}
				return d_field;
			}
			public boolean stopCellEditing()
			{
				// An empty cell commits null, which validateData later rejects as a blank cell.
				// Unparseable text returns false and keeps the editor open.
				if (d_field.getText().equals(""))
				{
					d_val = null;
					super.stopCellEditing();
					return true;
				}
				// Verify that it is a valid double.
				Double result = parseD(d_field.getText());
				if (result == null)
				{
					return false;
				}
				d_val = result;
				super.stopCellEditing();
				return true;
			}
			public Object getCellEditorValue()
			{
				return d_val;
			}
		} 
		
		// Parses a string into a Double; null if it is not a number.
		private Double parseD(String text)
		{
			try
			{
				double value = Global.parseDouble(text);
				return new Double(value);
			}
			catch (ParseException pe)
			{
				return null;
			} 
		}
		
		// Renders unitdoubles as TableCells.
		private class UnitDoubleRenderer extends DefaultTableCellRenderer
		{
			private Unit d_unit;
		
			public UnitDoubleRenderer(Unit u)
			{
				d_unit = u;
			}
			
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{		
				Component comp = super.getTableCellRendererComponent(table,value,isSelected, hasFocus, row, column);
				if (value == null)
				{
					setText("");
				} 
				else
				{
					UnitDouble ud = (UnitDouble)value;
					setText(renderUD(table, row, column, ud, d_unit));
				}
				return comp;
			}
		}
		
		// Edits unitdoubles in a table cell.
		private class UnitDoubleEditor extends AbstractCellEditor implements TableCellEditor
		{
			private JTextField d_field;
			private UnitDouble d_ud;
			private Unit d_unit;
		
			public UnitDoubleEditor(Unit u)
			{
				d_field = new JTextField();
				d_unit = u;
			}
		
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
			{
			
				d_ud = (UnitDouble)value;
				// The cell shows the value converted to this column's unit, and typed text is read
				// back in that same unit, e.g. "45" in an angle column becomes 45 degrees.
				d_field.setText(renderUD(table, row, column, d_ud, d_unit));
				return d_field;
			}
			public boolean stopCellEditing()
			{
				// Same rule as DoubleEditor: empty text commits null and unparseable text keeps
				// the editor open.
				if (d_field.getText().equals(""))
				{
					d_ud = null;
					super.stopCellEditing();
					return true;
				}
				// Verify that it is a valid double.
				UnitDouble result = parseUD(d_field.getText(), d_unit);
				if (result == null)
				{
					return false;
				}
				d_ud = result;
				super.stopCellEditing();
				return true;
			}
			public Object getCellEditorValue()
			{
				return d_ud;
			}
		} 
		
		// Formats a unit double into a string in the given unit; empty if null.
		private String renderUD(JTable table, int row, int col, UnitDouble value, Unit u)
		{
		
			if (value != null)
			{
				// The number is converted to the requested unit before it is turned into text;
				// null becomes an empty string.
				return value.getValue(u)+"";
			}
			return "";
		}
		
		// Parses a string into a UnitDouble
		private UnitDouble parseUD(String text, Unit u)
		{
			try
			{
				double value = Global.parseDouble(text);
				return new UnitDouble(value, u);
			}
			catch (ParseException pe)
			{
				return null;
			} 
		}
		
		/**
		 * Checks to see if any flow rate fractions are
		 * bad.  Bad fractions are those who are > 1 or <= 0.
		 * 
		 * @param  model The model.
		 * @return True if a fraction is bad, false if all is good.
		 */
		private boolean fracBad(TableModel model)
		{
			// Each fraction must be in the range (0, 1]: 0 and 1.5 are rejected, 1.0 is accepted.
			int numLines = model.getRowCount();
			for (int i = 0; i<numLines; ++i)
			{
				double frac = guiTableUtil.getDouble(model, i, 0);
				if (frac <= 0 || frac>1.0)
				{
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Checks to see if the sum of the flow fractions
		 * are bad. Good flow fractions add up to 1 or less.
		 * @param model The model whose column 0 is to be checked.
		 * @return True if the fraction sum is bad, false if good.
		 */
		private boolean fracSumBad(TableModel model)
		{		
			// Each fraction can pass fracBad while the total fails, e.g. 0.5 + 0.3 + 0.3 = 1.1 is
			// rejected, while 0.5 + 0.3 = 0.8 is accepted because the sum may be below 1.
			int numLines = model.getRowCount();
			double frac = 0.0;
			for (int i = 0; i<numLines; ++i)
			{
				frac+=guiTableUtil.getDouble(model, i, 0);
			}
			// The tolerance lets fractions that sum to one in decimal, such as 0.34 + 0.56 + 0.1,
			// pass although their floating-point sum lies just above 1.
			if (frac > 1.0 + 1e-8)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	} 
	
	
	
	/**
	 * *****************************************************************
	 *                         Class FlowRatePanel
	 * *****************************************************************
	 */
	public class FlowRatePanel extends guiPanel 
	{
		private final guiRadioButton d_specifyRB;
		private final guiRadioButton d_calculateRB;
		private final guiRadioButton d_varyingRB;
	
		private final guiUnitDoubleField d_pressure;
		private final guiUnitDoubleField d_kFactor;
		private final guiUnitDoubleField d_flowRate;
		//
		private final JButton d_pressureRampBtn;
		//
		private final guiCheckBox d_varyPressureCB;
		private final guiUnitDoubleField d_varyPressure;
		//
		private final guiCheckBox d_varyKFactorCB;
		private final guiUnitDoubleField d_varyKFactor;
		//
		private final guiCheckBox d_varyFlowrateCB;
		private final guiUnitDoubleField d_varyFlowRate;
		//
		private final guiLabel d_varyCountLbl;
		//
		private Ramp d_currPressureRamp;
		//
		private final guiLabel d_flowCalcLab;
	
		private final TimeFunctionEditor d_rampTimeEditor;
	
		//
		// Constructs this panel, laying out all components with the correct gridbag constraints.
		//
	
		public FlowRatePanel() 
		{
			setLayout(new GridBagLayout());
	
			// Note: We use "row" so we can add components in any order
			// only caring about vertical stack location and not manually counting rows.
	
			// Creates the components for the radio buttons.
			int row = 0;
			// Radio buttons
			d_specifyRB = new guiRadioButton(__("Specify")+":");
			d_calculateRB = new guiRadioButton(__("Calculate"));
			d_varyingRB = new guiRadioButton(formatVaryingRB());
			// The "Current Flow Rate" field in the "Calculate" section
			d_flowCalcLab = new guiLabel(
				String.format(__("<html> (Flow Rate (K&#8730p) = %g)</html>"),0.0));
			d_flowRate = new guiUnitDoubleField(d_currentUS.getVolumeFlowrateUnit());
			// Operating pressure is bounded below by 0 through DoubleVR.above, as is the varying
			// pressure field.
			d_pressure = new guiUnitDoubleField(d_currentUS.getPipePressureUnit(), DoubleVR.above(0,true));
			d_kFactor = new guiUnitDoubleField(d_currentUS.getUnit(UnitSystem.K_FACTOR));
			guiLabel pressureLab = new guiLabel(__("Operating Pressure (p)")+":");
			guiLabel kFactorLab = new guiLabel(__("K Factor (K)")+":");
	
			d_pressureRampBtn = new JButton(__("Edit Pressure Ramp..."));
			
			d_varyFlowrateCB = new guiCheckBox(__("Flow Rate")+":");
			d_varyFlowRate = new guiUnitDoubleField(1.0,d_currentUS.getVolumeFlowrateUnit());
			d_varyPressureCB = new guiCheckBox(pressureLab.getText());
			d_varyPressure = new guiUnitDoubleField(1.0, DoubleVR.above(0,true), d_currentUS.getPipePressureUnit());
			d_varyKFactorCB = new guiCheckBox(kFactorLab.getText());
			d_varyKFactor = new guiUnitDoubleField(1.0,d_currentUS.getUnit(UnitSystem.K_FACTOR));
			
			d_varyCountLbl = new guiLabel();
			
			// Panel is defined by ALL the components defined above.
			
			// ROW: Specify Flow Rate
			GridBagUtil.add(this, d_specifyRB, 
				0, row, 2, 1, 
				12, 12, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, d_flowRate, 
				2, row++, 1, 1, 
				12, 0, 6, 0,
				GridBagConstraints.HORIZONTAL,
				0.0, 0.0,
				GridBagConstraints.WEST);
	
			// ROW: Calculate Flow Rate 
			GridBagUtil.add(this, d_calculateRB, 
				0, row, 1, 1,
				0, 12, 6, 0,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			// Flow rate calculated from K-factor and Pressure
			GridBagUtil.add(this, d_flowCalcLab, 
				1, row++, 3, 1,
				0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL,
				0.0, 0.0, 
				GridBagConstraints.WEST);
	
			// ROW: Pipe Pressure
			GridBagUtil.add(this, pressureLab, 
				0, row, 2, 1, 
				0, 30, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, d_pressure, 
				2, row++, 1, 1, 
				0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL,
				0.0, 0.0, 
				GridBagConstraints.WEST);
	
			// ROW: K-Factor
			GridBagUtil.add(this, kFactorLab, 
				0, row, 2, 1, 
				0, 30, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, d_kFactor, 
				2, row++, 1, 1, 
				0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL,
				0.0, 0.0, 
				GridBagConstraints.WEST);
	
			// ROW: Varying
			GridBagUtil.add(this, d_varyingRB, 
				0, row++, 9, 1, 
				0, 12, 6, 0,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			// ROW: Pressure ramp
			GridBagUtil.add(this, d_pressureRampBtn, 
				0, row++, 2, 1, 
				0, 30, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
		
			// ROW: varying flowrate
			GridBagUtil.add(this, d_varyFlowrateCB, 
				0, row, 2, 1, 
				0, 30, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, d_varyFlowRate,
				2, row++, 1, 1, 
				0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL,
				0.0, 0.0, 
				GridBagConstraints.WEST);
		
			// ROW: Pressure
			GridBagUtil.add(this, d_varyPressureCB, 
				0, row, 2, 1, 
				0, 30, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, d_varyPressure,
				2, row++, 1, 1, 
				0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL,
				0.0, 0.0, 
				GridBagConstraints.WEST);
		
			// ROW: K-Factor
			GridBagUtil.add(this, d_varyKFactorCB, 
				0, row, 2, 1, 
				0, 30, 6, 12,
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			GridBagUtil.add(this, d_varyKFactor,
				2, row++, 1, 1, 
				0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL,
				0.0, 0.0, 
				GridBagConstraints.WEST);
		
			// ROW: varying variables description
			GridBagUtil.add(this, d_varyCountLbl,
				0, row++, 2, 1, 
				0, 30, 6, 0,
				GridBagConstraints.HORIZONTAL,
				0.0, 0.0, 
				GridBagConstraints.WEST);
			
			// ROW: function editor.
			d_rampTimeEditor = newTimeFuncEditor();
			d_rampTimeEditor.addToPanel(this, 0, row++, 0, 12, 12, 12);
			
			// Add some padding at the end
			GridBagUtil.addGlue(this);
	
			//
			// Create radio buttons and link properties together.
			//
			ButtonGroup group = new ButtonGroup();
			group.add(d_specifyRB);
			group.add(d_calculateRB);
			group.add(d_varyingRB);
	
			LinkStatus.link(d_specifyRB, new Component[] { d_flowRate });
			LinkStatus.link(d_calculateRB, new Component[] { pressureLab, d_pressure, kFactorLab, d_kFactor });
			LinkStatus.link2(d_varyingRB, new Component[] { d_pressureRampBtn, d_varyFlowrateCB, d_varyFlowRate, d_varyKFactorCB, d_varyKFactor, d_varyPressureCB, d_varyPressure, d_varyCountLbl });
			LinkStatus.link(d_varyFlowrateCB, new Component[] { d_varyFlowRate });
			LinkStatus.link(d_varyKFactorCB, new Component[] { d_varyKFactor });
			LinkStatus.link(d_varyPressureCB, new Component[] { d_varyPressure });
	
			// If the pressure or k-factor changes in the calulate section, recalulate the flow rate. 
			CaretListener frCalculator = new CaretListener()
			{
				public void caretUpdate(CaretEvent ce)
				{
					try
					{
						// Validate the double input into the field.
						// If it fails, then have nothing printed to the screen.
						if (d_pressure.validateData(false, false) && d_kFactor.validateData(false, false))
						{
							double p = d_pressure.getValue().getValueNoUnit();
							double k = d_kFactor.getValue().getValueNoUnit();
							if (p >= 0)
							{
								// Flow rate is K times the square root of p, from the unit-free
								// values, e.g. K = 2 and p = 9 give 6, shown by %g as "6.00000". A
								// negative p would give NaN, so it shows "?" instead.
								double soln = k*Math.sqrt(p);
								d_flowCalcLab.setText(String.format(__("<html> (Flow Rate (K&#8730p) = %g)</html>"), soln));
							} 
							else
							{
								d_flowCalcLab.setText(__("<html> (Flow Rate (K&#8730p) = ?)</html>")); 
							}
						}
					} catch (NumberFormatException nfe)
					{
						d_flowCalcLab.setText(__("<html> (Flow Rate (K&#8730p) = ?)</html>"));
					}
				}
			};
			d_pressure.addCaretListener(frCalculator);
			d_kFactor.addCaretListener(frCalculator);
			
			// Listen to when the particle combobox of the flow rate panel
			// changes.  When it does, update the description of the "varying" radio button.
			d_particleCombo.addItemListener(new ItemListener()
			{
				// The varying button's text names the selected particle, so it is rebuilt whenever
				// the selection changes.
				public void itemStateChanged(ItemEvent e)
				{
					d_varyingRB.setText(formatVaryingRB());
				}
			});
			
			// Listen to when any of the 3 varying check boxes are changed.
			// When they do, update the little label to the right of them.
			ItemListener varyCountList = new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					updateVaryCountLbl();
				}
			};
			d_varyFlowrateCB.addItemListener(varyCountList);
			d_varyKFactorCB.addItemListener(varyCountList);
			d_varyPressureCB.addItemListener(varyCountList);
			
			// Action listener for the button
			d_pressureRampBtn.addActionListener(new ActionListener()
			{
				// Pops up the dialog that can edit pipe pressure vs
				// number of sprinklers.
				public void actionPerformed(ActionEvent e)
				{
					RampFuncDlg dlg = new RampFuncDlg(
						d_currPressureRamp,
						UnitSystem.UNITLESS,
						UnitSystem.PRESSURE,
						__("Num Active Sprinklers/Nozzles"),
						__("Pipe Pressure"));
					
					// If we commited the changes and the changes were different,
					// set the modified flag to true.
					if (dlg.doModal() == guiDialog.BUTTON_OK)
					{
						Ramp newRamp = dlg.getRamp();
						if (!theUtil.equal(newRamp, d_currPressureRamp))
						{
							d_currPressureRamp = dlg.getRamp();
							setModified(true);
						}
					}
				}
			
			});
			
			// Load defaults.
			load(new SprayModel.ExplicitFlowRate());
		}
	
		/**
		 * Formats the "varying" radio button.
		 */
		private String formatVaryingRB()
		{
			Particle part = (Particle) d_particleCombo.getSelectedItem();
			// With no particle selected the name is left empty.
			return String.format(__("Varies with the number of active sprinklers tied to particle, %s"),
				part != null ? part.getName() : "");
		}
	
		/**
		 * Count how many varying properies we have (INCLUDING pipe pressure!)
		 * @return The number of properties that have varying values.
		 */
		private int countSelectedVaryingProps()
		{
			int count = 0;
			// Flowrate
			if (d_varyFlowrateCB.isSelected())
				count++;
			// K-Factor
			if (d_varyKFactorCB.isSelected())
				count++;
			// pipe pressure
			if (d_varyPressureCB.isSelected())
				count++;
			return count;
		}
	
		/**
		 * Update the label that shows how many varying
		 * properties are chosen.
		 */
		private void updateVaryCountLbl()
		{
			int count = countSelectedVaryingProps();
			String msg = String.format(__("%d/2 properties chosen."), count);
			d_varyCountLbl.setText(msg);
			// The count ranges from 0 to 3. Blue marks the at-least-two requirement enforced in
			// validateData as met; red marks it unmet.
			Color color = (count >= 2) ? Color.BLUE : Color.RED;
			d_varyCountLbl.setForeground(color);
		}
	
		/**
		 * Load flow rate parameters for a spray model.  
		 */
		public void load(SprayModel.FlowRate fr)
		{
			//
			// Load the point-in-time function editor.
			//
			d_currPressureRamp = null;
			d_rampTimeEditor.loadFunction(fr.d_ramp);
			// RadioButton: specify flow rate explicitly
			if (fr instanceof SprayModel.ExplicitFlowRate)
			{
				SprayModel.ExplicitFlowRate efr = (SprayModel.ExplicitFlowRate)fr;
				d_specifyRB.setSelected(true);
				d_flowRate.setValue(efr.d_rate);
				// The fields of the unselected options get default values, so switching radio
				// buttons later shows defaults instead of values from an earlier model.
				d_pressure.setValue(new SprayModel.PressurizedFlowRate().d_opPressure);
				d_kFactor.setValue(new SprayModel.PressurizedFlowRate().d_kFactor);
			}
			//
			// RadioButton: calculate flow rate from pressure and k-factor
			//
			else if (fr instanceof SprayModel.PressurizedFlowRate)
			{
				SprayModel.PressurizedFlowRate pfr = (SprayModel.PressurizedFlowRate)fr;
				d_calculateRB.setSelected(true);
				d_pressure.setValue(pfr.d_opPressure);
				d_kFactor.setValue(pfr.d_kFactor);
				// As above, the unused explicit rate is reset to its default.
				d_flowRate.setValue(new SprayModel.ExplicitFlowRate().d_rate);
			}
			//
			// RadioButton: varies with the number of active sprinklers
			//
			else if (fr instanceof SprayModel.VaryingFlowRate)
			{
				SprayModel.VaryingFlowRate vfr = (SprayModel.VaryingFlowRate)fr;
				d_varyingRB.setSelected(true);
				// flow rate
				loadVaryVal(d_varyFlowrateCB, d_varyFlowRate, vfr.d_rate);
				// k-factor
				loadVaryVal(d_varyKFactorCB, d_varyKFactor, vfr.d_kFactor);
				// pipe pressure
				loadVaryVal(d_varyPressureCB, d_varyPressure, vfr.d_opPressure);
				d_currPressureRamp = vfr.d_pressureRamp;				
			}
			updateVaryCountLbl();
		}
		
		private void loadVaryVal(guiCheckBox cb, guiUnitDoubleField fld, UnitDouble val)
		{
			// A null value leaves the box unchecked and the field keeps its previous value.
			// saveVaryVal ignores that value while the box stays unchecked.
			cb.setSelected(val != null);
			if (val != null)
			{
				fld.setValue(val);
			}
		}
	
		//
		// Save the current set of parameters.
		//
		public SprayModel.FlowRate save()
		{
			if (d_specifyRB.isSelected())
			{
				return new SprayModel.ExplicitFlowRate(
					d_flowRate.getValue(),
					d_rampTimeEditor.saveFunction());
			} 
			else if (d_calculateRB.isSelected())
			{
				return new SprayModel.PressurizedFlowRate(
					d_pressure.getValue(),
					d_kFactor.getValue(),
					d_rampTimeEditor.saveFunction());
			} 
			else
			{
				
				// I assume if we're here, the var radio button
				// is selected 
				assert d_currPressureRamp != null;
			
				return new SprayModel.VaryingFlowRate(
					d_currPressureRamp,
					saveVaryVal(d_varyPressureCB, d_varyPressure),
					saveVaryVal(d_varyKFactorCB, d_varyKFactor),
					saveVaryVal(d_varyFlowrateCB, d_varyFlowRate),
					d_rampTimeEditor.saveFunction());
			}
		}
		/**
		 * @return The field's value if its check box is selected, otherwise null.
		 */
		private UnitDouble saveVaryVal(guiCheckBox cb, guiUnitDoubleField fld)
		{
			// An unchecked property is saved as null, which is how loadVaryVal tells it was not
			// chosen.
			return (cb.isSelected()) ? fld.getValue() : null;
		}
	
		/**
		 * A varying spray model's "at least 2 vars" requirement.
		 */
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if (!super.validateData(showWarn, allowModify))
				return false;
			if (d_varyingRB.isSelected())
			{
				// At least two of the three properties must be checked, matching the "/2" shown by
				// updateVaryCountLbl.
				if (countSelectedVaryingProps() < 2)
				{
					if (showWarn)
					{
						error(__("You must specify at least two of the flow rate parameters."));
					}
					if (allowModify)
					{	
						// Focus on the first incorrect box.
						if (!d_varyFlowrateCB.isSelected())
						{
							d_varyFlowrateCB.requestFocus();
						} 
						else if (!d_varyPressureCB.isSelected())
						{
							d_varyPressureCB.requestFocus();
						} 
						else
						{
							d_varyKFactorCB.requestFocus();
						}
					}
					return false;
				}
				// The pipe pressure ramp is required.
				else if (d_currPressureRamp == null)
				{
					if (showWarn)
					{
						error(__("You must specify the pipe pressure ramp."));
					}
					if (allowModify)
					{
						d_pressureRampBtn.requestFocus();
					}
					return false;
				}
				else
				{
					return true;
				}
			} 
			else
			{	
				return true;
			}
		}
	
		/**
		 * Convenience method.
		 * @param msg The error to show info on
		 */
		private void error(String msg)
		{
			JOptionPane.showMessageDialog(
				this,
				msg,
				__("Pipe Pressure Error"),
				JOptionPane.ERROR_MESSAGE);
		}
		
		private TimeFunctionEditor newTimeFuncEditor()
		{
			return newTimeFuncEditor(__("Ramp-Up Time"));
		}
		
		private TimeFunctionEditor newTimeFuncEditor(String title)
		{
			final int options = TimeFunctionEditor.DEFAULT | TimeFunctionEditor.TANH | TimeFunctionEditor.TSQUARED | TimeFunctionEditor.CUSTOM;
			return new TimeFunctionEditor(title,options);
		}
	}//FlowRatePanel
}
