/*
 * Edits one OccProfile: init copies its name, description, color, 3D model selection and three
 * property distributions (speed, start delay, shoulder width) into widgets, and commit writes all
 * of them except the name back to the profile. Each distribution is handled by a CurvePanel, which
 * pairs a type combo box with a card-switched editor. That editor is either a numeric field for a
 * constant, or a summary with an Edit button that opens UniformDlg or StdNormDlg. A CurvePanel
 * rebuilds its constant curve from the typed value only inside validateData, so validateData has
 * to succeed before commit for an edited constant to reach the profile.
 */
package merlin.gui;

import static merlin.Intl.__;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.data.OccProfile;
import merlin.data.stat.ConstantCurve;
import merlin.data.stat.CurveUtil;
import merlin.data.stat.ICurve;
import merlin.data.stat.StdNormCurve;
import merlin.data.stat.UniformCurve;
import merlin.data.stat.Urn;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

public class ProfilesPanel extends guiPanel implements IEditor<OccProfile>
{
  private static final String NAMES_NUMERIC = Intl.__("Numeric");
  private static final String NAMES_ALLMALE = Intl.__("Male");
  private static final String NAMES_ALLFEMALE = Intl.__("Female");
  /**
   * Shows the profile name read-only; commit never writes it back.
   */
  private guiTextField d_name;
  private guiTextField d_desc;
  /**
   * Read-only text mirror of the chooser's selection; the selection that commit stores comes from
   * d_modelChooser, not from this text.
   */
  private guiTextField d_model;
  private ColorButton d_colorBtn;
  /**
   * One CurvePanel per distribution, each created with a UnitSystem constant that sets the unit of
   * its numeric fields and of the dialogs it opens.
   */
  private CurvePanel d_speed;
  private CurvePanel d_delay;
  private CurvePanel d_size;
  /**
   * Holds the model selection between edits; it is created once and reused, so a cancelled edit
   * must put the old selection back itself.
   */
  private OccModelChooser d_modelChooser;

