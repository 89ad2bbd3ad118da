/*
 * Lets the user choose a raster or DXF file as a background image and place it in the model.
 * Placement uses an anchor point (an image point paired with model X/Y) and a scale, which comes
 * from two image points A and B plus their distance in the model. The nested ImageEditor shows the
 * image in an orthographic view, holds the picked points, and reports each finished pick through
 * EditPointSetListener. The dialog's fields push their values into the editor through
 * ModelValueField.validateData. With no starting image, stepCompleted unlocks the controls one
 * step at a time. After OK, getImage must be called before dispose, because dispose drops the
 * editor that getImage reads.
 */
package eltabex.mv;

import de.caff.dxf.file.DxfException;
import de.caff.dxf.image.DxfImageProvider2D;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.domain.texture.ModelImage;
import eltabex.dxf.ImageUtil;
import eltabex.geom.Geometry;
import eltabex.mv.displays.ModelImageDisplay;
import eltabex.mv.snappers.Origin;

import melvotra.geometry.AABox;
import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.Utils;
import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiAction;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiStatusBar;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.guiTFWithButton;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.image.Image;
import melvotra.image.ImageManager;
import melvotra.io.ExampleFileFilter;
import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.nativebuffered.AxesScene;
import melvotra.scene3d.nativebuffered.BoundsCalculator;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ILayer;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.Object3D;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.TextRenderer;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.nativebuffered.theSceneLayout;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint2D;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;
import melvotra.util.Keyable;

/**
 * Dialog box used to configure a background image by specifying the anchor
 * point, as well as two more points, along with the distance between them.
 * 
 */
