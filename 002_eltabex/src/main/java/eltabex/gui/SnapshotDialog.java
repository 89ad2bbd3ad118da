/*
 * Collects a file name, an image size, a render program and POV-Ray options for saving a picture
 * of the model view. After OK it either renders through the view's screenshot generator or passes
 * the settings to POVRayWriter. The constructor creates the widgets and file filters, seeds them
 * from stored preferences through setInitialProperties, wires the browse button and then lays the
 * panels out with buildPanel. The radio-button listeners keep the enabled options, the chooser's
 * filter list and the size range matched to the chosen program. Both exports write their settings
 * back to the preference keys that seed the next dialog.
 */
package eltabex.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.io.POVRayWriter;
import eltabex.mv.ModelView;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.io.ExampleFileFilter;
import melvotra.util.IntVR;

public class SnapshotDialog extends guiDialog
{

   /**
    * Joins the two translated halves of each MegaPOV error message into a two-line dialog text.
    */
   private static final String nl = System.getProperty("line.separator");

   /**
    * Supplies the render component, whose size fills the size fields, and the screenshot
    * generator, whose maximum size bounds them and which writes the EltaBex image.
    */
   private final ModelView d_mv;
   /**
    * Source and sink of every preference this dialog reads and writes, and also provides the wait
    * cursor and the active frame that parents the save dialog.
    */
   private final EltaBex d_pyro;

   private final JRadioButton d_snapshotButton;
   private final JRadioButton d_povrayButton;

   private final JCheckBox d_antiAlias;
   private final JCheckBox d_shadows;
   private final JCheckBox d_povFile;
   private final TitleSeparator d_exportTypeTitle;

   /**
    * One chooser is kept for the dialog's lifetime, so the radio listeners can change its filter
    * list in place before the next browse.
    */
   private guiFileChooser d_filenameChooser;
   private final guiPanel d_dlgPanel;
   private final guiTextField d_filenameField;
   private final JButton d_filenameButton;

   private guiIntField d_widthField;
   private guiIntField d_heightField;
   private final JButton d_useWindowSizeButton;

   /**
    * The filters are held as fields so the listeners can add and remove the same instances when
    * the program changes; their extra extensions are added once in setInitialProperties.
    */
   private ExampleFileFilter d_filterJpeg;
   private ExampleFileFilter d_filterPng;
   private ExampleFileFilter d_filterBmp;
   private ExampleFileFilter d_filterTiff;
   private ExampleFileFilter d_filterTarga;
   private ExampleFileFilter d_filterGif;
   private ExampleFileFilter d_filterPpm;