  public ProfilesPanel(JDialog owner)
  {
    final Object NAMES[]=new Object[]{NAMES_NUMERIC, NAMES_ALLMALE, NAMES_ALLFEMALE};
    final Object CURVES[]=new Object[]{__("Constant"), __("Uniform"), __("Std. Normal")};
    
    // set up the layout
    setLayout(new GridBagLayout());

    // name
    guiLabel lblName = new guiLabel(__("Name:"));
    d_name = new guiTextField();
    d_name.setEditable(false);
    
    // description
    guiLabel lblDesc = new guiLabel(__("Description:"));
    d_desc = new guiTextField();
    d_desc.getDocument().addDocumentListener(d_comm);
    
    // color
    guiLabel lblColor = new guiLabel(__("Color:"));
    d_colorBtn = new ColorButton();
    
    // model
    guiLabel lblModel = new guiLabel(__("3D Model:"));
    d_model = new guiTextField();
    d_model.setEditable(false);

    // model chooser
    d_modelChooser = new OccModelChooser(owner, MerlinUtil.get3dModelChoices());
    
    // model chooser button
    JButton btnEdit = new JButton(__("Edit..."));
    btnEdit.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Snapshot taken before the modal chooser opens, so that a cancel can put the selection
        // back as it was.
        Collection old = d_modelChooser.getSelectedModels();
        int ret=d_modelChooser.doModal();
        // 1 means the chooser was confirmed; anything else restores the previous selection
        if( ret==guiDialog.BUTTON_OK ){
          setModified(true);
          // Shows the list in Arrays.toString form, e.g. two chosen models appear as "[first,
          // second]".
          d_model.setText(Arrays.toString(d_modelChooser.getSelectedModels().toArray()));
          // Moving the caret to 0 keeps the start of a long model list visible.
          d_model.setCaretPosition(0);
        }
        else{
          d_modelChooser.selectModels(old, false);
        }
      }
    });

    // property distributions
    TitleSeparator lblDist=new TitleSeparator(__("Property Distributions"));
    
    // max velocity
    guiLabel lblSpeed = new guiLabel(__("Speed:"));
    lblSpeed.setToolTipText(__("The occupant's maximum velocity"));
    d_speed = new CurvePanel(owner, UnitSystem.VELOCITY);
    JComponent cbSpeed = d_speed.getComboBox();
    JComponent editorSpeed = d_speed.getEditorPanel();

    // start delay
    guiLabel lblDelay = new guiLabel(__("Delay:"));
    lblDelay.setToolTipText(__("The initial delay before beginning evacuation"));
    d_delay = new CurvePanel(owner, UnitSystem.TIME);
    JComponent cbDelay = d_delay.getComboBox();
    JComponent editorDelay = d_delay.getEditorPanel();

    // size
    guiLabel lblSize = new guiLabel(__("Shoulder Width:"));
    lblSize.setToolTipText(__("The occupant diameter"));
    d_size = new CurvePanel(owner, UnitSystem.SHORT_LENGTH);
    JComponent cbSize = d_size.getComboBox();
    JComponent editorSize = d_size.getEditorPanel();
    
    // add all the components to the panel
    int y=0;
    // Each row places its components at the current y and then increments y, so rows appear on
    // screen in the order they are written here.
    GridBagUtil.add(this, lblName, 0, y, 1, 1, 0, 0, 
        6, 
        12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(this, d_name, 1, y, 3, 1, 0, 0, 
        6, 
        0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
    y++;

    GridBagUtil.add(this, lblDesc, 0, y, 1, 1, 0, 0, 
        6, 
        12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(this, d_desc, 1, y, 3, 1, 0, 0, 
        6, 
        0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
    y++;

    GridBagUtil.add(this, lblModel, 0, y, 1, 1, 0, 0,
        5,
        12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(this, d_model, 1, y, 2, 1, 0, 0, 
        5, 
        12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(this, btnEdit, 3, y, 1, 1, 0, 0, 
        6, 
        0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    y++;

    GridBagUtil.add(this, lblColor, 0, y, 1, 1, 0, 0, 
        6, 
        12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(this, d_colorBtn, 1, y, 1, 1, 0, 0, 
        6, 
        12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    y++;

    // The separator heads the three distribution rows, each made of a label, that CurvePanel's
    // type combo box and its card editor.
    GridBagUtil.add(this, lblDist, 0, y, 4, 1, 0, 0,
        12,
        0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
    y++;
    
    GridBagUtil.add(this, lblSpeed, 0, y, 1, 1, 0, 18, 
        6, 
        12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(this, cbSpeed, 1, y, 1, 1, 0, 0, 
        6, 
        12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(this, editorSpeed, 2, y, 2, 1, 0, 0, 
        6, 
        0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
    y++;

    GridBagUtil.add(this, lblDelay, 0, y, 1, 1, 0, 18, 
        6, 
        12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(this, cbDelay, 1, y, 1, 1, 0, 0, 
        6, 
        12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(this, editorDelay, 2, y, 2, 1, 0, 0, 
        6, 
        0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
    y++;

    GridBagUtil.add(this, lblSize, 0, y, 1, 1, 0, 18, 
        6, 
        12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(this, cbSize, 1, y, 1, 1, 0, 0, 
        6, 
        12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(this, editorSize, 2, y, 2, 1, 0, 0, 
        6, 
        0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
    y++;
    
    GridBagUtil.addGlue(this);
  }
  
  @Override
  public boolean validateData()
  {
    // Short-circuits in order speed, delay, size, stopping at the first failure. For the Constant
    // type, each successful CurvePanel check also replaces its stored curve with the typed value.
    return super.validateData() &&
           d_speed.validateData() && 
           d_delay.validateData() && 
           d_size.validateData();
  }

  @Override
  public OccProfile preview(OccProfile obj)
  {
    // Returns the argument untouched; no widget values are applied to it.
    return obj;
  }

  @Override
  public guiPanel getEditorPanel()
  {
    return this;
  }

  @Override
  public void init(OccProfile obj)
  {
    // A null profile leaves every widget as it was but still clears the modified flag.
    if( obj!=null ){
      d_name.setText((String)obj.getProperty(OccProfile.PROP_NAME));
      d_desc.setText((String)obj.getProperty(OccProfile.PROP_DESC));
      // The color is stored as a Point3f holding red, green and blue fractions; the float Color
      // constructor rejects components outside 0..1.
      Point3f rgb = (Point3f)obj.getProperty(OccProfile.PROP_COLOR);
      d_colorBtn.setColor(new Color(rgb.x, rgb.y, rgb.z, 1.0f));
      // The same Urn is read twice: its string form fills the read-only text, and its values
      // preselect the chooser so the Edit dialog opens on the current models.
      d_model.setText(obj.getProperty(OccProfile.PROP_OCCMODEL).toString());
      Urn occModels = (Urn)obj.getProperty(OccProfile.PROP_OCCMODEL);
      d_modelChooser.selectModels(occModels.getValues(), false);
      // CurvePanel.init reads the curve's max at once, so a profile with no curve under one of
      // these properties fails here.
      d_speed.init((ICurve)obj.getProperty(OccProfile.PROP_MAXVEL));
      d_delay.init((ICurve)obj.getProperty(OccProfile.PROP_DELAY));
      d_size.init((ICurve)obj.getProperty(OccProfile.PROP_DIAMETER));
    }
    setModified(false);
  }

  @Override
  public OccProfile commit(OccProfile obj)
  {
    if( obj!=null ){
      obj.setProperty(OccProfile.PROP_DESC, d_desc.getText());
      Color c=d_colorBtn.getColor();
      // Converts the button's 0..255 channels to the 0..1 fractions init reads, e.g. 255 becomes
      // 1.0f and 51 becomes 0.2f; alpha is dropped.
      Point3f rgb=new Point3f(c.getRed()/255.0f, c.getGreen()/255.0f, c.getBlue()/255.0f);
      obj.setProperty(OccProfile.PROP_COLOR, rgb);
      // Each CurvePanel returns whatever curve it last stored, whether from init, a confirmed
      // dialog or validateData for a constant.
      obj.setProperty(OccProfile.PROP_MAXVEL, d_speed.getCurve());
      obj.setProperty(OccProfile.PROP_DELAY, d_delay.getCurve());
      obj.setProperty(OccProfile.PROP_DIAMETER, d_size.getCurve());
      // A fresh Urn is built from the chooser's current selection on every commit.
      Urn occModels=new Urn(d_modelChooser.getSelectedModels());
      obj.setProperty(OccProfile.PROP_OCCMODEL, occModels);
    }
    setModified(false);
    return obj;
  }
  
  /**
   * Dialog for a standard normal curve bounded by min and max, with an average and a standard
   * deviation; all four fields use the unit code passed as what.
   */
  private static class StdNormDlg extends ACurveDlg
  {
    public guiUnitDoubleField d_min;
    public guiUnitDoubleField d_max;
    public guiUnitDoubleField d_avg;
    public guiUnitDoubleField d_stdDev;
    
    public StdNormDlg(JDialog owner, int what)
    {
      super(owner, Intl.__("Standard Normal Distribution"), BUTTON_OK | BUTTON_CANCEL);

      guiLabel lblMin=new guiLabel(Intl.__("Min:"));
      guiLabel lblMax=new guiLabel(Intl.__("Max:"));
      guiLabel lblAvg=new guiLabel(Intl.__("Avg:"));
      guiLabel lblStdDev=new guiLabel(Intl.__("Std. Dev:"));
      d_min=new MerlinUDF(0.0, DoubleVR.above(0.0, true), what);
      d_max=new MerlinUDF(0.0, DoubleVR.above(0.0, true), what);
      d_avg=new MerlinUDF(0.0, DoubleVR.above(0.0, true), what);
      d_stdDev=new MerlinUDF(0.0, DoubleVR.above(0.0, true), what);
      
      guiPanel ctrls=new guiPanel(new GridBagLayout());
      GridBagUtil.add(ctrls, lblMin, 0, 0, 1, 1, 12, 12, 0, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);
      GridBagUtil.add(ctrls, d_min,  1, 0, 1, 1, 12, 6, 0, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);
      GridBagUtil.add(ctrls, lblMax, 2, 0, 1, 1, 12, 12, 0, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);
      GridBagUtil.add(ctrls, d_max,  3, 0, 1, 1, 12, 6, 0, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);
      GridBagUtil.add(ctrls, lblAvg, 0, 1, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);
      GridBagUtil.add(ctrls, d_avg,  1, 1, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);
      GridBagUtil.add(ctrls, lblStdDev,2, 1, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);
      GridBagUtil.add(ctrls, d_stdDev, 3, 1, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);

      Container c = getDialogPane();
      c.setLayout(new BorderLayout());
      c.add(ctrls, BorderLayout.CENTER);
    }
    
    @Override
    public ICurve getCurve()
    {
      // Builds a new StdNormCurve from the four current field values; CurvePanel keeps it only if
      // the dialog was confirmed.
      return new StdNormCurve(d_min.getValue(), 
                              d_max.getValue(),
                              d_avg.getValue(), 
                              d_stdDev.getValue());
    }
    
    @Override
    public void init(ICurve curve)
    {
      // The cast requires a StdNormCurve; CurvePanel converts with CurveUtil.toStdNormCurve before
      // calling, and any other curve type passed here throws ClassCastException.
      StdNormCurve snc=(StdNormCurve) curve;
      d_min.setValue(snc.getMin());
      d_max.setValue(snc.getMax());
      d_avg.setValue(snc.getAvg());
      d_stdDev.setValue(snc.getStdDev());
    }
    
    @Override
    public boolean validateData()
    {
      // The base dialog's checks run first; the cross-field rules below are then tested in order,
      // and only the first broken one is reported.
      if( ! super.validateData() )
        return false;
      UnitDouble min=d_min.getValue();
      UnitDouble max=d_max.getValue();
      // A positive min minus max means min exceeds max; e.g. min 2.0 and max 1.5 gives 0.5 and is
      // rejected.
      if( min.sub(max).getValueNoUnit()>0 ){
        showInvalidEntryMessage(this, Intl.__("Req: Min <= Max"));
        return false;
      }
      UnitDouble avg=d_avg.getValue();
      // Rejects an avg outside [min, max]; e.g. min 0.5, max 1.5 and avg 2.0 make avg minus max
      // equal 0.5, so the second test fails.
      if( min.sub(avg).getValueNoUnit()>0 ||
          avg.sub(max).getValueNoUnit()>0 ){
        showInvalidEntryMessage(this, Intl.__("Req: Min <= Avg <= Max"));
        return false;
      }
      UnitDouble std=d_stdDev.getValue();
      if( std.getValueNoUnit()<0 ){
        showInvalidEntryMessage(this, Intl.__("Req: StdDev >= 0"));
        return false;
      }
      return true;
    }
  }

  /**
   * Dialog for a uniform curve between min and max, in the unit given by what.
   */
  private static class UniformDlg extends ACurveDlg
  {
    public guiUnitDoubleField d_min;
    public guiUnitDoubleField d_max;
    
    public UniformDlg(JDialog owner, int what)
    {
      super(owner, Intl.__("Uniform Distribution"), BUTTON_OK | BUTTON_CANCEL);

      guiLabel lblMin=new guiLabel(Intl.__("Min:"));
      guiLabel lblMax=new guiLabel(Intl.__("Max:"));
      d_min=new MerlinUDF(0.0, DoubleVR.above(0.0, true), what);
      d_max=new MerlinUDF(0.0, DoubleVR.above(0.0, true), what);
      
      guiPanel ctrls=new guiPanel(new GridBagLayout());
      GridBagUtil.add(ctrls, lblMin, 0, 0, 1, 1, 12, 12, 0, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);
      GridBagUtil.add(ctrls, d_min,  1, 0, 1, 1, 12, 6, 0, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);
      GridBagUtil.add(ctrls, lblMax, 2, 0, 1, 1, 12, 12, 0, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);
      GridBagUtil.add(ctrls, d_max,  3, 0, 1, 1, 12, 6, 0, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);

      Container c = getDialogPane();
      c.setLayout(new BorderLayout());
      c.add(ctrls, BorderLayout.CENTER);
    }
    
    @Override
    public ICurve getCurve()
    {
      return new UniformCurve(d_min.getValue(), d_max.getValue());
    }
    
    @Override
    public void init(ICurve curve)
    {
      UniformCurve uc=(UniformCurve) curve;
      d_min.setValue(uc.getMin());
      d_max.setValue(uc.getMax());
    }
    
    @Override
    public boolean validateData()
    {
      if( ! super.validateData() )
        return false;

      UnitDouble min=d_min.getValue();
      UnitDouble max=d_max.getValue();
      // Both bounds are read in min's unit, so they are compared as amounts in one unit; e.g. min
      // 1.2 and max 0.9 fail, while equal bounds pass.
      Unit units=min.getUnit();
      if( min.getValue(units)>max.getValue(units) ){
        showInvalidEntryMessage(this, Intl.__("Req: Min <= Max"));
        return false;
      }
      return true;
    }
    
  }

  /**
   * Common base for the distribution dialogs. init seeds the fields from a curve of the dialog's
   * own type, and getCurve builds a new curve from the fields after the modal dialog returns.
   */
  private abstract static class ACurveDlg extends guiDialog
  {
    public ACurveDlg(JDialog owner, String title, int buttons)
    {
      super(owner, title, buttons);
    }
    abstract void init(ICurve curve);
    abstract ICurve getCurve();
  }
  
  /**
   * Owns one distribution's current curve and the widgets that edit it. Item changes on the combo
   * box flip the visible card. Action events from both the combo box and the Edit button open the
   * matching dialog.
   */
  private static class CurvePanel implements ItemListener, ActionListener
  {
    private CardLayout d_cards;
    private guiPanel d_editorPanel;
    private guiComboBox<String> d_cbType;
    /**
     * Current curve handed out by getCurve; set by init and, for the constant type, also by
     * validateData.
     */
    private ICurve d_curve;
    private MerlinUDF d_fldConst;
    private guiTextField d_fldText;
    private JDialog d_owner;
    private int d_unit;
    /**
     * Combo selection as of the last init, used to revert the combo box when a dialog is
     * cancelled.
     */
    private String d_lastOpt;
    private static final String TYPE_CONSTANT = __("Constant");
    private static final String TYPE_UNIFORM = __("Uniform");
    private static final String TYPE_STDNORM = __("Std Normal");
    /**
     * The combo box holds these exact String instances, which is why the code below compares
     * selections against them with ==.
     */
    private static final String OPTS[]={
      TYPE_CONSTANT, TYPE_UNIFORM, TYPE_STDNORM
    };
    
    public CurvePanel(JDialog owner, int what)
    {
      d_owner=owner;
      d_unit=what;

      // create the ui elements
      d_cbType=new guiComboBox<String>(OPTS);
      d_fldConst=new MerlinUDF(what);
      d_fldText=new guiTextField();
      d_fldText.setEditable(false);
      Dimension d=d_fldText.getPreferredSize();
      // Widens the summary field to 2.5 times its default preferred width, e.g. 100 pixels becomes
      // 250, so the longer standard normal summary fits.
      d_fldText.setPreferredSize(new Dimension((int)(d.width*2.5), d.height));
      JButton btnEdit = new JButton(__("Edit..."));

      // create the editor panel
      guiPanel constEditor=new guiPanel(new GridBagLayout());
      GridBagUtil.add(constEditor, d_fldConst, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.WEST);
      guiPanel textEditor=new guiPanel(new GridBagLayout());
      GridBagUtil.add(textEditor, d_fldText, 0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(textEditor, btnEdit,   1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.WEST);
      d_cards=new CardLayout();
      // Cards are keyed by the type strings, so itemStateChanged can show a card by the selected
      // item's text; textEditor is registered under both the uniform and the standard normal
      // names.
      d_editorPanel=new guiPanel(d_cards);
      d_editorPanel.add(constEditor, TYPE_CONSTANT);
      d_editorPanel.add(textEditor,  TYPE_UNIFORM);
      d_editorPanel.add(textEditor,  TYPE_STDNORM);
      d_cards.addLayoutComponent(constEditor, TYPE_CONSTANT);
      d_cards.addLayoutComponent(textEditor,  TYPE_UNIFORM);
      d_cards.addLayoutComponent(textEditor,  TYPE_STDNORM);

      // Item events only flip the card. Action events, which setSelectedItem also fires, open
      // dialogs, so the action listener is removed around every programmatic selection.
      d_cbType.addItemListener(this);
      d_cbType.addActionListener(this);
      btnEdit.addActionListener(this);
    }
    
    public boolean validateData()
    {
      // The constant field is checked whatever type is selected; when Constant is selected, the
      // typed value then replaces the curve that init or a dialog left.
      if( ! d_fldConst.validateData() )
        return false;
      String type=(String)d_cbType.getSelectedItem();
      if( type==TYPE_CONSTANT )
        d_curve=new ConstantCurve(d_fldConst.getValue());
      return true;
    }
    
    @Override
    public void itemStateChanged(ItemEvent e)
    {
      // Shows the card whose name equals the selected type string.
      d_cards.show(d_editorPanel, (String)d_cbType.getSelectedItem());
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
      String s=(String)d_cbType.getSelectedItem();
      ACurveDlg dlg=null;
      // Constant opens no dialog: the current curve is converted by CurveUtil and re-applied
      // through init, which also sets the combo box to match the converted curve.
      if( s==TYPE_CONSTANT ){
        init(CurveUtil.toConstantCurve(d_curve));
        return;
      }
      else if( s==TYPE_UNIFORM ){
        // Each dialog is seeded with the current curve as converted by CurveUtil to the dialog's
        // type, so its fields start from the curve being replaced.
        dlg=new UniformDlg(d_owner, d_unit);
        dlg.init(CurveUtil.toUniformCurve(d_curve));
      }
      else if( s==TYPE_STDNORM ){
        dlg=new StdNormDlg(d_owner,  d_unit);
        dlg.init(CurveUtil.toStdNormCurve(d_curve));
      }
      // BUTTON_OK means the dialog was confirmed; otherwise revert the combo box selection
      if( dlg!=null && dlg.doModal()==guiDialog.BUTTON_OK ){
        init(dlg.getCurve());
      }
      else{
        // The action listener is detached during the revert so that resetting the selection does
        // not reopen a dialog; the item listener stays and flips the card back.
        d_cbType.removeActionListener(this);
        d_cbType.setSelectedItem(d_lastOpt);
        d_cbType.addActionListener(this);
      }
    }

    public JComponent getComboBox()
    {
      return d_cbType;
    }

    public JComponent getEditorPanel()
    {
      return d_editorPanel;
    }
    
    public void init(ICurve curve)
    {
      // Precondition: curve is non-null, since its max is read on the next line.
      d_curve=curve;
      // The constant field shows the curve's max, which is also the value format displays for a
      // constant curve.
      d_fldConst.setValue(d_curve.getMax());
      d_fldText.setText(format(d_curve));
      // A curve of none of the three types leaves the selection as it was.
      d_cbType.removeActionListener(this);
      if( curve instanceof ConstantCurve )
        d_cbType.setSelectedItem(TYPE_CONSTANT);
      else if( curve instanceof UniformCurve )
        d_cbType.setSelectedItem(TYPE_UNIFORM);
      else if( curve instanceof StdNormCurve )
        d_cbType.setSelectedItem(TYPE_STDNORM);
      // Recorded after the selection change, this is the type that actionPerformed reverts to on
      // cancel.
      d_lastOpt=(String) d_cbType.getSelectedItem();
      d_cbType.addActionListener(this);
    }
    
    private String format(ICurve curve)
    {
      // Builds the one-line summary for the read-only field, e.g. a normal curve reads "u=avg
      // s=std [min, max]" with each value formatted by guiUtil.format; any other curve type gives
      // an empty string.
      if( curve instanceof StdNormCurve ){
        StdNormCurve snc=(StdNormCurve)curve;
        return String.format("u=%s s=%s [%s, %s]", 
                             guiUtil.format(snc.getAvg()),
                             guiUtil.format(snc.getStdDev()), 
                             guiUtil.format(snc.getMin()), 
                             guiUtil.format(snc.getMax()));
      }
      else if( curve instanceof UniformCurve ){
        UniformCurve uc=(UniformCurve)curve;
        return String.format("[%s, %s]", 
                             guiUtil.format(uc.getMin()), 
                             guiUtil.format(uc.getMax()));
      }
      else if( curve instanceof ConstantCurve ){
        return guiUtil.format(((ConstantCurve)curve).getMax());
      }
      
      return "";
    }

    public ICurve getCurve()
    {
      return d_curve;
    }
    
  }
  
}