public class ConfigureBGImageDlg
    extends guiDialog
{
    /**
     * The image given to setImage, or null when the dialog opened without one. getImage
     * unregisters this image's graphics before the new image is registered.
     */
    private ModelImage d_image;

    /**
     * Acquired in the constructor and released in dispose. getImage and the editor's createImage
     * register and unregister graphics on it by filename.
     */
    private IntermediateGraphicsXfer d_igx;

    private guiComboBox<Unit> d_lengthCB;
    /**
     * The application's length unit, read once at construction. The anchor X/Y fields and their
     * labels use this unit, while the A-B distance uses whatever unit the combo box shows.
     */
    private Unit d_lengthUnit;

    private guiPanel d_imgFilenamePanel;
    private JLabel d_imgFilenameTitle;
    private guiTFWithButton d_imgFilename;
    /**
     * True while the file field carries the red compound border added by focusLost. It keeps the
     * border from being wrapped twice and tells pickNewImageFile to unwrap it.
     */
    private boolean d_imgError;

    private guiPanel d_anchorPanel;
    private JLabel d_anchorTitle;
    private MultiLineLabel d_anchorDesc;
    private ModelValueField d_modelX, d_modelY;

    private guiPanel d_scalePanel;
    private JLabel d_scaleTitle;
    private MultiLineLabel d_scaleDesc;
    private JCheckBox d_cbUseAnchorPointForA;
    private ModelValueField d_distAB;

    private guiPanel d_imagePanel;
    private ImageEditor d_imageEditor;

    private JSlider d_opacitySlider;
    private guiIntField d_opacityField;

    /**
     * Shared by every point tool to format the image coordinates shown in the status message.
     */
    private static NumberFormat d_numFormat = NumberFormat.getNumberInstance();

    /**
     * True when setImage received null, so the controls start disabled and stepCompleted enables
     * them in order. Completing point B, or loading an existing image, clears it.
     */
    private boolean d_stepByStepMode = false;

    // step constants
    private static final int STEP_IMAGE_SPECIFIED = 0;
    /**
     * Values passed to stepCompleted. Only IMAGE_SPECIFIED, ANCHOR_IMAGE_SET, SCALE_POINTA_SET and
     * SCALE_POINTB_SET have a case there; the other values pass through the switch and change
     * nothing.
     */
    private static final int STEP_ANCHOR_IMAGE_SET = 1;
    private static final int STEP_ANCHOR_MODEL_SET = 2;
    private static final int STEP_SCALE_POINTA_SET = 3;
    private static final int STEP_SCALE_POINTB_SET = 4;
    private static final int STEP_SCALE_DISTAB_SET = 5;
    private static final int STEP_SCALE_DISTAB_UNIT_SET = 6;

    /**
     * Render surface passed in by the caller. The editor's RenderComponent is built on the same
     * surface.
     */
    private final IRenderSurface d_parent;

    /**
     * Instantiates ConfigureBGImageDlg.
     *
     * @param owner Owner frame
     */
    public ConfigureBGImageDlg(JFrame owner, IRenderSurface parent, EltaBexColors colors, IntermediateGraphicsXfer igx)
    {
        // The dialog offers only OK and Cancel. doModal compares its result against BUTTON_OK.
        super(owner, Intl.__("Configure Background Image"), BUTTON_OK | BUTTON_CANCEL);
        // This acquire is balanced by the release in dispose, so every constructed dialog has to
        // be disposed, whichever button closed it.
        igx.acquire();
        d_igx = igx;
        EltaBex app = (EltaBex)Application.getApp();
        d_parent = parent;
        
        // The editor has to exist before the build methods run, because they pull its toolbar
        // buttons, render component and status bar into the layout.
        d_imageEditor = new ImageEditor(colors, parent);
        d_imageEditor.getRenderComponent().setPreferredSize(new Dimension(600, 400));

        // The editor calls this from a point tool's mouse release. Each edit point is mapped to
        // the step it finishes, so the next control in the guided sequence becomes available.
        d_imageEditor.setEditPointSetListener(new ImageEditor.EditPointSetListener() {
            public void editPointSet(int editPoint, Point2d value)
            {
                switch (editPoint) {
                    case ImageEditor.EditPointSetListener.EDIT_POINT_ANCHOR:
                        stepCompleted(STEP_ANCHOR_IMAGE_SET);
                        break;
                    case ImageEditor.EditPointSetListener.EDIT_POINT_A:
                        stepCompleted(STEP_SCALE_POINTA_SET);
                        break;
                    case ImageEditor.EditPointSetListener.EDIT_POINT_B:
                        stepCompleted(STEP_SCALE_POINTB_SET);
                    default:
                        break; //do nothing
                }
            }
        });
        d_lengthUnit = app.getUnitSystem().getLengthUnit();
        // Both the slider and the field run from 0 to 100 and start at 100, so a percent value
        // carries over unchanged between them.
        d_opacitySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
        d_opacityField = new guiIntField(100, IntVR.between(0, 100, true, true));
        d_opacityField.setColumns(3);
        d_opacityField.setHorizontalAlignment(JTextField.RIGHT);
        // The five units offered for the A-B distance. promptLengthUnit returns units from this
        // same set, and loadValues selects the stored distance unit here.
        d_lengthCB = new guiComboBox<Unit>(new Unit[] {
            SI.METER,
            SI.CENTI(SI.METER),
            SI.MILLI(SI.METER),
            NonSI.FOOT,
            NonSI.INCH
        });

        // Three cells: the file row spans both columns on top, the step panel sits at the lower
        // left, and the image panel at the lower right takes all extra space.
        Container c = getDialogPane();
        c.setLayout(new GridBagLayout());
        GridBagUtil.add(c, buildFileChooserPanel(), 1, 1, 2, 1, 11, 11, 0, 11, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST);
        GridBagUtil.add(c, buildDialogPanel(), 1, 2, 1, 1, 11, 11, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0,
                    GridBagConstraints.NORTHWEST);
        GridBagUtil.add(c, buildImagePanel(), 2, 2, 1, 1, 11, 11, 0, 11, GridBagConstraints.BOTH, 1.0, 1.0,
                    GridBagConstraints.NORTHWEST);

        // A unit change revalidates the distance field, and ModelValueField.validateData reads the
        // combo's selection. For example, with A-B 500 px apart, switching from 1 m to 1 cm
        // spreads the same pixels over a hundredth of the length, so the scale grows a
        // hundredfold.
        d_lengthCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                d_distAB.validateData();
                d_imageEditor.getRenderComponent().repaint();
            }
        });
        // Typing in the percent field moves the slider, but only once the text validates. The
        // slider's change listener then writes the value back to the field and updates the editor.
        d_opacityField.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e)
            {}

            public void keyReleased(KeyEvent e)
            {
                // Invalid or out-of-range text leaves the slider, and therefore the editor's
                // opacity, unchanged.
                if (! d_opacityField.validateData(false, false))
                    return;
                int newValue = d_opacityField.getValue().intValue();
                d_opacitySlider.setValue(newValue);
            }

            public void keyTyped(KeyEvent e)
            {}
        });
        // The slider is the only path from the UI to the editor's opacity. It divides by the
        // slider maximum, so a value of 75 gives 75 / 100 = 0.75f.
        d_opacitySlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e)
            {
                int value = d_opacitySlider.getValue();
                d_opacityField.setValue(value);

                float opacity = (float)value / (float)d_opacitySlider.getMaximum();
                d_imageEditor.setOpacity(opacity);
                d_imageEditor.getRenderComponent().repaint();
            }
        });
        // This must come after buildDialogPanel, which creates the checkbox. It keeps the editor's
        // useAnchorForA in line with the box, while the listener added in buildDialogPanel drives
        // the guided steps.
        d_cbUseAnchorPointForA.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                JCheckBox cb = (JCheckBox)e.getSource();
                if (cb.isSelected())
                    d_imageEditor.setUseAnchorForA(true);
                else
                    d_imageEditor.setUseAnchorForA(false);

                d_imageEditor.getRenderComponent().repaint();
            }
        });

        // Automatic disposal is switched off. doModal disposes a cancelled dialog itself, and an
        // OK result leaves the editor alive so getImage can still read it.
        setDisposeAfterModal(false);
        setResizable(true);
        setMinimumSizeEnabled(true);
    }

    private guiPanel buildFileChooserPanel()
    {
        // Builds the "choose image file" row: a bold title and a text field with a browse button.
        // A file is loaded either by approving the chooser or by leaving the text field.
        guiPanel p = new guiPanel();
        p.setLayout(new GridBagLayout());

        d_imgFilenameTitle = new JLabel(Intl.__("1. Choose image file:"));
        d_imgFilenameTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));
        GridBagUtil.add(p, d_imgFilenameTitle, 1, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0,
                    GridBagConstraints.WEST);

        d_imgFilename = new guiTFWithButton();

        // The chooser opens in the directory stored under "File.lastDir.PSMFile" and saves the new
        // directory on approve. The load it triggers is forced, so picking the same file again
        // reloads it.
        guiFileChooser fc = new guiFileChooser("bmp", "BMP File") {

            public int showDialog(Component parent, String approveButtonText)
            {
                EltaBex app = (EltaBex)Application.getApp();
                setCurrentDirectory(app.getLastDir("File.lastDir.PSMFile"));

                int ret = super.showDialog(parent, approveButtonText);
                if (ret == JFileChooser.APPROVE_OPTION) {
                    app.setLastDir("File.lastDir.PSMFile", getSelectedFile());
                    pickNewImageFile(getFilename(), true);
                }
                
                return ret;
            }
        };
        // Extension filters for each accepted format. The DXF filter also accepts "zip", matching
        // createImage, which routes any name ending in "dxf" or "zip" to the DXF loader.
        ExampleFileFilter gifFilt = new ExampleFileFilter("gif", "GIF File");
        ExampleFileFilter jpgFilt = new ExampleFileFilter("jpg", "JPEG File");
        jpgFilt.addExtension("jif");
        jpgFilt.addExtension("jpeg");
        jpgFilt.addExtension("jpe");
        ExampleFileFilter pngFilt = new ExampleFileFilter("png", "PNG File");
        ExampleFileFilter tifFilt = new ExampleFileFilter("tif", "TIF File");
        tifFilt.addExtension("tiff");
        ExampleFileFilter tgaFilt = new ExampleFileFilter("tga", "TARGA File");
        tgaFilt.addExtension("targa");
        ExampleFileFilter dxfFilt = new ExampleFileFilter("dxf", "AutoCAD DXF");
        dxfFilt.addExtension("zip");

        fc.addChoosableFileFilter(dxfFilt);
        fc.addChoosableFileFilter(gifFilt);
        fc.addChoosableFileFilter(jpgFilt);
        fc.addChoosableFileFilter(pngFilt);
        fc.addChoosableFileFilter(tgaFilt);
        fc.addChoosableFileFilter(tifFilt);
        // The combined "all supported types" filter is selected first, and an accept-all filter is
        // also offered.
        fc.setAllSupportedTypesFilterEnabled(true);
        fc.setAcceptAllFileFilterUsed(true);
        fc.setFileFilter(fc.getAllSupportedTypesFilter());

        // The browse button opens fc. BrowseFileCmd is given the text field so it can work with
        // the chosen path.
        d_imgFilename.setButtonCommand(new guiTFWithButton.BrowseFileCmd(d_imgFilename.getTextField(), fc));
        // A typed path is acted on when the field loses focus, not on each keystroke.
        d_imgFilename.getTextField().addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e)
            {}

            public void focusLost(FocusEvent e)
            {
                String filename = d_imgFilename.getTextField().getText();
                File file = new File(filename);
                // For a missing file, a red line border is wrapped around the original border,
                // once only, and a message goes to standard output. Nothing is loaded, so the
                // editor keeps any earlier image.
                if (! file.exists()) {
                    if (! d_imgError) {
                        d_imgError = true;
                        Border origBorder = d_imgFilename.getTextField().getBorder();
                        d_imgFilename.getTextField().setBorder(
                                    BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED),
                                                origBorder));
                    }
                    System.out.println("Image file not found: " + filename);
                } else {
                    // This load is not forced: pickNewImageFile skips it when the editor already
                    // holds an image with this exact filename.
                    pickNewImageFile(filename, false);
                }
            }
        });

        GridBagUtil.add(p, d_imgFilename, 2, 1, 1, 1, 0, 11, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0,
                    GridBagConstraints.WEST);

        // Kept so showPanel can recognise this panel by identity.
        d_imgFilenamePanel = p;
        return p;
    }

    private guiPanel buildDialogPanel()
    {
        // Builds the two guided sections, "Set Anchor Point" and "Set Scale", stacked in one
        // column. The glue in row 99 takes the spare height and holds both sections at the top.
        guiPanel p = new guiPanel();
        p.setLayout(new GridBagLayout());

        d_anchorPanel = new guiPanel(new GridBagLayout());
        int y = 1;

        d_anchorTitle = new JLabel(Intl.__("2. Set Anchor Point:"));
        d_anchorTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));
        GridBagUtil.add(d_anchorPanel, d_anchorTitle, 1, y++, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST);

        // The description splices in the anchor tool button's own label, so the text names the
        // same button the user sees.
        d_anchorDesc = new MultiLineLabel(Intl.__(
                    "The Anchor Point is a reference point that determines where to place the image in the model.  To set it, make sure the button, \"")
                + d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).getText() + Intl.__(
                    ",\" is selected below, and click on the image at the desired anchor location.  Then enter the coordinates for the corresponding point in the model."));
        GridBagUtil.add(d_anchorPanel, d_anchorDesc, 1, y++, 2, 1, 6, 11, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST);

        GridBagUtil.add(d_anchorPanel, d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()),
                    1, y++, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        // No range is given, so any number is accepted as the model X of the anchor.
        d_modelX = new ModelValueField(0.0, null);
        // Each key release validates the field with both flags false and repaints. When the text
        // is valid, ModelValueField.validateData pushes the anchor and the distance into the
        // editor.
        d_modelX.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt)
            {
                d_modelX.validateData(false, false);
                d_imageEditor.getRenderComponent().repaint();
            }
        });
        // The label shows d_lengthUnit, the unit validateData uses when it builds the anchor's
        // UnitPoint2D.
        GridBagUtil.add(d_anchorPanel,
                    new ComponentPair(new JLabel(Intl.__("Model X") + " (" + d_lengthUnit + "):"), d_modelX, true), 1,
                    y++, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);

        d_modelY = new ModelValueField(0.0, null);
        d_modelY.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt)
            {
                d_modelY.validateData(false, false);
                d_imageEditor.getRenderComponent().repaint();
            }
        });
        GridBagUtil.add(d_anchorPanel,
                    new ComponentPair(new JLabel(Intl.__("Model Y") + " (" + d_lengthUnit + "):"), d_modelY, true), 1,
                    y++, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);

        d_scalePanel = new guiPanel(new GridBagLayout());
        y = 1;
        d_scaleTitle = new JLabel(Intl.__("3. Set Scale:"));
        d_scaleTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));
        GridBagUtil.add(d_scalePanel, d_scaleTitle, 1, y++, 1, 1, 11, 0, 0, 0);

        d_scaleDesc = new MultiLineLabel(Intl.__(
                    "The Scale determines how big the image will appear in the model.  To set the scale, find two points in the image that are a known distance apart, and use the buttons, \"Choose Point A\" and \"Choose Point B\" to set the two points.  Then specify their separation in model coordinates below."));
        GridBagUtil.add(d_scalePanel, d_scaleDesc, 1, y++, 2, 1, 6, 11, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST);

        // The "Choose Point A" button and the "Use Anchor" checkbox sit side by side in one row.
        guiPanel pointAPanel = new guiPanel(new GridBagLayout());
        d_cbUseAnchorPointForA = new JCheckBox(Intl.__("Use Anchor"));
        // Ticking the box counts point A as set (it is the anchor), switches to the B tool and
        // repaints. Unticking re-runs the anchor-set step, which enables the A button again.
        d_cbUseAnchorPointForA.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                if (d_cbUseAnchorPointForA.isSelected()) {
                    stepCompleted(STEP_SCALE_POINTA_SET);
                    d_imageEditor.getToolManager().setCurrentTool(d_imageEditor.getBPointTool());
                    d_imageEditor.getRenderComponent().repaint();
                } else {
                    stepCompleted(STEP_ANCHOR_IMAGE_SET);
                }
            }
        });

        GridBagUtil.add(pointAPanel, d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()), 0, 0,
                    1, 1, 6, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

        GridBagUtil.add(pointAPanel, d_cbUseAnchorPointForA, 1, 0, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

        GridBagUtil.add(d_scalePanel, pointAPanel, 1, y++, 2, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.NORTHWEST);

        GridBagUtil.add(d_scalePanel, d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()), 1, y++, 1, 1,
                    6, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

        // The distance starts at 1.0, with a range anchored at 0.0. getModelToImageScale divides
        // by this value.
        d_distAB = new ModelValueField(1.0, DoubleVR.above(0.0, false));
        d_distAB.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt)
            {
                d_distAB.validateData(false, false);
                d_imageEditor.getRenderComponent().repaint();
            }
        });
        d_distAB.setHorizontalAlignment(JTextField.RIGHT);
        // Label and field go in column 1 and the unit combo in column 2 of the same row. That is
        // why y is only incremented after the combo is added.
        GridBagUtil.add(d_scalePanel, new ComponentPair(new JLabel(Intl.__("Dist. A to B:")), d_distAB, true), 1, y, 1, 1,
                    6, 12, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);
        GridBagUtil.add(d_scalePanel, d_lengthCB, 2, y++, 1, 1, 6, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

        y = 1;
        GridBagUtil.add(p, d_anchorPanel, 1, y++, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST);
        GridBagUtil.add(p, d_scalePanel, 1, y++, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST);
        GridBagUtil.add(p, Box.createVerticalGlue(), 1, 99, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0,
                    GridBagConstraints.NORTHWEST);

        return p;
    }

    private guiPanel buildImagePanel()
    {
        // Stacks the editor's navigation toolbar above its render component, the status bar below
        // them inside a black border, and the opacity row at the bottom.
        d_imagePanel = new guiPanel(new BorderLayout());

        guiPanel mvPanel = new guiPanel();
        mvPanel.setLayout(new BorderLayout());
        mvPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        guiPanel topPanel = new guiPanel(new BorderLayout());

        topPanel.add(d_imageEditor.getEditToolbar(), BorderLayout.NORTH);

        topPanel.add(d_imageEditor.getRenderComponent(), BorderLayout.CENTER);
        guiPanel bottomPanel = new guiPanel(new BorderLayout());

        bottomPanel.add(d_imageEditor.getStatusBar(), BorderLayout.SOUTH);
        mvPanel.add(topPanel, BorderLayout.CENTER);
        mvPanel.add(bottomPanel, BorderLayout.SOUTH);

        guiPanel sliderPanel = new guiPanel(new GridBagLayout());
        GridBagUtil.add(sliderPanel, new guiLabel(Intl.__("Image Brightness (Opacity)") + ": "), 0, 0, 1, 1,
                    6, 6, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(sliderPanel, d_opacitySlider, 1, 0, 1, 1, 6, 0, 0, 6, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                    GridBagConstraints.WEST);
        GridBagUtil.add(sliderPanel, d_opacityField, 2, 0, 1, 1, 6, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
        GridBagUtil.add(sliderPanel, new guiLabel("%"), 3, 0, 1, 1, 6, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

        d_imagePanel.add(mvPanel, BorderLayout.CENTER);

        d_imagePanel.add(sliderPanel, BorderLayout.SOUTH);
        return d_imagePanel;
    }

    /**
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * @see java.awt.Window#dispose()
     */
    public void dispose()
    {
        // Releases the igx acquired in the constructor. With the editor nulled, a later
        // pickNewImageFile returns early, and getImage can no longer be used.
        d_igx.release();
        d_imageEditor = null;
        d_image = null;

        super.dispose();
    }

    /**
     * Renders the window.
     * 
     * @param g The <code>Graphics</code> object.
     * @see java.awt.Component#paint(java.awt.Graphics)
     */
    public void paint(Graphics g)
    {
        super.paint(g);
        // If the render resources cannot be set up, the modal loop ends with BUTTON_CANCEL.
        if (! ((RenderComponent)d_imageEditor.getRenderComponent()).initResources()) {
            // The render resources could not be initialized.
            endModal(BUTTON_CANCEL);
        }
    }

    /**
     * Overridden to save/load the size.
     */
    public int doModal()
    {
        // The saved size is restored before the dialog is shown and written back afterwards,
        // whichever button closed it.
        loadPreferredSize("Dialog.size.x.bgImage", "Dialog.size.y.bgImage");
        int ret = super.doModal();
        // Any result other than OK disposes the dialog here. After OK the caller still has to call
        // getImage and then dispose.
        if (ret != BUTTON_OK)
            dispose();

        savePreferredSize("Dialog.size.x.bgImage", "Dialog.size.y.bgImage");
        return ret;
    }

    private void stepCompleted(int step)
    {
        // steps are: 
        // (0) Image Selected 
        // (1) Anchor Image Point Specified
        // (2) Anchor Model Point Specified 
        // (3) A Image Point Specified 
        // (4) B Image Point Specified 
        // (5) AB Distance Specified 
        // (6) AB Units Specified

        switch (step) {
            case STEP_IMAGE_SPECIFIED:
                // Image chosen: the anchor section is highlighted, its X/Y fields and tool button
                // are enabled, and the anchor tool becomes current, so the next click on the image
                // places the anchor.
                showPanel(d_anchorPanel, true);
                d_modelX.setEnabled(true);
                d_modelY.setEnabled(true);
                d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).setEnabled(true);
                d_modelX.requestFocus();
                d_imageEditor.getToolManager().setCurrentTool(d_imageEditor.getAnchorTool());
                break;
            // Anchor placed: the scale section is highlighted. Which point button is enabled
            // depends on the checkbox; when "Use Anchor" is ticked, A is already known, so the B
            // button is enabled instead.
            case STEP_ANCHOR_IMAGE_SET:
                showPanel(d_scalePanel, true);
                d_cbUseAnchorPointForA.setEnabled(true);
                if (! d_cbUseAnchorPointForA.isSelected()) {
                    d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()).setEnabled(true);
                    d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()).requestFocus();
                } else {
                    d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).setEnabled(true);
                    d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).requestFocus();
                }
                break;
            case STEP_SCALE_POINTA_SET:
                d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).setEnabled(true);
                d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).requestFocus();
                break;
            // B placed: the distance field and unit combo are enabled, step mode ends, and OK
            // becomes available. This is the only step that enables OK; otherwise setImage enables
            // it when given a non-null image.
            case STEP_SCALE_POINTB_SET:
                d_distAB.setEnabled(true);
                d_lengthCB.setEnabled(true);
                d_distAB.requestFocus();
                d_stepByStepMode = false;
                getButton(BUTTON_OK).setEnabled(true);
                break;
        }
    }

    private void showPanel(guiPanel panel, boolean visible)
    {
        // Colours the active section's title (and description, where there is one) blue and the
        // others black. A call with visible false changes nothing.
        if (panel == d_imgFilenamePanel && visible) {
            d_imgFilenameTitle.setForeground(Color.BLUE);
            d_scaleTitle.setForeground(Color.BLACK);
            d_scaleDesc.setForeground(Color.BLACK);
            d_anchorTitle.setForeground(Color.BLACK);
            d_anchorDesc.setForeground(Color.BLACK);
        } else if (panel == d_anchorPanel && visible) {
            d_imgFilenameTitle.setForeground(Color.BLACK);
            d_scaleTitle.setForeground(Color.BLACK);
            d_scaleDesc.setForeground(Color.BLACK);
            d_anchorTitle.setForeground(Color.BLUE);
            d_anchorDesc.setForeground(Color.BLUE);
        } else if (panel == d_scalePanel && visible) {
            d_imgFilenameTitle.setForeground(Color.BLACK);
            d_scaleTitle.setForeground(Color.BLUE);
            d_scaleDesc.setForeground(Color.BLUE);
            d_anchorTitle.setForeground(Color.BLACK);
            d_anchorDesc.setForeground(Color.BLACK);
        }
    }

    public void pack()
    {
        // The camera is reset only after pack, because resetCamera fits the view to the render
        // component's width and height, which are known only once layout has run.
        super.pack();

        d_imageEditor.resetCamera();
    }

    public void setImage(ModelImage image)
    {
        // Convenience overload that also loads the image into the editor.
        setImage(image, true);
    }

    public void setImage(ModelImage image, boolean loadInEditor)
    {
        // Stored so getImage can unregister this image's graphics later.
        d_image = image;

        if (image != null) {
            // Callers pass false when the editor already shows this image, as extractExtraInfo
            // does after a DXF load.
            if (loadInEditor)
                d_imageEditor.loadImage(image.getImage());
            d_stepByStepMode = false;
        } else {
            if (loadInEditor)
                d_imageEditor.loadImage((Image)null);
            d_stepByStepMode = true;
        }

        // Null image: every control after the file row is disabled and OK is greyed until the
        // guided steps enable them. Non-null image: everything is enabled at once. Both branches
        // highlight the file section.
        if (d_stepByStepMode) {
            d_modelX.setEnabled(false);
            d_modelY.setEnabled(false);
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).setEnabled(false);
            d_cbUseAnchorPointForA.setEnabled(false);
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()).setEnabled(false);
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).setEnabled(false);
            d_distAB.setEnabled(false);
            d_lengthCB.setEnabled(false);
            showPanel(d_imgFilenamePanel, true);
            getButton(BUTTON_OK).setEnabled(false);
        } else {
            d_modelX.setEnabled(true);
            d_modelY.setEnabled(true);
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).setEnabled(true);
            d_cbUseAnchorPointForA.setEnabled(true);
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()).setEnabled(true);
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).setEnabled(true);
            d_distAB.setEnabled(true);
            d_lengthCB.setEnabled(true);
            showPanel(d_imgFilenamePanel, true);
            getButton(BUTTON_OK).setEnabled(true);
        }

        // Runs after the enable/disable pass, and fills the fields and editor from the image or
        // resets them to defaults.
        loadValues(image);
    }

    private static Unit promptLengthUnit(Component owner)
    {
        // Asks for the length unit of a DXF file and maps the chosen label to one of the units
        // offered in the distance combo box.
        final String title = Intl.__("DXF Unit Selection");
        final String msg = Intl.__("What is the length unit in this file?");
        final String[] options = { Intl.__("Unknown"), Intl.__("Meters"), Intl.__("Centimeters"), Intl.__("Millimeters"),
                    Intl.__("Feet"), Intl.__("Inches") };
        final Object choice = JOptionPane.showInputDialog(owner, msg, title, JOptionPane.QUESTION_MESSAGE, null, options,
                    options[0]);
        // Cancelling and choosing "Unknown" both give inches, the same unit as choosing "Inches".
        if (choice == null)
            return NonSI.INCH;
        if (choice.equals(options[0]))
            return NonSI.INCH;
        if (choice.equals(options[1]))
            return SI.METER;
        if (choice.equals(options[2]))
            return SI.CENTI(SI.METER);
        if (choice.equals(options[3]))
            return SI.MILLI(SI.METER);
        if (choice.equals(options[4]))
            return NonSI.FOOT;
        if (choice.equals(options[5]))
            return NonSI.INCH;
        // Returned only when the choice matches none of the labels. The caller then skips the
        // automatic placement.
        return null;
    }

    private void extractExtraInfo(ModelImage iImg, Unit uLen, Rectangle2D bounds)
    {
        // Places a DXF raster automatically. The image's pixel origin is tied to the minimum
        // corner of the DXF bounds, A is set to that origin and B to the full pixel width along x,
        // and the distance is set to the bounds width. For example, 2000 px over a width of 50
        // feet gives 40 px per foot. The setters act on the object returned by clone, not on the
        // editor's temp image.
        iImg = (ModelImage)iImg.clone();
        Point2d ancImg = new Point2d(0, 0);
        UnitPoint2D ancMod = new UnitPoint2D(bounds.getMinX(), bounds.getMinY(), uLen);
        iImg.setAnchorImage(ancImg);
        iImg.setAnchorModel(ancMod);
        // Runs the steps as if the user had done them, so the controls unlock. The ANCHOR_MODEL,
        // DISTAB and DISTAB_UNIT steps match no case and change nothing.
        stepCompleted(STEP_ANCHOR_IMAGE_SET);
        stepCompleted(STEP_ANCHOR_MODEL_SET);
        Point2d aImg = new Point2d(0, 0);
        Point2d bImg = new Point2d(iImg.getImage().getWidth(), 0);
        UnitDouble dist = new UnitDouble(bounds.getWidth(), uLen);
        iImg.setAImage(aImg);
        iImg.setBImage(bImg);
        iImg.setDistABModel(dist);
        stepCompleted(STEP_SCALE_POINTA_SET);
        stepCompleted(STEP_SCALE_POINTB_SET);
        stepCompleted(STEP_SCALE_DISTAB_SET);
        stepCompleted(STEP_SCALE_DISTAB_UNIT_SET);
        d_stepByStepMode = false;
        // False because the editor already holds this image. setImage then calls loadValues, which
        // copies the computed anchor, points and distance into the fields and the editor.
        setImage(iImg, false);
        d_imageEditor.resetCamera();
    }

    private void pickNewImageFile(String filename, boolean forceLoad)
    {
        // The red error border is removed before anything else, even when the call returns early
        // below.
        if (d_imgError) {
            Border b = d_imgFilename.getTextField().getBorder();
            d_imgFilename.getTextField().setBorder(((CompoundBorder)b).getInsideBorder());
            d_imgError = false;
        }
        // The editor is null after dispose, so a late focus-lost event cannot load anything.
        if (filename == null || d_imageEditor == null)
            return;

        // The load happens when it is forced, when nothing is loaded yet, or when the new filename
        // differs from the loaded one.
        if (forceLoad || d_imageEditor.getTempImage() == null
                    || ! d_imageEditor.getTempImage().getImage().getFilename().equals(filename)) {
            System.out.println("Picked file: " + filename);
            d_imageEditor.loadImage(filename);

            // DXF is recognised by the same suffix test as createImage. validDxf works because
            // createImage clears d_dxfBounds before every load, so the bounds are non-null only if
            // this DXF was parsed.
            final boolean isDxf = filename.toLowerCase().endsWith("dxf") || filename.toLowerCase().endsWith("zip");
            final boolean validDxf = d_imageEditor.getDXFBounds() != null;
            // A parsed DXF advances the steps, asks for its unit and places itself from its
            // bounds. A raster file always advances to the anchor step. A DXF that failed to parse
            // leaves the steps where they were.
            if (isDxf && validDxf) {
                stepCompleted(STEP_IMAGE_SPECIFIED);
                Unit uLen = promptLengthUnit(this);
                if (uLen != null) {
                    ModelImage tmpImg = d_imageEditor.getTempImage();
                    tmpImg.getImage().getWidth();
                    tmpImg.getImage().getHeight();
                    Rectangle2D bounds = d_imageEditor.getDXFBounds();
                    extractExtraInfo(tmpImg, uLen, bounds);
                }
            } else if ((! isDxf) || validDxf) {
                stepCompleted(STEP_IMAGE_SPECIFIED);
            }
            d_imageEditor.getRenderComponent().repaint();
        }
    }

    private void loadValues(ModelImage image)
    {
        // With no image, the fields go back to defaults: anchor (0, 0), distance 1 in Geometry.LU,
        // opacity 100 and "Use Anchor" cleared. The editor is reset to match.
        if (image == null) {
            d_imgFilename.getTextField().setText("");
            d_modelX.setValue(0.0);
            d_modelY.setValue(0.0);
            d_distAB.setValue(1.0);
            d_lengthCB.setSelectedItem(Geometry.LU);
            d_opacityField.setValue(100);
            d_opacitySlider.setValue(100);
            d_cbUseAnchorPointForA.setSelected(false);
            d_imageEditor.reset();
        } else {
            d_imgFilename.getTextField().setText(image.getImage().getFilename());
            // The anchor is converted into the dialog's length unit. The distance keeps its stored
            // unit, which is also selected in the combo box; for example, a stored 3 ft shows as 3
            // with Foot selected.
            d_modelX.setValue(image.getAnchorModel().x.getValue(d_lengthUnit));
            d_modelY.setValue(image.getAnchorModel().y.getValue(d_lengthUnit));

            Unit distABUnit = image.getDistABModel().getUnit();
            d_distAB.setValue(image.getDistABModel().getValue(distABUnit));
            d_lengthCB.setSelectedItem(distABUnit);

            // Opacity is truncated to a whole percent: 0.333f becomes 33. Setting the slider to a
            // new value also runs its change listener, which sends the percentage back to the
            // editor.
            int opacityInt = (int)(image.getOpacity() * 100.0f);
            d_opacityField.setValue(opacityInt);
            d_opacitySlider.setValue(opacityInt);

            // "Use Anchor" is inferred from the stored image: it is ticked when the anchor image
            // point equals A, for example both at (10, 20).
            boolean useAnchorForA = image.getAnchorImage().equals(image.getAImage());
            d_cbUseAnchorPointForA.setSelected(useAnchorForA);

            // Each editor setter marks its point as set and refreshes the tool display.
            d_imageEditor.setAnchorModel(image.getAnchorModel());
            d_imageEditor.setAnchorImage(image.getAnchorImage());
            d_imageEditor.setAImage(image.getAImage());
            d_imageEditor.setBImage(image.getBImage());
            d_imageEditor.setDistABModel(image.getDistABModel());

            d_imageEditor.setOpacity(image.getOpacity());
            d_imageEditor.setUseAnchorForA(useAnchorForA);
        }
    }

    public ModelImage getImage()
    {
        // The old image's graphics are unregistered under its filename. createImage then registers
        // the new display under the temp image's filename. The result is null if no image was
        // loaded.
        if (d_image != null) {
            d_igx.unregisterGraphics(d_image.getImage().getFilename());
        }
        return d_imageEditor.createImage(d_igx);
    }

    // Just a utility class to display a label and a field all neatly organized.
    class ComponentPair
        extends guiPanel
    {
        /**
         * Lays out the two components side by side.
         *
         * @param left The left component.
         * @param right The right component.
         * @param spreadEm True to keep the right component at its own width
         *            against the right edge, false to let it fill the
         *            remaining space
         */
        public ComponentPair(Component left, Component right, boolean spreadEm)
        {
            setLayout(new GridBagLayout());
            if (spreadEm) {
                GridBagUtil.add(this, left, 1, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.VERTICAL, 0.0, 1.0,
                            GridBagConstraints.WEST);
                GridBagUtil.add(this, right, 2, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0,
                            GridBagConstraints.EAST);
            } else {
                GridBagUtil.add(this, left, 1, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.VERTICAL, 0.0, 1.0,
                            GridBagConstraints.WEST);
                GridBagUtil.add(this, right, 2, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0,
                            GridBagConstraints.WEST);
            }
        }
    }

    class ModelValueField
        extends guiDoubleField
    {
        /**
         * A double field whose validation also pushes the anchor and the A-B distance into the
         * editor.
         */
        public ModelValueField(double value, DoubleVR range)
        {
            super(value, range);
        }

        public boolean validateData(boolean modify, boolean warn)
        {
            // Whichever of the three fields validates, the anchor is rebuilt from X/Y in
            // d_lengthUnit and the distance from d_distAB in the combo's unit. For example, 2.5
            // with centimetres selected gives UnitDouble(2.5, cm).
            boolean sup = super.validateData(modify, warn);
            if (sup) {
                d_imageEditor.setAnchorModel(new UnitPoint2D(((Double)d_modelX.getValue()).doubleValue(),
                            ((Double)d_modelY.getValue()).doubleValue(), d_lengthUnit));
                d_imageEditor.setDistABModel(new UnitDouble(((Double)d_distAB.getValue()).doubleValue(),
                            (Unit)d_lengthCB.getSelectedItem()));
            }
            return sup;
        }
    }

    public static class ImageEditor
        implements ColorChangedListener
    {
        /**
         * Layout that stacks the scene, tool display, axes and tool layers on the render
         * component. resetCamera measures the bounds of all of them.
         */
        private final theSceneLayout d_layout = new theSceneLayout();
        private final AxesScene d_axes = new AxesScene();
        private final ModelScene d_mainScene = new ModelScene();
        private final RenderComponent d_renderComp;
        private final View d_mainView;
        private final ToolLayer d_toolLayer = new ToolLayer();
        /**
         * Marker for the model origin. updateOrigin keeps it at the image position that model (0,
         * 0) maps to.
         */
        private final Origin d_origin = new Origin(new Point3d(0, 0, 0));
        private final OrthoCamera d_camera;
        private final TextRenderer d_textRenderer;
        private final EltaBexColors d_colors;

        private final ToolManager d_tools;
        private final AnchorTool d_anchorTool;
        private final APointTool d_aPointTool;
        private final BPointTool d_bPointTool;
        private final DragTool d_dragTool;
        private final ZoomTool d_zoomTool;
        private final ZoomBoxTool d_zoomBoxTool;

        private final ToolDisplay d_toolDisplay;

        private final JToolBar d_editToolbar;
        private final guiStatusBar d_statusBar;
        private final guiStatusMessage d_statusMessage;
        private final ResetAction d_resetAction = new ResetAction();

        /**
         * The image being edited, holding the filename and pixels with placeholder placement.
         * createImage builds the final ModelImage from the tool points instead.
         */
        private ModelImage d_tempImage;
        private ModelImageDisplay d_tempImageDisplay;
        /**
         * Kept so that each new temp image starts at the current opacity.
         */
        private float d_opacity = 1.0f;
        /**
         * Null until the first setAnchorModel call (from reset or loadValues).
         * getModelToImageTransform reads it, so updateOrigin needs it set.
         */
        private UnitPoint2D d_anchorModel;
        private UnitDouble d_distABModel = new UnitDouble(0, SI.METER);
        private boolean d_useAnchorForA;

        private EditPointSetListener d_editPointSetListener;

        /**
         * Whether each point has been placed. The A/B status warnings use these flags, and
         * ToolDisplay writes them out.
         */
        private boolean d_anchorSet = false;
        private boolean d_aSet = false;
        private boolean d_bSet = false;

        /**
         * Bounds of the last parsed DXF. Null after a raster load or a failed parse, because
         * createImage clears it first.
         */
        Rectangle2D d_dxfBounds;

        public static interface EditPointSetListener
        {
            /**
             * Codes passed to editPointSet, one per point tool, identifying which point was just
             * placed.
             */
            public static final int EDIT_POINT_ANCHOR = 0;
            public static final int EDIT_POINT_A = 1;
            public static final int EDIT_POINT_B = 2;

            public void editPointSet(int editPoint, Point2d value);
        }

        public ImageEditor(EltaBexColors colors, IRenderSurface parent)
        {
            d_colors = colors;
            // The render component is built on the caller's surface, and the main view joins it to
            // the main scene.
            d_renderComp = new RenderComponent(parent);
            d_mainView = new View(d_renderComp, d_mainScene);
            d_renderComp.setLayout(d_layout);
            // Lighting is turned off, so the flat image is drawn at its own colours.
            d_mainScene.getDrawProps().setLightingEnabled(false);
            d_mainScene.forceImmediate(true);

            // set up the camera
            d_camera = new OrthoCamera(new Point3d(0.0, 0.0, 1.0), new Point3d(0.0, 0.0, 0.0), new Vector3d(0.0, 1.0, 0.0),
                        0.0, 2.0, 10.0);

            // set up the text renderer
            d_textRenderer = new TextRenderer();
            // Text labels for the tool display use this renderer, tied to the orthographic camera.
            d_textRenderer.setFontSize(12);
            d_textRenderer.setCamera(d_camera);
            d_textRenderer.setPadding(new int[] { 4, 4, 4, 4 });

            // Tools show their messages through d_statusMessage, which the status bar displays.
            d_statusBar = new guiStatusBar();
            d_statusBar.setLabelBorder(guiStatusBar.BEVEL_BORDER);
            d_statusMessage = new guiStatusMessage();
            d_statusBar.setStatusMessage(d_statusMessage);

            // Initialize the tool manager
            d_tools = new ToolManager(d_renderComp);

            // The three point tools are registered with the manager, but their buttons are placed
            // in the dialog's step panels, not in this editor's toolbar.
            d_anchorTool = new AnchorTool(d_renderComp, colors);
            d_tools.addTool(d_anchorTool, Intl.__("Choose Anchor Point"), "Set the Anchor Point", null);

            d_aPointTool = new APointTool(d_renderComp, colors);
            d_tools.addTool(d_aPointTool, Intl.__("Choose Point A"), "Set Point A", null);

            d_bPointTool = new BPointTool(d_renderComp, colors);
            d_tools.addTool(d_bPointTool, Intl.__("Choose Point B"), "Set Point B", null);

            d_dragTool = new DragTool(d_renderComp, null, colors, d_statusMessage);
            d_tools.addTool(d_dragTool, "Drag", Intl.__("Pan View"),
                        new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/drag16.gif")));
            d_zoomTool = new ZoomTool(d_renderComp, null, colors, d_statusMessage);
            d_tools.addTool(d_zoomTool, "Zoom", Intl.__("Zoom"),
                        new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/Zoom16.gif")));
            d_zoomBoxTool = new ZoomBoxTool(d_renderComp, null, colors, d_statusMessage);
            d_tools.addTool(d_zoomBoxTool, "Zoom Box", Intl.__("Zoom Box"),
                        new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/zoombox16.gif")));

            // Each tool switch re-runs updateCurrentTool, so the new tool gets the main view and
            // becomes the tool layer's active tool.
            d_tools.addToolChangeListener(new ToolManager.ToolChangeListener() {

                public void toolWillChanged(Tool oldTool, Tool newTool)
                {
                    updateCurrentTool();
                }
            });

            // Create the tool display
            d_toolDisplay = new ToolDisplay();

            // Start with the drag tool selected
            d_tools.setCurrentTool(d_dragTool);

            // Establish the scene layout
            d_layout.addLayer(d_mainScene, true);
            // Layers are added in this order: main scene, tool display, axes, then the tool layer
            // with its flag false.
            d_layout.addLayer(d_toolDisplay, true);
            d_layout.addLayer(d_axes, true);
            d_layout.addLayer(d_toolLayer, false);
            // Setting the camera hands it to the origin marker and the axes, and attaches the
            // current drag tool to the view.
            setCamera(d_camera);
            // The origin marker is drawn as part of the main scene.
            d_mainScene.addRenderableObjects(Arrays.asList(new Origin[] { d_origin }));

            // Built after the tools exist, because it takes their toolbar buttons. Colours are
            // applied last, once every coloured object is present.
            d_editToolbar = createEditToolbar();
            updateColors();
        }

        public ModelImage getTempImage()
        {
            return d_tempImage;
        }

        private JToolBar createEditToolbar()
        {
            JToolBar tb = new JToolBar();
            tb.add(d_tools.getToolbarButton(d_dragTool));
            tb.add(d_tools.getToolbarButton(d_zoomTool));
            tb.add(d_tools.getToolbarButton(d_zoomBoxTool));
            tb.add(d_resetAction);
            Utils.noToolBarFocus(tb);
            tb.setMinimumSize(new Dimension(0, 0));
            return tb;
        }

        protected void finalize() throws Throwable
        {
            System.out.println("finalizing image editor");
            System.out.flush();
            super.finalize();
        }

        public void colorChanged(ColorChangedEvent e)
        {
            updateColors();
            d_renderComp.repaint();
        }

        public void updateColors()
        {
            // scene
            final Color bgColor = d_colors.getColor(EltaBexColors.BACKGROUND_COLOR);
            // The scene background uses the colour scheme's background colour.
            d_mainScene.getBackground().setColor(bgColor);

            // axes
            float[] bgColorComps = bgColor.getComponents(new float[4]);
            // The axes backdrop uses the background's RGB at alpha 0.9.
            d_axes.setBackgroundColor(new Color(bgColorComps[0], bgColorComps[1], bgColorComps[2], 0.9f));
            d_axes.setAxisColor(d_colors.getColor(EltaBexColors.AXIS_COLOR));
            d_axes.setBoxColor(d_colors.getColor(EltaBexColors.AXIS_BOX_COLOR));
            d_axes.setTextColor(d_colors.getColor(EltaBexColors.AXIS_TEXT_COLOR));
            // The origin marker takes the 2D origin colour.
            d_origin.setColor(d_colors.getColor(EltaBexColors.ORIGIN2D_COLOR));
        }

        public void loadImage(String filename)
        {
            // A null name is ignored. If loading fails, createImage returns null and
            // loadImage(Image) keeps the current image.
            if (filename == null)
                return;
            Image image = createImage(d_renderComp, filename);
            loadImage(image);
        }

        public void loadImage(Image image)
        {
            if (image == null) {
                return;
            }
            // The previous image's display is taken out of the scene before the new one is built,
            // so only one image is shown.
            if (d_tempImageDisplay != null) {
                d_mainScene.removeRenderableObjects(Arrays.asList(new ModelImageDisplay[] { d_tempImageDisplay }));
                d_tempImageDisplay = null;
            }

            // The temp image is cleared first, then rebuilt with placeholder placement.
            d_tempImage = null;
            resetTempBGImage(image);

            if (d_tempImage != null) {
                d_tempImageDisplay = new ModelImageDisplay(d_tempImage);
            }
            // The new display is added and the camera refitted, so the whole image is in view.
            d_mainScene.addRenderableObjects(Arrays.asList(new ModelImageDisplay[] { d_tempImageDisplay }));
            resetCamera();
        }

        private void resetTempBGImage(String filename)
        {
            Image image = createImage(d_renderComp, filename);
            resetTempBGImage(image);
        }

        private void resetTempBGImage(Image image)
        {
            // Placeholder placement: anchor (0, 0) mapped to model (0, 0), A at (0, 0), B at (1,
            // 0), distance 1 and z 0, all in Geometry.LU, at the current opacity.
            if (image == null)
                d_tempImage = null;
            else {
                // These values will largely be ignored.  We'll only pick of items like 
                // the filename anyway, so just put in some "reasonable" values.
                Unit u = Geometry.LU;
                d_tempImage = new ModelImage(image, new Point2d(0.0, 0.0), new UnitPoint2D(0.0, 0.0, u), 
                        new Point2d(0.0, 0.0), new Point2d(1.0, 0.0), new UnitDouble(1.0, u), new UnitDouble(0.0, u), d_opacity);
            }
        }

        public Rectangle2D getDXFBounds()
        {
            return d_dxfBounds;
        }

        private Image createImage(Component parent, String filename)
        {
            // Clearing the bounds first lets getDXFBounds report only on this load.
            d_dxfBounds = null; // clear it
            if (filename.toLowerCase().endsWith("dxf") || filename.toLowerCase().endsWith("zip"))
                return createDxfImage(parent, filename);
            return createRegularImage(parent, filename);
        }

        private Image createRegularImage(Component parent, String filename)
        {
            // A null from ImageManager shows an error dialog and returns null, leaving the
            // caller's image unchanged.
            Image image = ImageManager.getImage(filename);
            if (image == null) {
                JOptionPane.showMessageDialog(parent, Intl.__("An unknown error occurred loading the image."), Intl
                            .__("Image Error"), JOptionPane.ERROR_MESSAGE);
                return null;
            } else
                return image;
        }

        private Image createDxfImage(Component parent, String filename)
        {
            DxfImageProvider2D dxfProv;
            try {
                // The DXF is parsed first to get its bounds. A DxfException shows its message in
                // an error dialog and returns null, with d_dxfBounds still null.
                dxfProv = new DxfImageProvider2D(filename);
                d_dxfBounds = dxfProv.getBounds();
            } catch (DxfException e) {
                String title = Intl.__("DXF Error");
                String msg = e.getMessage();
                JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
                return null;
            }

            return ImageManager.getImage(filename, new ImageManager.Creator() {
                public Image create(String id)
                {
                    // The creator renders the DXF in black at a resolution chosen from its bounds.
                    // If Image.load returns null, it tries Image.loadUncached.
                    final float res = ImageUtil.getPreferredRes(d_dxfBounds);
                    BufferedImage jImg = ImageUtil.toImage(dxfProv, Color.BLACK, res);
                    Image img = Image.load(id, jImg);
                    if (img == null) {
                        img = Image.loadUncached(id);
                    }
                    return img;
                }
            });
        }

        public void reset()
        {
            // The setters below mark every point as set, so the flags are cleared afterwards.
            // Reversing that order would leave them true. The last update pushes the cleared state
            // to the display.
            setAnchorModel(new UnitPoint2D(0, 0, SI.METER));
            setAnchorImage(new Point2d(0, 0));
            setAImage(new Point2d(0, 0));
            setBImage(new Point2d(0, 0));
            setDistABModel(new UnitDouble(1, SI.METER));
            setOpacity(1.0f);
            setUseAnchorForA(false);
            d_bSet = false;
            d_aSet = false;
            d_anchorSet = false;
            d_useAnchorForA = false;
            d_toolDisplay.update();
        }

        public void setOpacity(float opacity)
        {
            // Stored even when no image is loaded, so the next temp image starts at this value.
            d_opacity = opacity;
            if (d_tempImage != null) {
                d_tempImage.setOpacity(opacity);
                d_tempImageDisplay.update();
            }
        }

        public void setAnchorModel(UnitPoint2D anchorModel)
        {
            d_anchorModel = anchorModel;
            updateOrigin();
            // The anchor tool's label includes the anchor model (see AnchorTool.toString), so its
            // data is marked for rewrite.
            d_anchorTool.markNativeDirty();
            d_toolDisplay.update();
        }

        public void setAnchorImage(Point2d anchor)
        {
            // Used when loading stored values. Mouse picks instead go through
            // PointTool.updatePoint, which also moves the origin marker.
            d_anchorTool.setPoint(anchor);
            d_anchorSet = true;
            d_toolDisplay.update();
        }

        public void setAImage(Point2d a)
        {
            d_aPointTool.setPoint(a);
            d_aSet = true;
            d_toolDisplay.update();
        }

        public void setBImage(Point2d b)
        {
            d_bPointTool.setPoint(b);
            d_bSet = true;
            d_toolDisplay.update();
        }

        public void setDistABModel(UnitDouble distABModel)
        {
            // A new distance changes the scale, so the origin marker is moved.
            d_distABModel = distABModel;
            updateOrigin();
            d_toolDisplay.update();
        }

        public void setUseAnchorForA(boolean useAnchorForA)
        {
            d_useAnchorForA = useAnchorForA;
            // While the anchor serves as A, the A tool's action is disabled, and the scale is
            // measured from the anchor.
            d_tools.getToolAction(d_aPointTool).setEnabled(! useAnchorForA);
            updateOrigin();
            d_toolDisplay.update();
        }

        public ModelImage createImage(IntermediateGraphicsXfer igx)
        {
            // The current display is registered under the image's filename, so the caller can find
            // the graphics by name later.
            if (igx != null && d_tempImage != null) {
                igx.registerGraphics(d_tempImage.getImage().getFilename(), d_tempImageDisplay);
            }

            // A is taken from the anchor when "Use Anchor" is on, and from the A tool otherwise.
            final Point2d a = d_useAnchorForA ? d_anchorTool.getPoint() : d_aPointTool.getPoint();

            ModelImage img = null;
            if (d_tempImage != null) {
                // Arguments in the same order as resetTempBGImage: image, anchor image point,
                // anchor model point, A, B, distance, z and opacity. Only the image and z come
                // from the temp image.
                img = new ModelImage(d_tempImage.getImage(), d_anchorTool.getPoint(), d_anchorModel, a, 
                        d_bPointTool.getPoint(), d_distABModel, d_tempImage.getZLocationModel(), d_opacity);
            }
            return img;
        }

        public void setEditPointSetListener(EditPointSetListener listener)
        {
            d_editPointSetListener = listener;
        }

        public Component getRenderComponent()
        {
            return d_renderComp;
        }

        public ToolManager getToolManager()
        {
            return d_tools;
        }

        public guiStatusBar getStatusBar()
        {
            return d_statusBar;
        }

        public JToolBar getEditToolbar()
        {
            return d_editToolbar;
        }

        public AnchorTool getAnchorTool()
        {
            return d_anchorTool;
        }

        public APointTool getAPointTool()
        {
            return d_aPointTool;
        }

        public BPointTool getBPointTool()
        {
            return d_bPointTool;
        }

        private void updateOrigin()
        {
            // Places the origin marker where model (0, 0) lands. With anchor image (100, 50),
            // anchor model (2, 3) and scale 50, the point shifts to (-2, -3), scales to (-100,
            // -150), then moves to (0, -100).
            final Point2d originLoc = modelToImage(new Point3d(0, 0, 0));
            d_origin.setLocation(new Point3d(originLoc.x, originLoc.y, 0));
        }

        public Point2d modelToImage(Point3d model)
        {
            // Only x and y of the model point are used; z is dropped.
            AffineTransform xform = getModelToImageTransform();
            Point2D src = new Point2D.Double(model.x, model.y);
            Point2D dst = new Point2D.Double();
            xform.transform(src, dst);
            return new Point2d(dst.getX(), dst.getY());
        }

        public AffineTransform getModelToImageTransform()
        {
            UnitDouble udScale = getModelToImageScale();
            final Unit uLen = Geometry.LU;
            final double scale = udScale.getValue(uLen);
            AffineTransform xform = new AffineTransform();
            // The operations apply to a point in reverse order: first subtract the anchor model
            // point, then scale, then add the anchor image point. Model (4, 3) with the numbers
            // above gives (2, 0), then (100, 0), then (200, 50).
            xform.translate(d_anchorTool.getPoint().x, d_anchorTool.getPoint().y);
            xform.scale(scale, scale);
            xform.translate(-d_anchorModel.x.getValue(uLen), -d_anchorModel.y.getValue(uLen));
            return xform;
        }

        /**
         * Scale is the A-B distance in image units divided by the entered A-B distance, taken in
         * Geometry.LU. Example: A (0, 0), B (300, 400) is 500 apart; with a distance
         * of 10 the scale is 50. If A and B coincide the scale is 0, which the point tools warn
         * about in their status message.
         */
        public UnitDouble getModelToImageScale()
        {
            // The anchor stands in for A when "Use Anchor" is on, matching createImage.
            final Point2d a = ! d_useAnchorForA ? d_aPointTool.getPoint() : d_anchorTool.getPoint();
            final Point2d b = d_bPointTool.getPoint();
            final double pixelDist = a.distance(b);
            final Unit u = Geometry.LU;
            return new UnitDouble(pixelDist / d_distABModel.getValue(u), Geometry.LU);
        }

        public void setCamera(Camera c)
        {
            d_mainScene.setCamera(c);
            d_origin.setBaseCamera(d_mainScene.getCamera());
            d_axes.setBaseCamera(d_mainScene.getCamera());
            updateCurrentTool();
        }

        public void resetCamera()
        {
            // Fits the camera to the bounds of all layout layers at the component's current size.
            // ensureValidForReset is given the bounds and 5.0 first.
            final Camera c = d_mainScene.getCamera();
            BoundsCalculator bc = new BoundsCalculator();
            bc.add(new Object3D[] { d_layout });
            final AABox bb = bc.getBounds();
            c.ensureValidForReset(bb, 5.0);
            c.reset(bb, d_renderComp.getWidth(), d_renderComp.getHeight());
        }

        final void updateCurrentTool()
        {
            final Tool tool = d_tools.getCurrentTool();

            // Only cursor tools get the main view and become the tool layer's active tool; other
            // tools are left untouched.
            if (tool instanceof CursorTool) {
                final CursorTool ctool = (CursorTool)tool;
                ctool.setView(d_mainView);
                d_toolLayer.setActiveTool(ctool);
            }
        }

        private class PointTool
            extends CursorTool
        {
            /**
             * Picked point in image coordinates. The editor's world space is the image's space, as
             * updateOrigin shows by placing the marker at image coordinates.
             */
            private Point2d d_point = new Point2d(0.0, 0.0);
            private int d_editEvent;
            private String d_text;

            public PointTool(Component attachedComponent, ColorMgr colorManager, int editEvent, String text)
            {
                // Tools report through the editor's status message, so their text appears in the
                // editor's status bar.
                super(attachedComponent, null, colorManager, ImageEditor.this.d_statusMessage);
                d_text = "";
                d_editEvent = editEvent;
                d_text = text;
                // The same class is used as in resolveNativeClass, so the anchor, A and B
                // subclasses all mirror to the PointTool native type.
                nativeConstructed(PointTool.class);
            }

            public Point2d getPoint()
            {
                return d_point;
            }

            public void setPoint(Point2d point)
            {
                d_point = point;
                markNativeDirty();
            }

            public String toString()
            {
                return d_text;
            }

            public boolean shouldSnap()
            {
                return false;
            }

            public void mousePressed(MouseEvent e)
            {
                super.mousePressed(e);
                // A press places the point at P0, and each drag event moves it to P1, so the point
                // follows the mouse until release.
                updatePoint(getP0());
                getView().getSurface().repaint();
            }

            public void mouseDragged(MouseEvent e)
            {
                super.mouseDragged(e, false);
                updatePoint(getP1());
                getView().getSurface().repaint();
            }

            public void mouseReleased(MouseEvent e)
            {
                // The release hands the final point to the listener, which the dialog turns into a
                // stepCompleted call.
                super.mouseReleased(e, false);

                // notify the listener that this edit point was set
                if (d_editPointSetListener != null)
                    d_editPointSetListener.editPointSet(d_editEvent, getPoint());
            }

            private void updatePoint(Point3d currentPointWorld)
            {
                // World coordinates are taken directly as image coordinates, and z is dropped.
                Point2d pointImage = new Point2d(currentPointWorld.x, currentPointWorld.y);
                updatePoint(pointImage);
            }

            protected void updatePoint(Point2d point)
            {
                // The point is stored before the origin marker moves, because the scale and anchor
                // used by updateOrigin read this tool's point.
                setPoint(point);
                updateOrigin();
                d_toolDisplay.update();
            }

            protected String getStatusMessage()
            {
                // Reports the current pointer position P1 in image coordinates.
                return Intl.__("Image Position") + ": (" + d_numFormat.format(getP1().x) + "," + d_numFormat.format(getP1().y)
                            + ")";
            }

            public void writeNativeData(INativeStream writer)
            {
                // The superclass data comes first, then the point, label, camera and text
                // renderer. The order of these writes is the record layout in the stream.
                super.writeNativeData(writer);
                writer.writeDoubles(new double[] { d_point.x, d_point.y });
                writer.writeString(toString());
                writer.write(d_mainScene.getCamera());
                writer.write(d_textRenderer);
            }

            public Class resolveNativeClass()
            {
                return PointTool.class;
            }
        }

        private class AnchorTool
            extends PointTool
        {
            public AnchorTool(Component attachedComponent, ColorMgr colorManager)
            {
                super(attachedComponent, colorManager, ImageEditor.EditPointSetListener.EDIT_POINT_ANCHOR, Intl.__("Anchor"));
            }

            /**
             * Marks the anchor as placed before storing it, so the status warnings see it set.
             */
            protected void updatePoint(Point2d anchorImage)
            {
                d_anchorSet = true;
                super.updatePoint(anchorImage);
            }

            public String toString()
            {
                // Once an anchor model exists, the label appends it to "Anchor", so the model
                // coordinates appear next to the marker.
                if (d_anchorModel != null)
                    return super.toString() + " " + d_anchorModel.toString();
                return super.toString();
            }
        }

        private class APointTool
            extends PointTool
        {
            public APointTool(Component attachedComponent, ColorMgr colorManager)
            {
                super(attachedComponent, colorManager, ImageEditor.EditPointSetListener.EDIT_POINT_A, "A");
            }

            protected void updatePoint(Point2d aImage)
            {
                // A drag that would put A exactly on B is ignored, and A stays where it was.
                if (! aImage.equals(d_bPointTool.getPoint())) {
                    d_aSet = true;
                    super.updatePoint(aImage);
                }
            }

            protected String getStatusMessage()
            {
                // The warning applies only once both endpoints of the scale have been placed and
                // coincide. The endpoints are the anchor and B when "Use Anchor" is on, and A and
                // B otherwise.
                if (((d_useAnchorForA && d_anchorSet && d_bSet) || (! d_useAnchorForA && d_aSet && d_bSet))
                            && getPoint().equals(d_bPointTool.getPoint())) {
                    return Intl.__("Setting A and B to the same location causes an undefined scale factor.");
                }
                return super.getStatusMessage();
            }
        }

        private class BPointTool
            extends PointTool
        {
            public BPointTool(Component attachedComponent, ColorMgr colorManager)
            {
                super(attachedComponent, colorManager, ImageEditor.EditPointSetListener.EDIT_POINT_B, "B");
            }

            protected void updatePoint(Point2d bImage)
            {
                // B is marked as set and stored. A B that coincides with A is reported through
                // getStatusMessage.
                if (! bImage.equals(d_aPointTool.getPoint())) {
                }
                d_bSet = true;
                super.updatePoint(bImage);
            }

            protected String getStatusMessage()
            {
                // Compares B against the effective A, which is the anchor when "Use Anchor" is on.
                if (((d_useAnchorForA && d_anchorSet && d_bSet) || (! d_useAnchorForA && d_aSet && d_bSet))
                            && getPoint().equals(d_useAnchorForA ? d_anchorTool.getPoint() : d_aPointTool.getPoint())) {
                    return Intl.__("Setting A and B to the same location causes an undefined scale factor.");
                }
                return super.getStatusMessage();
            }
        }

        private class ResetAction
            extends guiAction
        {
            public ResetAction()
            {
                // Toolbar action that refits the camera to the whole layout.
                super(Intl.__("Reset View"), new ImageIcon(ClassLoader.getSystemResource(
                            "melvotra/gui/graphics/ZoomFit16.gif")));

                putValue(SHORT_DESCRIPTION, Intl.__("Reset View"));

                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke('r'));
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke('R'));
            }

            public void actionPerformed(ActionEvent evt)
            {
                // A repaint is needed after the reset so the refitted view is drawn at once.
                resetCamera();
                d_renderComp.repaint();
            }
        }

        private class ToolDisplay
            extends ANativelyMirrored
            implements ILayer
        {
            public ToolDisplay()
            {
                nativeConstructed(ToolDisplay.class);
            }

            public void writeNativeData(INativeStream writer)
            {
                // Writes the flag, camera, text renderer, the three tools, the anchor, A and B
                // coordinates, the four state flags, and the distance as text. The order of these
                // writes forms the record layout.
                writer.writeBoolean(true);
                writer.write(d_mainScene.getCamera());
                writer.write(d_textRenderer);
                writer.write(new Keyable[] { d_anchorTool, d_aPointTool, d_bPointTool });
                final Point2d anchorImage = d_anchorTool.getPoint();
                writer.writeDoubles(new double[] { anchorImage.x, anchorImage.y });
                Point2d a = d_aPointTool.getPoint();
                Point2d b = d_bPointTool.getPoint();
                writer.writeDoubles(new double[] { a.x, a.y });
                writer.writeDoubles(new double[] { b.x, b.y });
                writer.writeBooleans(new boolean[] { d_useAnchorForA, d_anchorSet, d_aSet, d_bSet });
                // The distance is sent as its string form, which serves as display text.
                String distAB = d_distABModel.toString();
                writer.writeString(distAB);
            }

            public Class resolveNativeClass()
            {
                return ToolDisplay.class;
            }

            public void update()
            {
                // Marks the data for rewrite. Every editor setter calls this so the drawn points
                // follow the current state.
                markNativeDirty();
            }
        }
    }
}