   public SnapshotDialog(JFrame owner, EltaBex sim, ModelView mv)
   {
      super(owner, Intl.__("Snapshot Properties"), BUTTON_OK | BUTTON_CANCEL);
      d_mv = mv;
      d_pyro = sim;

      d_dlgPanel = super.getDialogPane();
      d_dlgPanel.setLayout(new GridBagLayout());

      d_filenameField = new guiTextField("");
      d_filenameButton = new JButton(Intl.__("Browse") + "...");

      d_snapshotButton = new JRadioButton(Intl.__("EltaBex"));
      d_povrayButton = new JRadioButton(Intl.__("POV-Ray"));
      d_antiAlias = new JCheckBox(Intl.__("Anti-alias"));
      d_shadows = new JCheckBox(Intl.__("Shadows"));
      d_povFile = new JCheckBox(Intl.__("Export POV File"));
      d_exportTypeTitle = new TitleSeparator(Intl.__("Render Program"));

      d_filenameChooser = new guiFileChooser();

      d_widthField = new guiIntField();
      d_heightField = new guiIntField();
      d_useWindowSizeButton = new JButton(Intl.__("Use window size"));

      d_filterJpeg = new ExampleFileFilter("jpg", "JPEG");
      d_filterPng = new ExampleFileFilter("png", "PNG");
      d_filterBmp = new ExampleFileFilter("bmp", "BMP");
      d_filterTiff = new ExampleFileFilter("tif", "TIFF");
      d_filterTarga = new ExampleFileFilter("tga", "TARGA");
      d_filterGif = new ExampleFileFilter("gif", "GIF");
      d_filterPpm = new ExampleFileFilter("ppm", "PPM");

      // Must run after every widget and filter above exists, because it fills them from
      // preferences, adds the program-specific filters and attaches the radio and window-size
      // listeners.
      setInitialProperties();

      // attach some action listeners
      d_filenameButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // Seeding the chooser with the current field text makes the save dialog open on the
            // name that would be used now.
            d_filenameChooser.setSelectedFile(new File(d_filenameField
               .getText()));
            d_filenameChooser.ensureFileIsVisible(new File(d_filenameField
               .getText()));

            // display the dialog
            int returnVal =
               d_filenameChooser.showSaveDialog(d_pyro.getActiveFrame());
            // Only an approved choice replaces the name; Cancel leaves the field and its tooltip
            // unchanged. The field is not editable, so this and the extension rewrites in the
            // radio listeners are the only ways the name changes.
            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
               File f = d_filenameChooser.getSelectedFile();
               String file = f.getAbsolutePath();
               d_filenameField.setText(file);
               d_filenameField.setToolTipText(file);
            }
         }
      });

      // create the main panel
      buildPanel();
   }

   @Override
   public int doModal()
   {
      // Nothing is written on Cancel; the export and its preference updates run only when the
      // dialog returns OK.
      int result = super.doModal();

      if (result == BUTTON_OK) {
         // The wait cursor covers the whole render, which for POV-Ray is the slow path shown in
         // the dialog's own labels.
         d_pyro.beginWaitCursor();
         if (d_snapshotButton.isSelected()) {takeShot();}
         else {runPOV();}
         d_pyro.endWaitCursor();
      }
      return result;
   }

   /**
    * Builds four sub-panels (file, size, program choice, POV options) and stacks them in column 0
    * of the dialog pane, each on its own row.
    */
   private void buildPanel()
   {
      // build the labels
      guiLabel filenameL = new guiLabel(Intl.__("File") + ":");
      guiLabel sizeL = new guiLabel(Intl.__("Size") + ":");
      guiLabel eltaBexL = new guiLabel(Intl.__("(fast, medium quality)"));
      guiLabel povrayL = new guiLabel(Intl.__("(slow, high quality)"));
      guiLabel x = new guiLabel("x");

      guiPanel filenamePanel = new guiPanel(new GridBagLayout());
      int row = 0;
      GridBagUtil.add(filenamePanel, filenameL, 0, row, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(filenamePanel, d_filenameField, 1, row, 1, 1, 0, 0, 0, 6,
                      GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(filenamePanel, d_filenameButton, 2, row, 1, 1, 0, 0, 0, 0,
                      GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

      guiPanel sizePanel = new guiPanel(new GridBagLayout());
      row=0; row++;
      GridBagUtil.add(sizePanel, sizeL,  0, row, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(sizePanel, d_widthField,  1, row, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(sizePanel, x,  2, row, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(sizePanel, d_heightField,  3, row, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE,
                      0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(sizePanel, d_useWindowSizeButton,  4, row, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0,
                      GridBagConstraints.WEST);
      
     
      guiPanel progPanel = new guiPanel(new GridBagLayout());
      row = 0;
      // The title spans both columns so it sits above the radio buttons and their speed and
      // quality labels.
      GridBagUtil.add(progPanel, d_exportTypeTitle, 0, row, 2, 1, 0, 0, 6,
                      0, GridBagConstraints.HORIZONTAL, 1, 0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(progPanel, d_snapshotButton, 0, ++row, 1, 1, 0, 12, 2, 0, GridBagConstraints.NONE, 0.0, 0.0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(progPanel, eltaBexL, 1, row, 1, 1, 0, 6, 2, 0, GridBagConstraints.NONE, 0.0, 0.0,
                   GridBagConstraints.WEST);
      GridBagUtil.add(progPanel, d_povrayButton, 0, ++row, 1, 1, 0, 12, 2, 0, GridBagConstraints.NONE, 0.0, 0.0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(progPanel, povrayL, 1, row, 1, 1, 0, 6, 2, 0, GridBagConstraints.NONE, 0.0, 0.0,
                      GridBagConstraints.WEST);

      guiPanel povPanel = new guiPanel(new GridBagLayout());
      int povRow = 0;
      // The three POV-only checkboxes share one row below the program choice; their enabled state
      // is managed elsewhere, not here.
      GridBagUtil.add(povPanel, d_antiAlias, 0, povRow, 1, 1, 0, 24, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
      		            GridBagConstraints.WEST);
      GridBagUtil.add(povPanel, d_shadows, 1, povRow, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(povPanel, d_povFile, 2, povRow, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
                      GridBagConstraints.WEST);


      // lay out the dialog
      row = 0;
      // row starts at 0 and is pre-incremented, so the four sub-panels land on rows 1 to 4.
      GridBagUtil.add(d_dlgPanel, filenamePanel, 0, ++row, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0,
                      0.0, GridBagConstraints.WEST);
      GridBagUtil.add(d_dlgPanel, sizePanel, 0, ++row, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(d_dlgPanel, progPanel, 0, ++row, 1, 1, 0, 0, 6, 0,
                      GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
      GridBagUtil.add(d_dlgPanel, povPanel, 0, ++row, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
                      GridBagConstraints.WEST);
   }

   private void setInitialProperties()
   {
      Dimension d = d_filenameField.getPreferredSize();
      int height = d.height;
      // Keeps the field's natural height but fixes its width at 200, so a long path cannot stretch
      // the dialog; the tooltip below shows the full path.
      d_filenameField.setPreferredSize(new Dimension(200, height));
      d_filenameField.setEditable(false);

      // Set the filename
      File f = d_pyro.getLastDir("File.lastDir.PSMFile");
      // The name is chosen in order: the last screenshot path; else the last PSM directory plus
      // snapshot.png; else the install directory plus snapshot.png. For a last PSM directory of
      // /data the field reads /data/snapshot.png.
      String absFile = d_pyro.getPreference("File.lastAbs.ScreenShot");

      // No screenshot currently saved
      if (absFile == null || absFile.equals(""))
      {
         // Default to Last-Used PSM Directory
         if (d_pyro.getLastDir("File.lastDir.PSMFile") != null) {
            f = d_pyro.getLastDir("File.lastDir.PSMFile");
            d_filenameField.setText(f.getAbsolutePath() + File.separator + "snapshot.png");
         }

         // Default to install directory
         else {
            // Reached when no PSM directory was stored; f then also becomes the chooser's starting
            // directory.
            f = new File(Application.getApp().getInstallDir());
            d_filenameField.setText(f.getAbsolutePath() + File.separator + "snapshot.png");
         }
      }

      // Just use the last screenshot
      else {d_filenameField.setText(absFile);}

      // The tooltip mirrors the text because the fixed-width field may cut a long path off.
      d_filenameField.setToolTipText(d_filenameField.getText());

      // The size range follows the render program used last time. The EltaBex renderer is capped
      // at the generator's maximum size, while POV-Ray allows 1 to 5000000. Both bounds are
      // inclusive.
      if (d_pyro.getBooleanPreference("File.screenShot.pyroButton")) {
         Dimension maxSize = d_mv.getScreenshotGenerator().getMaximumSize();
         d_widthField.setValueRange(IntVR.between(1, maxSize.width, true, true));
         d_heightField.setValueRange(IntVR.between(1, maxSize.height, true, true));
      }
      else {
         d_widthField.setValueRange(IntVR.between(1, 5000000, true, true));
         d_heightField.setValueRange(IntVR.between(1, 5000000, true, true));
      }


      // Five columns fit sizes up to five digits without widening the size row.
      d_widthField.setColumns(5);
      d_heightField.setColumns(5);

      // The window size is set first and then overwritten from preferences. A missing preference
      // keeps the window size for that dimension. The window size also survives when a stored
      // value fails to parse, because the exception is thrown before either setValue runs.
      fillSizeFromView();
      try {
         int ssWidth = d_mv.getRenderComponent().getWidth();
         int ssHeight = d_mv.getRenderComponent().getHeight();
         String widthPref = d_pyro.getPreference("File.screenShot.width");
         // The stored text is parsed with new Integer, so "800" gives 800, while text such as
         // "80x" throws and leaves both fields at the window size.
         if ((widthPref != null) && (!widthPref.equals(""))) {ssWidth = new Integer(widthPref);}
         String heightPref = d_pyro.getPreference("File.screenShot.height");
         if ((heightPref != null) && (!heightPref.equals(""))) {ssHeight = new Integer(heightPref);}
         d_widthField.setValue(ssWidth);
         d_heightField.setValue(ssHeight);
      }
      catch (NumberFormatException nfe) {}

      // Resets both fields to the render component's current size and discards any stored or typed
      // values.
      d_useWindowSizeButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            fillSizeFromView();
         }
      });

      // Other options
      boolean pyroButton = d_pyro.getBooleanPreference("File.screenShot.pyroButton");
      // The same stored flag that chose the size range picks the selected program, so the range
      // and the selection match on open.
      d_snapshotButton.setSelected(pyroButton);
      d_povrayButton.setSelected(!pyroButton);
      
      // Stored checkbox states are restored even while the boxes are disabled, so they reappear
      // unchanged when POV-Ray is chosen.
      d_antiAlias.setSelected(d_pyro.getBooleanPreference("File.screenShot.AntiAlias"));
      d_antiAlias.setEnabled(!pyroButton);
      d_shadows.setSelected(d_pyro.getBooleanPreference("File.screenShot.Shadows"));
      d_shadows.setEnabled(!pyroButton);
      d_povFile.setSelected(d_pyro.getBooleanPreference("File.screenShot.POVFile"));
      d_povFile.setEnabled(!pyroButton);

      // f is the directory from the branch above; when a last screenshot path exists, f is still
      // the stored PSM directory, read at the top of the method.
      d_filenameChooser.setCurrentDirectory(f);
      // The filter sets depend on the program. EltaBex offers BMP, JPEG, PNG, TARGA and TIFF;
      // POV-Ray offers PNG, TARGA and PPM. The radio listeners add and remove filters to switch
      // between these sets. Extra extensions are added once here, since only one branch runs.
      if (pyroButton)
      {
         d_filenameChooser.addChoosableFileFilter(d_filterBmp);
         d_filterJpeg.addExtension("jif");  // Additional JPEG extensions
         d_filterJpeg.addExtension("jpeg");
         d_filterJpeg.addExtension("jpe");
         d_filenameChooser.addChoosableFileFilter(d_filterJpeg);
         d_filenameChooser.addChoosableFileFilter(d_filterPng);
         d_filterTarga.addExtension("targa");
         d_filenameChooser.addChoosableFileFilter(d_filterTarga);
         d_filterTiff.addExtension("tiff");
         d_filenameChooser.addChoosableFileFilter(d_filterTiff);
      }
      else {
         d_filenameChooser.addChoosableFileFilter(d_filterPng);
         d_filterTarga.addExtension("targa");
         d_filenameChooser.addChoosableFileFilter(d_filterTarga);
         d_filenameChooser.addChoosableFileFilter(d_filterPpm);
      }
      // With the accept-all filter off, the chooser offers only the current program's formats.
      d_filenameChooser.setAcceptAllFileFilterUsed(false);

      //group the radio buttons
      ButtonGroup group = new ButtonGroup();
      // The selection was set before grouping; the group then keeps at most one of the two buttons
      // selected.
      group.add(d_snapshotButton);
      group.add(d_povrayButton);

      //Attach Action Listeners for the button group
      d_snapshotButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // Switching to EltaBex disables the POV-only options, restores BMP, JPEG and TIFF,
            // drops PPM and bounds the size by the generator's maximum again.
            d_antiAlias.setEnabled(false);
            d_shadows.setEnabled(false);
            d_povFile.setEnabled(false);

            // Restores the three EltaBex-only filters that the POV-Ray listener removes; PNG and
            // TARGA stay in both sets.
            d_filenameChooser.addChoosableFileFilter(d_filterBmp);
            d_filenameChooser.addChoosableFileFilter(d_filterJpeg);
            d_filenameChooser.addChoosableFileFilter(d_filterTiff);

            d_filenameChooser.removeChoosableFileFilter(d_filterPpm);

            // The generator is queried again here, so the bound reflects its maximum size at the
            // moment of switching.
            Dimension maxSize = d_mv.getScreenshotGenerator().getMaximumSize();
            d_widthField.setValueRange(IntVR.between(1, maxSize.width, true, true));
            d_heightField.setValueRange(IntVR.between(1, maxSize.height, true, true));
            
            // The EltaBex filters do not include PPM, so a .ppm name is switched to .png, for
            // example "view.ppm" to "view.png". replace acts on every ".ppm" in the path.
            if (d_filenameField.getText().endsWith(".ppm")) {d_filenameField.setText(d_filenameField.getText().replace(".ppm", ".png"));}
         }
      });
      // Switches to POV-Ray only after checking that the MegaPOV location preference is set and
      // names an existing file; otherwise it shows an error and selects EltaBex again.
      d_povrayButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // Grab the preference value
            String megaPovLocation = Application.getApp().getPreference("MPOVLocation");

            // If the preference exists
            if (megaPovLocation != null)
            {
               // Check the validity of the file
               File megaPov = new File(megaPovLocation);
               // Only existence is tested; a path that exists passes whatever kind of file it is.
               if (!megaPov.exists())
               {
                  JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                                                Intl.__("The location specified for MegaPOV is invalid.  Please specify a valid file by") + nl
                                                + Intl.__("going to \"File->Preferences.\""),
                                                Intl.__("Invalid MegaPOV File Specified"),
                                                JOptionPane.OK_OPTION);
                  // Selecting EltaBex programmatically undoes the user's click, and the return
                  // skips every POV-Ray change below.
                  d_snapshotButton.setSelected(true);
                  return;
               }
               
               // The File is Valid
               d_antiAlias.setEnabled(true);
               d_shadows.setEnabled(true);
               d_povFile.setEnabled(true);

               d_filenameChooser.removeChoosableFileFilter(d_filterBmp);
               d_filenameChooser.removeChoosableFileFilter(d_filterJpeg);
               d_filenameChooser.removeChoosableFileFilter(d_filterTiff);
               d_filenameChooser.addChoosableFileFilter(d_filterPpm);
 
               // Replaces the generator-based bound with the range from IntVR.above(1, true),
               // since POV-Ray does not render through the generator.
               d_widthField.setValueRange(IntVR.above(1, true));
               d_heightField.setValueRange(IntVR.above(1, true));

               // Convert the filename to a properly-binned file type
               String f = d_filenameField.getText();
               // A name that already ends in a POV-Ray format is kept; any other extension becomes
               // .tga, for example /shots/view.jpg becomes /shots/view.tga.
               if (!(f.endsWith(".png") || f.endsWith(".tga") || f.endsWith(".targa") || f.endsWith(".ppm")))
               {
                  int index = d_filenameField.getText().lastIndexOf(".");
                  // The dot must come after the last separator, so a dot in a directory name is
                  // not treated as an extension; a name without any dot gives -1 and is left
                  // alone.
                  if (index > d_filenameField.getText().lastIndexOf(File.separatorChar))
                  {
                     String end = d_filenameField.getText().substring(index);
                     // replace swaps every occurrence of the extension text in the path, not just
                     // the last one.
                     d_filenameField.setText(d_filenameField.getText().replace(end, ".tga"));
                  }
               }
            }
            
            // Otherwise, display an error dialog
            else
            {
               d_snapshotButton.setSelected(true);
               JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                                             Intl.__("The location for MegaPOV has not yet been specified.  Please do so by") + nl
                                             + Intl.__("going to \"File->Preferences.\""),
                                             Intl.__("Invalid MegaPOV File Specified"),
                                             JOptionPane.OK_OPTION);                  
            }
         }
      });
   }

   /**
    * Copies the render component's current pixel size into both fields; used on open before the
    * preferences are applied and by the window-size button.
    */
   private void fillSizeFromView()
   {
      d_widthField.setValue(d_mv.getRenderComponent().getWidth());
      d_heightField.setValue(d_mv.getRenderComponent().getHeight());
   }

   /**
    * Hands the dialog's settings to POVRayWriter and then stores all of them, including the three
    * checkbox states, for the next dialog.
    */
   private void runPOV()
   {
      String file = d_filenameField.getText();
      int dotIndex = file.lastIndexOf(".");
      // Only a path without any dot is rejected; a dot anywhere, even in a directory name, lets
      // the export go ahead.
      if (dotIndex < 0)
      {
         JOptionPane.showMessageDialog(d_dlgPanel,
                                       "Enter a file name.",
                                       "Error",
                                       JOptionPane.ERROR_MESSAGE);
         return;
      }

      int width = d_widthField.getValue();
      int height = d_heightField.getValue();
      boolean antiAlias = d_antiAlias.isSelected();
      boolean shadows = d_shadows.isSelected();
      boolean povFile = d_povFile.isSelected();
      
      // Width, height and the three options are read from the widgets just above, so they reflect
      // the values the user confirmed.
      POVRayWriter.writePOVRayFile(d_pyro, file, width, height, antiAlias, shadows, povFile);

      // Write the preferences
      d_pyro.setLastDir("File.lastDir.PSMFile", new File(file));
      d_pyro.setPreference("File.lastAbs.ScreenShot", file);
      // The field text is stored rather than the parsed value; setInitialProperties parses it back
      // and keeps the window size if it fails to parse.
      d_pyro.setPreference("File.screenShot.width", d_widthField.getText());
      d_pyro.setPreference("File.screenShot.height", d_heightField.getText());
      d_pyro.setBooleanPreference("File.screenShot.AntiAlias", antiAlias);
      d_pyro.setBooleanPreference("File.screenShot.Shadows", shadows);
      d_pyro.setBooleanPreference("File.screenShot.POVFile", povFile);
      // Stored as the text "false" so getBooleanPreference reopens the dialog on POV-Ray with the
      // POV range and filters.
      d_pyro.setPreference("File.screenShot.pyroButton", Boolean.FALSE.toString());
   }

   /**
    * Returns false when the name has no dot and nothing is written, and true after the generator
    * has written the file and the preferences are stored.
    */
   private boolean takeShot()
   {
      String file = d_filenameField.getText();
      int dotIndex = file.lastIndexOf(".");
      if (dotIndex < 0)
      {
         JOptionPane.showMessageDialog(d_dlgPanel,
                                       "Enter a file name.",
                                       "Error",
                                       JOptionPane.ERROR_MESSAGE);
         return false;
      }

      // The generator's size must be set before writeFile, which renders at that size into the
      // named file.
      d_mv.getScreenshotGenerator().setSize(d_widthField.getValue().intValue(),
                                            d_heightField.getValue().intValue());
      d_mv.getScreenshotGenerator().writeFile(file);

      // Write the preferences
      d_pyro.setLastDir("File.lastDir.PSMFile", new File(file));
      d_pyro.setPreference("File.lastAbs.ScreenShot", file);
      d_pyro.setPreference("File.screenShot.width", d_widthField.getText());
      d_pyro.setPreference("File.screenShot.height", d_heightField.getText());
      // Unlike runPOV, this leaves the three POV checkbox preferences untouched, so their last
      // POV-Ray values come back next time.
      d_pyro.setPreference("File.screenShot.pyroButton", Boolean.TRUE.toString());

      // Asks the view's render component to redraw once the generator has written the file.
      d_mv.getRenderComponent().repaint();
      return true;
   }
}
