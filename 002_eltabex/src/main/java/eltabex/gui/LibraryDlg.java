package eltabex.gui;

import static eltabex.Intl.__;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import eltabex.Actions;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.managers.IPyroManager;
import eltabex.domain.particle.Particle;
import eltabex.domain.reaction.Reaction;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParser;
import eltabex.util.ANameSorter;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.io.ExampleFileFilter;
import melvotra.util.FilteredCollection;
import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class LibraryDlg extends guiDialog
{
   /**
    * Keyed by object type, so registering a second retriever for the same class replaces the
    * first.
    */
   private final static Map<Class<? extends IPyroObject>, IMgrRetriever> s_retrievers = new HashMap<Class<? extends IPyroObject>, IMgrRetriever>();
   private final PyroMod d_mediator;
   private final guiComboBox<IMgrRetriever> d_libCB;
   private final JList d_modelObjs;
   private final JList d_libObjs;
   private final JButton d_loadFromLibBtn;
   private final JButton d_saveToLibBtn;
   private final JButton d_chooseLibBtn, d_saveLibBtn, d_newLibBtn;
   private final JButton d_deleteLibObjBtn, d_deleteModelObjBtn;
   private final guiLabel d_libLbl;
   private guiFileChooser d_libChooser;
   private String d_currentLib = "";
   private PyroMod d_libModel = null;
   private boolean d_libUnsaved = false;
   
   
   /**
    * Base for category retrievers. It holds the combo box description, the object class, and an
    * optional filter, where null means nothing is filtered.
    */
   public abstract static class AMgrRetriever<T extends IPyroObject> implements IMgrRetriever<T>
   {
      private final Class<T> d_type;
      private final String d_desc;
      private final IObjectFilter<T> d_filter;
      public AMgrRetriever(String desc, Class<T> type)
      {
         this(desc, type, null);
      }
      public AMgrRetriever(String desc, Class<T> type, IObjectFilter<T> filter)
      {
         d_desc = desc;   d_filter = filter;  d_type = type;
      }
      public String getDescription()
      {
         return d_desc;
      }
      public Class<T> getType()
      {
         return d_type;
      }
      public IObjectFilter<T> getFilter()
      {
         return d_filter;
      }   
   }
   
   static {
      registerRetriever(new AMgrRetriever<Material>(__("Materials"), Material.class) {
         public IPyroManager<Material> getManager(PyroMod model) { return model.getMaterialMgr(); }
      });
      
      // only want to import non-predefined objects
      IObjectFilter<Surface> surfFilter = new IObjectFilter<Surface>() {
         public boolean shouldFilter(Surface o)
         { return o.isPredefined(); }
      };
      registerRetriever(new AMgrRetriever<Surface>(__("Surfaces"), Surface.class, surfFilter) {
         public IPyroManager<Surface> getManager(PyroMod model)
         { return model.getSurfaceMgr(); }
      });
      
      registerRetriever(new AMgrRetriever<Reaction>(__("Gas-phase Reactions"), Reaction.class) {
         public IPyroManager<Reaction> getManager(PyroMod model)
         { return model.getReactions(); }
      });
      
      registerRetriever(new AMgrRetriever<SmokeLinkModel>(__("Smoke Detector Models"), SmokeLinkModel.class) {
         public IPyroManager<SmokeLinkModel> getManager(PyroMod model)
         { return model.getSmokeLinkModels(); }
      });
      
      registerRetriever(new AMgrRetriever<HeatLinkModel>(__("Heat Detector Models"), HeatLinkModel.class) {
         public IPyroManager<HeatLinkModel> getManager(PyroMod model)
         { return model.getHeatLinkModels(); }
      });
      
      registerRetriever(new AMgrRetriever<SprinklerLinkModel>(__("Sprinkler Link Models"), SprinklerLinkModel.class) {
         public IPyroManager<SprinklerLinkModel> getManager(PyroMod model)
         { return model.getSprinklerLinkModels(); }
      });
      
      registerRetriever(new AMgrRetriever<SprayModel>(__("Spray Models"), SprayModel.class) {
         public IPyroManager<SprayModel> getManager(PyroMod model)
         { return model.getSprayModels(); }
      });
      
      registerRetriever(new AMgrRetriever<Particle>(__("Particles"), Particle.class) {
         public IPyroManager<Particle> getManager(PyroMod model)
         { return model.getPartList(); }
      });
      
      registerRetriever(new AMgrRetriever<ExSpec>(__("Extra Species"), ExSpec.class) {
         public IPyroManager<ExSpec> getManager(PyroMod model)
         { return model.getExSpecList(); }
      });
   }
   
   /**
    * A later call for an already registered type overwrites the earlier retriever.
    */
   private static <T extends IPyroObject> void registerRetriever(IMgrRetriever<T> retriever)
   {
      s_retrievers.put(retriever.getType(), retriever);
   }
   
   
	public LibraryDlg(JFrame owner, Class<? extends IPyroObject> defLibType)
	{
      super(owner, __("EltaBex Libraries"), BUTTON_CLOSE);
      d_mediator = EltaBex.getApp_2().getMediator();
      
      // Every window listener attached so far, including any the superclass added, is removed so
      // that CloseListener is the only window listener.
      WindowListener[] listeners = getWindowListeners();
      for (int i = 0; i < listeners.length; i++)
         removeWindowListener(listeners[i]);
      addWindowListener(new CloseListener());
      
      // set up category combo box
      d_libCB = new guiComboBox<IMgrRetriever>();
      d_libCB.setRenderer(new RetrieverRenderer());
      // Swing raises one event for the deselected item and one for the selected item, so a
      // category change reloads both lists twice.
      d_libCB.addItemListener(new ItemListener() {
      	public void itemStateChanged(ItemEvent e)
      	{
            updateLibSelection();
      	}
      });
      
      // file chooser for loading/saving libraries
      d_libChooser = new guiFileChooser();
      d_libChooser.setAcceptAllFileFilterUsed(true);
      d_libChooser.addChoosableFileFilter(new ExampleFileFilter("fds", "Database File"));
      
      // set up model and library lists for selected category
      d_modelObjs = new JList(new DefaultListModel());
      d_libObjs = new JList(new DefaultListModel());
      JScrollPane currentObjsSP = new JScrollPane(d_modelObjs);
      JScrollPane libSP = new JScrollPane(d_libObjs);
      currentObjsSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      libSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      currentObjsSP.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
      libSP.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
      Dimension listSize = new Dimension(170, 200);
      libSP.setPreferredSize(listSize);
      currentObjsSP.setPreferredSize(listSize);
      
      // load and save library buttons
      d_loadFromLibBtn = new JButton("<--");
      d_saveToLibBtn = new JButton("-->");
      d_chooseLibBtn = new JButton(__("Load Library..."));
      d_saveLibBtn = new JButton(__("Save Current Library..."));
      d_newLibBtn = new JButton(__("Create New Library"));
      d_deleteModelObjBtn = new JButton(__("Delete Selected Objects..."));
      d_deleteLibObjBtn = new JButton(__("Delete Selected Objects..."));
      d_chooseLibBtn.addActionListener(new LoadLibraryAction());
      d_saveToLibBtn.addActionListener(new SaveToLibraryAction());
      d_loadFromLibBtn.addActionListener(new LoadFromLibraryAction());
      d_saveLibBtn.addActionListener(new SaveLibraryAction());
      d_newLibBtn.addActionListener(new CreateLibraryAction());
      
      // library and model lists and label
      guiLabel currentSurfsL = new guiLabel(__("Current Model")); 
      d_libLbl = new guiLabel(__("Library - \"untitled\""));
      Dimension libDim = d_libLbl.getPreferredSize();
      // The label width is pinned to the list width so a long library name cannot widen the panel.
      // The full path is available in the tooltip.
      libDim.width = listSize.width;
      d_libLbl.setPreferredSize(libDim);
      int row = 0;
      guiPanel libPanel = new guiPanel(new GridBagLayout());
      GridBagUtil.add(libPanel, d_libLbl, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
      GridBagUtil.add(libPanel, libSP, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);
      GridBagUtil.add(libPanel, d_newLibBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
      GridBagUtil.add(libPanel, d_chooseLibBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
      GridBagUtil.add(libPanel, d_saveLibBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
      GridBagUtil.add(libPanel, d_deleteLibObjBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
      
      // current model is on left of panel
      row = 0;
      guiPanel modelPanel = new guiPanel(new GridBagLayout());
      GridBagUtil.add(modelPanel, currentSurfsL, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
      GridBagUtil.add(modelPanel, currentObjsSP, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);
      GridBagUtil.add(modelPanel, d_deleteModelObjBtn, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
      
      // copy buttons in middle of panel
      JPanel arrowPanel = new JPanel(new GridLayout(2, 1, 0, 6));
      arrowPanel.add(d_loadFromLibBtn);
      arrowPanel.add(d_saveToLibBtn);
      
      // assemble the main dialog
      row = 0;
      guiPanel managePanel = new guiPanel(new GridBagLayout());
      GridBagUtil.add(managePanel, modelPanel, 0, 1, 1, 4, 0, 0, 6, 0, GridBagConstraints.VERTICAL, 0, 1, GridBagConstraints.WEST);
      GridBagUtil.add(managePanel, arrowPanel, 1, 1, 1, 4, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
      GridBagUtil.add(managePanel, libPanel, 2, 1, 1, 4, 0, 0, 6, 0, GridBagConstraints.VERTICAL, 0, 1, GridBagConstraints.WEST);
      
      guiPanel mainPanel = getDialogPane();
      mainPanel.setLayout(new GridBagLayout());
      GridBagUtil.add(mainPanel, new guiLabel(__("Category:")), 0, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
      GridBagUtil.add(mainPanel, d_libCB, 1, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
      GridBagUtil.add(mainPanel, new JSeparator(SwingConstants.HORIZONTAL), 0, 1, 10, 1, 0, 0, 6, 0,
                      GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
      GridBagUtil.add(mainPanel, managePanel, 0, 2, 10, 1, 0, 0, 6, 6, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);
           
      // set up list selection controls and event handlers
      ListSelectionListener updateSelAction = new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e) { updateActions(); }
      };
      d_modelObjs.addListSelectionListener(updateSelAction);
      d_libObjs.addListSelectionListener(updateSelAction);
      DeleteModelObjectsAction deleteModelListener = new DeleteModelObjectsAction();
      DeleteLibraryObjectsAction deleteLibListener = new DeleteLibraryObjectsAction();
      d_modelObjs.addKeyListener(deleteModelListener);
      d_libObjs.addKeyListener(deleteLibListener);
      d_deleteLibObjBtn.addActionListener(deleteLibListener);
      d_deleteModelObjBtn.addActionListener(deleteModelListener);
      
      // assemble list components 
      ManagerRenderer renderer = new ManagerRenderer();
      d_modelObjs.setCellRenderer(renderer);
      d_libObjs.setCellRenderer(renderer);
      
      // set initial state for load and save buttons
      d_saveToLibBtn.setEnabled(false);
      d_loadFromLibBtn.setEnabled(false);
      d_deleteModelObjBtn.setEnabled(false);
      d_deleteLibObjBtn.setEnabled(false);
      
      // load the initial library
      init();                
      
      Collection<IMgrRetriever> retrievers = theUtil.sort(new ANameSorter<IMgrRetriever>() {
         protected String getName(IMgrRetriever o)
         { return o.getDescription(); }
      }, s_retrievers.values());
      d_libCB.setItems(retrievers);
      // defLibType is looked up among the registered types, so it should be one of the classes
      // registered in the static block.
      if (defLibType != null)
         d_libCB.setSelectedItem(s_retrievers.get(defLibType));
      else
         d_libCB.setSelectedIndex(0);
      // Fills both lists explicitly, because selecting an item is not guaranteed to raise an item
      // event, for example when that item was already selected.
      updateLibSelection();
	}

   
   private void updateLibSelection()
   {
      loadList(d_mediator, d_modelObjs);
      loadList(d_libModel, d_libObjs);
   }
   
   
   /**
    * Uses whichever category is currently selected in the combo box, so a category must be
    * selected before this is called.
    */
   private IPyroManager getManager(PyroMod model)
   {
      return ((IMgrRetriever)d_libCB.getSelectedItem()).getManager(model);
   }
   
   private IObjectFilter<? extends IPyroObject> getFilter()
   {
      IObjectFilter<? extends IPyroObject> filter = ((IMgrRetriever)d_libCB.getSelectedItem()).getFilter();
      return filter;
   }
   
   // ======================================================================
   /**
    * Listener for when the window is closed.  Sets the dialog status.
    */
   private class CloseListener extends WindowAdapter
   {
      public void windowClosing(WindowEvent e)
      {
         d_status = BUTTON_CANCEL;
      }
   }
   
   
   // ======================================================================
   /**
    * Enables/disables controls based on list selection status.
    */
   private void updateActions()
   {
      boolean modSel = !d_modelObjs.isSelectionEmpty();
      boolean libSel = !d_libObjs.isSelectionEmpty();
      
      d_deleteLibObjBtn.setEnabled(libSel);
      d_loadFromLibBtn.setEnabled(libSel);
      d_deleteModelObjBtn.setEnabled(modSel);
      d_saveToLibBtn.setEnabled(modSel);
   }
   
   
   // ======================================================================
   /**
    * When hiding the dialog, prompts for saving a new library and
    * remembers the current library.
    */
   public void setVisible(boolean visible)
   {
      // If the user cancels the save prompt, the dialog stays open and the LastLib preference is
      // left unchanged. If the user answers No for an unsaved new library, "untitled.fds" is
      // stored, and the next init() will fail to load it and fall back to the default database.
      if (!visible) {
         // prompt for saving of new library
         if (!checkSaveNewLib()) return;
         EltaBex.getApp_2().setPreference("LastLib", d_currentLib);
      }
      super.setVisible(visible);
   }
   
   // ======================================================================
   /**
    * Loads the initial library.
    */
   private boolean init()
   {
      String defaultLibrary = EltaBex.getApp_2().getPreference("LastLib");
      if (defaultLibrary != null) {
         if (!loadLibraryModelFromFile(defaultLibrary, false)) { 
            // library given by LastLib could not be found so try to get
            // default library (which might also not be found)
            defaultLibrary = EltaBex.DEF_DATABASE_FILEPATH;
            if (loadLibraryModelFromFile(defaultLibrary, false)) {
               setCurrentLibrary(defaultLibrary);
            }
            else {
               // failed to read default library.  Just create a new one.
               createLibrary();
               // The blank library created at startup holds nothing the user made, so it is marked
               // saved and closing the dialog will not prompt for it.
               d_libUnsaved = false;
            }
         }
         else {
            // loaded library given by LastLib.
            setCurrentLibrary(defaultLibrary);
         }
      }
      else {
         defaultLibrary = EltaBex.DEF_DATABASE_FILEPATH;
         // no default could be retrieved.  See if we can get the
         // default library.
         if (loadLibraryModelFromFile(defaultLibrary, false))
            setCurrentLibrary(defaultLibrary);
         else {
            // couldn't get the default library file.  Just create a
            // new library
            createLibrary();
            // Same reason as above: an automatically created blank library must not trigger the
            // save prompt.
            d_libUnsaved = false;
         }
      }
      return(true);
   }
   
   // ======================================================================
   /**
    * Sets the name of the current database file.
    */
   private void setCurrentLibrary(String lib)
   {
      d_currentLib = lib;
      File f = new File(d_currentLib);
      EltaBex.getApp_2().setLastDir("File.lastDir.FDSDatabase", f);
      
      // format library label
      String libLabel = String.format(__("Library: ...%s"), f.getName());
      String fullLabel = String.format(__("Library: %s"), f.getAbsolutePath());
      d_libLbl.setText(libLabel);
      d_libLbl.setToolTipText(fullLabel);
   }
   
   // ======================================================================
   /**
    * Action performed to create a new library.
    */
   private class CreateLibraryAction implements ActionListener
   {
      public void actionPerformed(ActionEvent evt) 
      {
         createLibrary();
         loadList(d_libModel, d_libObjs);
      }
   }
   
   // ======================================================================
   /**
    * Creates a new blank library.
    */
   public void createLibrary()
   {
      // prompt for saving of new library
      if (!checkSaveNewLib()) return;
      
      d_libModel = new PyroMod();
      d_libUnsaved = true;
      setCurrentLibrary("untitled.fds");
   }
   
   // ======================================================================
   /**
    * Checks to see whether a new library was created that needs to be saved.
    * @return false if the user cancelled the save.
    */
   private boolean checkSaveNewLib()
   {      
      if (d_libUnsaved) {
         int selection = JOptionPane.showConfirmDialog(this, 
           __("The current library has not been saved.  Would you like to do so now?"), 
           __("Save New Library") + "?", JOptionPane.YES_NO_CANCEL_OPTION);
         
         if (selection == JOptionPane.YES_OPTION) {
            if (!saveLibrary())
               return(false);
         }
         else if (selection == JOptionPane.CANCEL_OPTION ||
                  selection == JOptionPane.CLOSED_OPTION)
            return(false);
      }

      return(true);      
   }
   
   // ======================================================================
   /**
    * Action performed when the user wants to load a 
    * named library file.
    */
   private class LoadLibraryAction implements ActionListener
   {
      public void actionPerformed(ActionEvent evt) 
      {
         if (loadLibraryModel())
            loadList(d_libModel, d_libObjs);
      }
   }
   
   // ======================================================================
   /**
    * Lets the user choose a library file and loads it.
    * @return false if the user cancelled or the file could not be read
    */
   private boolean loadLibraryModel()
   {
      // prompt for saving of new library
      if (!checkSaveNewLib()) return(false);
      
      File f = new File(d_currentLib);
      // Preselects the current library file if it exists on disk. A new "untitled.fds" library
      // usually does not exist, so the chooser opens in the last database directory instead.
      if (f.isFile()) {
         d_libChooser.setSelectedFile(f);
      }
      else 
         d_libChooser.setCurrentDirectory(
           EltaBex.getApp_2().getLastDir("File.lastDir.FDSDatabase"));
      
      int selection = d_libChooser.showOpenDialog(this);
      if (selection != JFileChooser.APPROVE_OPTION) return(false);
      
      f = d_libChooser.getSelectedFile();
      if (loadLibraryModelFromFile(f.getAbsolutePath(), true)) {
         setCurrentLibrary(f.getAbsolutePath());
         return(true);
      }
      else {
         JOptionPane.showMessageDialog(this, 
           String.format(__("The file \"%s\" could not be read."), f.getAbsolutePath()));
         return(false);
      }
   }
   
   
   // ======================================================================
   /**
    * Gets the library model from a file.
    * @param showWarnings Shows warnings listed in the FDS file
    *                     if any.  This does not affect the return
    *                     value.
    */
   public boolean loadLibraryModelFromFile(String filename, boolean showWarnings)
   {
      // The last-used directory is recorded before parsing, so it is updated even when the file
      // cannot be read.
      EltaBex.getApp_2().setLastDir("File.lastDir.FDSDatabase", new File(filename));
      
      try {
         // The file is parsed into a fresh model that replaces d_libModel only when the parse
         // completes, so a failed parse leaves the previously loaded library in place.
         PyroMod libModel = new PyroMod();
   
         FDSParser parser = FDS.newParser(filename);
         FDSParseResult result = parser.parseFile(filename, libModel);
         d_libModel = libModel;
         if (showWarnings)
            result.warningReport.showWarnings(this, false);
         // The unsaved flag is cleared only when the parse completes without an exception.
         d_libUnsaved = false;
      }
      // silence exceptions thrown by the parser because we want
      // to use this method when the existence of the file is
      // unknown.
      catch (Exception e) {
         return(false);
      }
      return(true);
   }
   
   // ======================================================================
   /**
    * Action performed to save the current library.
    */
   private class SaveLibraryAction implements ActionListener
   {
      public void actionPerformed(ActionEvent evt) 
      {
         saveLibrary();
      }
   }
   
   // ======================================================================
   /**
    * Writes out the current library model to the database file specified
    * in d_currentLib.
    */
   public boolean saveLibrary()
   {
      Collection<IPyroObject> toExport = new ArrayList<IPyroObject>();
      for (IMgrRetriever retriever : s_retrievers.values())
         toExport.addAll(getObjects(d_libModel, retriever));
         
      File newLibFile = Actions.exportToFile(this, new File(d_currentLib), d_libModel, 
                                             toExport, "File.lastDir.FDSDatabase");
      if (newLibFile == null)
         return false;
      
      // The returned file, not d_currentLib, becomes the current library.
      setCurrentLibrary(newLibFile.getAbsolutePath());
      d_libUnsaved = false;
      return true;
   }
   
   
   // ======================================================================
   /**
    * Copies the selected library objects to the current model.
    */
   private class LoadFromLibraryAction implements ActionListener
   {
      public void actionPerformed(ActionEvent evt) 
      {
         // Copying into the model does not change the library's unsaved flag.
         copyListSelection(d_libObjs, d_modelObjs, d_libModel, d_mediator);
      }
   }
   
   // ======================================================================
   /**
    * Copies the selected model objects to the library.
    */
   private class SaveToLibraryAction implements ActionListener
   {
      public void actionPerformed(ActionEvent evt) 
      {
         boolean changed = copyListSelection(d_modelObjs, d_libObjs, d_mediator, d_libModel);
         // copyListSelection also returns true for an empty selection, so the library can be
         // flagged unsaved even when nothing was copied.
         if (changed) d_libUnsaved = true;
      }
   }
   
   
   // ======================================================================
   /**
    * Action/KeyListener for deleting list objects for the current model.
    */
   private class DeleteModelObjectsAction extends KeyAdapter implements ActionListener 
   {
      public void actionPerformed(ActionEvent evt) 
      { 
         deleteObjs(d_modelObjs, d_mediator); 
      }
      
      /**
       * Deletion runs when the Delete key is released. Other keys go to the default handling.
       */
      public void keyReleased(KeyEvent e) 
      {
         if (e.getKeyCode() == KeyEvent.VK_DELETE)
            deleteObjs(d_modelObjs, d_mediator);
         else 
            super.keyReleased(e);
      }
   }
   
   // ======================================================================
   /**
    * Action/KeyListener for deleting objects from the library model.
    */
   private class DeleteLibraryObjectsAction extends KeyAdapter implements ActionListener
   {
      public void actionPerformed(ActionEvent evt) 
      { 
         deleteSurfs(); 
      }
      
      public void keyReleased(KeyEvent e)
      {
         if (e.getKeyCode() == KeyEvent.VK_DELETE)
            deleteSurfs();
         else 
            super.keyReleased(e);
      }
      
      /**
       * Marks the library unsaved only when a delete task was actually run.
       */
      private void deleteSurfs() 
      { 
         
         if (deleteObjs(d_libObjs, d_libModel)) {
            d_libUnsaved = true; 
         }
      }
   }
   
   // ======================================================================
   /**
    * Does an actual delete of objects in the list.
    */
   private boolean deleteObjs(JList jlist, PyroMod domain)
   {
      Object[]objs = jlist.getSelectedValues(); 
      if (objs.length == 0) return(false);
      
      List castObjs = new ArrayList(objs.length);
      for (int i = 0; i < objs.length; i++)
         castObjs.add(objs[i]);
      
      Task t = Actions.getDeleteTask(domain, castObjs);
      if (t == null)
         return(false);
      domain.getTaskManager().exec(t, __("Delete Objects"));
      
      // update selection
      if (objs.length > 0) {
         loadList(domain, jlist);
         preserveSelection(castObjs, jlist, getManager(domain));
      }
      return(true);
   }
   
   
   // ======================================================================
   /**
    * Restores the selection of the given objects after an operation
    * that reloads the list.
    */
   private void preserveSelection(Collection<? extends IPyroObject> lastSelectedObjs, JList jlist, IPyroManager mgr)
   {
      List<Integer> selIxes = new ArrayList<Integer>();
      jlist.clearSelection();
      
      // set indices.  Check the objects against the manager
      // so that we don't select things that don't really
      // exist (e.g., due to cancels).
      List<IPyroObject> currentObjs = new ArrayList<IPyroObject>(lastSelectedObjs.size());
      for (Iterator i = lastSelectedObjs.iterator(); i.hasNext(); ) {
         IPyroObject lastSelected = (IPyroObject)i.next();
         if (mgr.getExisting(lastSelected) != null)
            selIxes.add(indexOf(jlist, lastSelected));
      }
      jlist.setSelectedIndices(theUtil.toIntArray(selIxes));
   }
   
   // ======================================================================
   /**
    * Linear search for the object in the list.
    */
   private int indexOf(JList jlist, IPyroObject obj)
   {
      for (int i = 0; i < jlist.getModel().getSize(); i++) {
         if (jlist.getModel().getElementAt(i) == obj)
            return(i);
      }
      return(-1);
   }
   
   // ======================================================================
   /**
    * Gets the filtered list of objects for a manager based on the retriever.
    */
   private static Collection<IPyroObject> getObjects(PyroMod domain, IMgrRetriever retriever)
   {
      IPyroManager mgr = retriever.getManager(domain);
      IObjectFilter filter = retriever.getFilter();
      
      Collection<IPyroObject> objs;
      if (filter != null)
         objs = new FilteredCollection(mgr.sortByName(), retriever.getType(), filter);
      else
         objs = mgr.sortByName();
      return objs;
   }
   
   /**
    * Loads the correct list for the selected category.
    */
   private void loadList(PyroMod domain, JList list)
   {
      // Replaces the list's model, which clears its selection. The selection listener then updates
      // the buttons.
      list.setListData(getObjects(domain, (IMgrRetriever)d_libCB.getSelectedItem()).toArray());
   }
   
   /**
    * Uses an identity set, so distinct objects that compare equal are still counted separately.
    */
   private Set<? extends IPyroObject> getListContents(JList list)
   {
      Set<IPyroObject> objs = new IdentityHashSet();
      
      ListModel model = list.getModel();
      for (int i = 0; i < model.getSize(); i++)
         objs.add((IPyroObject)model.getElementAt(i));
      
      return(objs); 
   }
   
   // ======================================================================
   /**
    * Copies the currently selected list items from one JList to another.
    * Different PyroMods may be specified as the source of the items and
    * the destination of the copied items.  This supports cross-EltaBex
    * copying.
    */
   public boolean copyListSelection(JList jlistBeingCopied,
                                    JList jlistCopiedTo,
                                    PyroMod containerBeingCopied,
                                    PyroMod containerCopiedTo)
   {
      // get the contents of the list BEFORE copying things to it.  This
      // allows us to determine what actually got copied
      Set<? extends IPyroObject> oldListVals = getListContents(jlistCopiedTo);
      Object[] selectedValues = jlistBeingCopied.getSelectedValues();      
      Set<IPyroObject> objsToCopy = new IdentityHashSet(Arrays.asList(selectedValues));
      // An empty selection counts as success and copies nothing.
      if (objsToCopy.isEmpty()) return(true);
      
      // do the actual transfer
      boolean copied = Actions.doTransfer(containerBeingCopied, containerCopiedTo, objsToCopy);
      // When the transfer reports nothing copied, the target list is not reloaded.
      if (!copied) return(false);
      
      // update the second list
      loadList(containerCopiedTo, jlistCopiedTo);
      Set<? extends IPyroObject> newListVals = getListContents(jlistCopiedTo);
      
      // figure out what objects were copied so we can do selection management
      newListVals.removeAll(oldListVals);
      preserveSelection(newListVals, jlistCopiedTo, getManager(containerCopiedTo));
      return(true);
   }
   
   
   // ======================================================================
   /**
    * Custom class used to render items in the category combo box.
    */
   private class RetrieverRenderer extends DefaultListCellRenderer
   {
      /**
       * Shows the retriever's description instead of its toString().
       */
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
         super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         IMgrRetriever obj = (IMgrRetriever)value;
         setText(obj.getDescription());
         return(this);
      }
   }
   
   
   // ======================================================================
   /**
    * Custom class used to render object items in the list.
    */
   private class ManagerRenderer extends DefaultListCellRenderer
   {
      /**
       * Picks the manager that belongs to the list being drawn, so each object is described by the
       * model that owns it.
       */
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
         super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         IPyroManager manager;
         if (list == d_modelObjs)
            manager = getManager(d_mediator);
         else
            manager = getManager(d_libModel);
         IPyroObject obj = (IPyroObject)value;
         setText(manager.describeObject(obj));
         return(this);
      }
   }
   
   /**
    * getFilter may return null, which getObjects treats as no filtering.
    */
   public interface IMgrRetriever<T extends IPyroObject>
   {
      public String getDescription();
      public IPyroManager<T> getManager(PyroMod model);
      public Class<T> getType();
      public IObjectFilter<T> getFilter();
   }
}
