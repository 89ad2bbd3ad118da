/*
 * Builds a dialog for editing the records held by a manager: a RecordList of records, a column of
 * action buttons under it, the record editor in the center, an optional manager editor on top and
 * an optional preview panel. init must run before any selection or button event, because those
 * paths dereference the manager and editor that init stores. Selection changes from RecordList
 * reach valueChanged, which tracks the loaded index in d_edix and, when the editor is modified,
 * asks the user whether to save. It then calls handleYes (validate and commit), handleNo (load the
 * new record) or handleCancel (restore the selection). Editor changes call update, which previews
 * the edits on a cloned record unless d_previewLock is held. Commits are wrapped in pauseUpdates
 * and resumeUpdates on the domain.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import eltabex.Actions;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.managers.IPyroManager;
import eltabex.io.fds.FDS;

import melvotra.gui.DlgListener;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.util.Task;

/**
 * <P>The base class for Manager Dialogs. The manager dialog consists of 3 areas:
 * <OL><LI> An optional Editor for the Manager itself;
 * <LI> a List of Records to edit; and
 * <LI> an Editor for the selected Record.
 * </OL>
 * 
 */

public class ManagerDlg<T extends IPyroObject, MgrT extends IPyroManager<T>> extends guiDialog
implements ListSelectionListener, DlgListener, Observer, ActionListener
{
  /**
   * Deletes the selected record through a task from Actions and then selects a neighbouring
   * record; the Delete key, on release, is stored under KEY so that init binds it on the list.
   */
  public class DeleteAction extends guiAction
  {
    public DeleteAction()
    {
      super(Intl.__("Delete..."));
      putValue(KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
    }

    public void actionPerformed(ActionEvent evt)
    {
      int ix = getList().getSelectedIx();
      if (ix < 0)
        return;
      T sm = getList().getItem(ix);
      PyroMod domain = d_mgr.getDomain();
      // A null task ends the action with nothing deleted.
      Task t = Actions.getDeleteTask(domain, Arrays.asList(new IPyroObject[]{sm}));
      if (t == null)
        return;
      // Clears the modified flag so the selection change that follows the delete does not offer to
      // save the removed record.
      d_editor.getEditorPanel().setModified(false);
      domain.getTaskManager().exec(t, Intl.__("Delete"));
      getList().updateModelView(d_mgr);
      // Example: deleting index 3 selects 2; deleting index 0 with records left selects 0;
      // deleting the only record gives -1.
      int newIx = (ix-1 < 0 && d_mgr.size() > 0) ? 0 : ix-1;
      getList().select(newIx);
      // Only index 0 can equal ix here; d_edix is still 0, so valueChanged returns early and the
      // record now at index 0 must be loaded explicitly.
      if (newIx == ix)
        initItem(getList().getItem(newIx));
    }
  }

  public class LibraryAction extends guiAction
  {
    private final Class<T> d_type;
    
    public LibraryAction(Class<T> type)
    {
      super(Intl.__("Add From Library")+"...");
      d_type = type;
    }
    
    public void actionPerformed(ActionEvent e)
    {
      // preSave returns false on cancel or failed validation, and then the library dialog is not
      // opened.
      if (!preSave())
        return;
      LibraryDlg dlg = new LibraryDlg(d_owner, d_type);
      dlg.doModal();
      getList().updateModelView(d_mgr);
    }  
  }

/**
 * Wraps a single-selection JList over a DefaultListModel and forwards its selection events to
 * registered listeners; the dialog registers itself in its constructor.
 */
public class RecordList extends guiPanel
implements ListSelectionListener
{
  private final JList d_list;
  private final JScrollPane d_jsp;
  private final List d_listeners;
  /**
   * True while updateModelView rebuilds the model, so the clear and add steps do not reach
   * listeners.
   */
  private boolean d_suppressNotify;

  public RecordList()
  {
    d_list = new JList();
    d_list.addListSelectionListener(this);
    d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    d_jsp = new JScrollPane(d_list);
    d_jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    d_jsp.setPreferredSize(new Dimension(120, 180));
    setLayout(new BorderLayout());
    add(d_jsp, BorderLayout.CENTER);
    d_suppressNotify = false;
    d_listeners = new ArrayList();
  }

  public int getSelectedIx()
  {
    return d_list.getSelectedIndex();
  }

  public T getItem(int ix)
  {
    // ix must lie within 0..getNumItems()-1.
    return (T) d_list.getModel().getElementAt(ix);
  }

  /**
   * Select the item specified by the index.
   * If the selected record has changed, the appropriate editor will be populated.
   * @param ix the index of the Record within the List..
   */
  public void select(int ix)
  {
    d_list.setSelectedIndex(ix);
    // When the JList also fired, listeners get the event twice; the dialog's d_edix check makes
    // the second one a no-op.
    valueChanged(); // Fire a ListSelectionEvent in order to populate the appropriate Editor
  }

  /**
   * Select the item specified by the object.
   * If the selected record has changed, the appropriate editor will be populated.
   * @param obj the Record.
   */
  public void select(T obj)
  {
    d_list.setSelectedValue(obj, true);
    valueChanged(); // Fire a ListSelectionEvent in order to populate the appropriate Editor
  }

  public void setModel(MgrT mgr, ListCellRenderer ren)
  {
    d_list.setCellRenderer(ren);
    // The new model is always a DefaultListModel, which updateModelView relies on when it casts.
    d_list.setModel(new DefaultListModel());
    updateModelView(mgr);
  }

  public void updateModelView(MgrT mgr)
  {
    DefaultListModel model = (DefaultListModel)d_list.getModel();
    Object selected = d_list.getSelectedValue();
    int scrIx = d_jsp.getVerticalScrollBar().getValue();
    d_suppressNotify = true;
    model.clear();
    for(T obj : getModelColl(mgr))
      model.addElement(obj);
    d_suppressNotify = false;
    // Clamps the saved scroll position in case the rebuilt list is shorter.
    int newScrIx = Math.min(scrIx, d_jsp.getVerticalScrollBar().getMaximum());
    d_jsp.getVerticalScrollBar().setValue(newScrIx);
    // A surviving selection is restored without scrolling; otherwise the first row is chosen,
    // which on an empty list selects nothing. These changes notify listeners normally, since
    // suppression is already off.
    if (model.contains(selected))
      d_list.setSelectedValue(selected, false);
    else
      d_list.setSelectedIndex(0);	// Select 1st item in list
  }

  public void addListener(ListSelectionListener listener)
  {
    d_listeners.add(listener);
  }

  public void removeListener(Object obj)
  {
    d_listeners.remove(obj);
  }

  private void valueChanged()
  {
    int newIx = d_list.getSelectedIndex();
    // The synthetic event is not adjusting, so the dialog's getValueIsAdjusting check lets it
    // through.
    ListSelectionEvent evt = new ListSelectionEvent(this, newIx, newIx, false);
    valueChanged(evt);		// Fire a fake ListSelectionEvent
  }

  /**
   * Handle ListSelectionEvents, resending any ListSelectionEvents received from the JList.
   * @param e a ListSelectionEvent
   */
  public void valueChanged(ListSelectionEvent e)
  {
    if (d_suppressNotify)
      return;
    for(Object obj : d_listeners)
    {
      ListSelectionListener lis = (ListSelectionListener) obj;
      lis.valueChanged(e);
    }
  }

  public int getNumItems()
  {
    return d_list.getModel().getSize();
  }
}

/**
 * Action property that holds a KeyStroke; init reads it to bind shortcuts on the list.
 */
public static final String KEY = "KEY";
private final JFrame d_owner;
private MgrT d_mgr;
private final guiPanel d_mgrEdPanel;
private final guiPanel d_actPanel;
private final guiPanel d_edPanel;
private final ListCellRenderer d_ren;

private ManagerDlg<T, MgrT>.RecordList d_recs;
private IEditor<T> d_editor;
private IEditor<MgrT> d_mgrEditor;
private FDSRecordPreviewPanel d_preview;
/**
 * Clone of the loaded record that previews are applied to, so previews never alter the managed
 * record.
 */
private T d_tempRecord;
/**
 * Set while the editor loads or validates, so observer notifications from that work do not start a
 * preview.
 */
private boolean d_previewLock = false;
/**
 * Index of the record loaded in the editor, -1 when none; during a save prompt it differs from the
 * list selection.
 */
protected int d_edix;

protected ManagerDlg(JFrame owner, String title)
{
	this(owner, title, false);
}

protected ManagerDlg(JFrame owner, String title, boolean recordPreview)
{
  super(owner, title, BUTTON_OK | BUTTON_APPLY | BUTTON_CANCEL);
  d_owner = owner;
  d_mgr = null;
  d_editor = null;
  d_mgrEditor = null;
  d_ren = new ManagedListCellRen();
  d_recs = new ManagerDlg.RecordList();
  d_recs.addListener(this);
  d_tempRecord = null;
  d_preview = null;
  // The preview exists only when requested and enabled by preference, and it stays disabled until
  // a record is loaded.
  if (recordPreview && EltaBex.getApp_2().getBooleanPreference("EnableRecordPreview"))
  {
	  d_preview = new FDSRecordPreviewPanel(FDS.newRenderer(EltaBex.getApp_2().getMediator()), EltaBex.getApp_2().getFDSRenderProps());
	  d_preview.setEnabled(false);
  }
  d_edix = -1;
  addDlgListener(this);
  
  CloseListener closeLis = new CloseListener();
  KeyStroke closeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
  // Escape and the window close button both go to CloseListener, which reports BUTTON_CLOSE; the
  // inherited cancel listener is removed.
  getRootPane().unregisterKeyboardAction(closeKey);
  getRootPane().registerKeyboardAction(closeLis, closeKey, JComponent.WHEN_IN_FOCUSED_WINDOW);
  
  setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
  removeWindowListener(d_cancelListener);
  addWindowListener(closeLis);
  
  Container content = getDialogPane();
  content.setLayout(new BorderLayout());
  d_mgrEdPanel = new guiPanel(new GridBagLayout());
  guiPanel panel = new guiPanel(new GridBagLayout());
  d_edPanel = new guiPanel(new GridBagLayout());
  content.add(d_mgrEdPanel, BorderLayout.NORTH);
  content.add(panel, BorderLayout.WEST);
  content.add(d_edPanel, BorderLayout.CENTER);

  d_actPanel = new guiPanel(new GridBagLayout());  
  // Glue at row 100 takes the spare height, so the buttons init adds at rows 0..n-1 stay at the
  // top.
  GridBagUtil.add(d_actPanel, Box.createGlue(), 0, 100, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 1.0, 1.0);

  GridBagUtil.add(panel, d_recs, 0, 0, 1, 1, 0, 0, 12, 12, GridBagConstraints.BOTH, 1.0, 1.0);
  GridBagUtil.add(panel, d_actPanel, 0, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.BOTH, 1.0, 0.0);
}

public void actionPerformed(ActionEvent evt)
{
	d_status = BUTTON_CLOSE;
	fireButtonPressed(BUTTON_CLOSE);
}

public RecordList getList()
{
  return d_recs;
}

public IEditor<T> getEditor()
{
	return d_editor;
}

/**
 * Determine if the current record has been modified and saved if needed.
 * @return <code>true</code> if save succeeded
 */
protected final boolean preSave()
{
	// On No the record at d_edix is reloaded and its edits are discarded; Yes validates and
	// commits; cancel or closing the prompt returns false.
	if (d_editor.isModified())
	{
      int opt = showConfirm();
      if (opt == JOptionPane.NO_OPTION)
        initItem(getList().getItem(d_edix));
      else if (opt == JOptionPane.YES_OPTION)
      {
    	if (!handleYes())
          return false;
      }
      else
        return false;
	}
	return true;
}

/**
 * Handle ListSelectionEvents, resending any ListSelectionEvents received from the nested List.
 * @param e a ListSelectionEvent
 */
public void valueChanged(ListSelectionEvent e)
{
  if (e.getValueIsAdjusting())
    return;
  int ix = getList().getSelectedIx();
  // The same index is already loaded: this covers repeated synthetic events and reselection by
  // handleCancel or handleYes.
  if (d_edix == ix)
    return;
  // Bounding d_edix by the manager size skips the prompt once deletion has removed that record;
  // for example, deleting the only record leaves size 0 and d_edix 0.
  if (0 <= d_edix && d_edix < d_mgr.size() && d_editor.isModified())
  {
    switch(showConfirm())
    {
      case JOptionPane.YES_OPTION:
        boolean isValid = handleYes();
        if (!isValid)
        {
      	   // Validation failed; the selection returns to the record being edited.
      	   handleCancel();
           return;
        }
        break;

      case JOptionPane.NO_OPTION:
        break;

      default:
        handleCancel();
        return;
    }
    handleNo(ix);
    d_edix = ix;
  }
  else if (ix > -1)
  {
    d_edix = ix;
    handleNo(ix);
  }
  else
  {
    d_edix = ix;
    // No selection, so the editor is loaded with null.
    initItem(null);
  }
}

protected boolean handleYes()
{
  // Commits to the record at d_edix, not the current selection, which may already have moved.
  T edObj = getList().getItem(d_edix);
  d_previewLock = true;
  boolean validated = d_editor.getEditorPanel().validateData();
  d_previewLock = false;
  if(!validated)
  {
	// Reselects the invalid record so it can be corrected; the resulting event returns early
	// because d_edix is unchanged.
	d_recs.select(d_edix);
	return false;
  }
  commit(edObj);
  return true;
}

protected void handleNo(int ix)
{
  d_edix = ix;
  T edItem = d_edix > -1? getList().getItem(d_edix) : null;
  initItem(edItem);
}

protected void handleCancel()
{
  // Restores the list selection to the loaded record; the event this fires is a no-op because the
  // index equals d_edix.
  d_recs.select(d_edix);
}

public int showConfirm()
{
  T edObj = getList().getItem(d_edix);
  String msg = Intl.__("Save changes to: ")+(d_mgr.describeObject(edObj))+Intl.__("?");
  // showConfirmDialog returns YES, NO, CANCEL or CLOSED; callers treat the last two as cancel.
  return JOptionPane.showConfirmDialog(this, msg);
}

public void okPressed()
{
  applyPressed();
}

public void resetPressed()
{
}

public void helpPressed()
{
}

public void cancelPressed()
{
}

public void closePressed()
{
  // The dialog hides only after a save or a discard; on cancel or failed validation it stays open.
  if (d_editor.isModified())
  {
	  switch(showConfirm())
    {
      case JOptionPane.YES_OPTION:
    	if (handleYes())
    	{
    		// Reloads the committed record so the editor shows the stored values.
    		handleNo(d_edix);
    		setVisible(false);
    	}
    	else
    		handleCancel();
        break;

      case JOptionPane.NO_OPTION:
    	handleNo(d_edix);
    	setVisible(false);
        break;

      default:
        handleCancel();
    }
  }
  else
    setVisible(false);
}

private void commit(T edObj)
{
  // Pausing makes domain observers see the editor's commit and the preview refresh as one update.
  d_mgr.getDomain().pauseUpdates();
  d_editor.commit(edObj);
  if (d_preview != null)
  {
	  d_preview.setRecord(edObj, false);
  }
  d_mgr.getDomain().resumeUpdates();
}

/**
 * Commit all changes to the selected Record and to the Manager.
 */
public void applyPressed()
{
  // The outer pause also covers the nested pause in commit and the manager editor's commit; the
  // record is the current selection.
  d_mgr.getDomain().pauseUpdates();
  if (d_editor.isModified())
  {
    int ix = getList().getSelectedIx();
    T edObj = getList().getItem(ix);
    commit(edObj);
    getList().repaint();
  }
  if (d_mgrEditor != null && d_mgrEditor.isModified())
    d_mgrEditor.commit(d_mgr);
  d_mgr.getDomain().resumeUpdates();
}

public boolean validateData()
{
  d_previewLock = true;
  // The manager editor is validated only if the record editor passed.
  boolean result = d_editor.getEditorPanel().validateData() &&
    (d_mgrEditor == null || d_mgrEditor.getEditorPanel().validateData());
  d_previewLock = false;
  return result;
}

protected void init(MgrT mgr, IEditor<T> ed, Action[] actions)
{
	init(mgr, ed, actions, null);
}

protected void init(MgrT mgr, IEditor<T> ed, Action[] actions, T initSel)
{
	init(mgr, ed, null, actions, initSel);
}

protected void init(MgrT mgr, IEditor<T> ed, IEditor<MgrT> mgrEditor, Action[] actions)
{
	init(mgr, ed, mgrEditor, actions, null);
}

protected void init(MgrT mgr, IEditor<T> ed, IEditor<MgrT> mgrEditor, Action[] actions, T initSel)
{
  // Detaches the previous editor so it no longer drives update after re-init.
  if (d_editor != null)
    d_editor.removeObserver(this);
  d_mgr = mgr;
  d_editor = ed;
  d_mgrEditor = mgrEditor;
  d_recs.setModel(mgr, d_ren);
  if (d_mgrEditor != null)
  {
    d_mgrEditor.init(d_mgr);
    // loading the manager's values is no edit, so OK commits nothing unless the user changed them
    d_mgrEditor.getEditorPanel().setModified(false);
  }
  // Reset so that select(0) counts as a change and loads the first record without a prompt.
  d_edix = -1;
  if (d_mgr.size() > 0)
    d_recs.select(0);
  d_actPanel.removeAll();
  for(int i = 0; i < actions.length; ++i)
  {
    KeyStroke k = (KeyStroke) actions[i].getValue(KEY);
    if (k != null)
    {
      // Each action gets a binding name unique to its index, such as released0 and released1.
      d_recs.d_list.getInputMap().put(k, "released" + i);
      d_recs.d_list.getActionMap().put("released" + i, actions[i]);
    }
    JButton actBtn = new JButton(actions[i]);
    // Puts 6 pixels below every button except the last.
    int bottom = (i == actions.length-1 ? 0 : 6);
    GridBagUtil.add(d_actPanel, actBtn, 0, i, 1, 1, 0, 0,
      bottom, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
  }

  d_mgrEdPanel.removeAll();
  if (d_mgrEditor != null)
    GridBagUtil.add(d_mgrEdPanel, d_mgrEditor.getEditorPanel(), 0, 0, 1, 1, 0, 0, 12, 0,
      GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
  d_edPanel.removeAll();
  GridBagUtil.add(d_edPanel, d_editor.getEditorPanel(), 0, 0, 1, 1, 0, 0, 0, 0,
      GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
  if (d_preview != null)
  {
	  // The preview sits in row 1, under the record editor.
	  GridBagUtil.add(d_edPanel, d_preview, 0, 1, 1, 1, 
			  12, 0, 0, 0, 
			  GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.NORTHWEST);
  }
  // Observation starts after the first record has loaded.
  d_editor.addObserver(this);
  pack();
  // Selected after pack; valueChanged then loads initSel in place of the first record.
  if (initSel != null)
    getList().select(initSel);
}

public void update(Observable o, Object arg) 
{
  // Previews need a panel, a loaded record and no lock.
  if (d_preview != null && d_tempRecord != null && !d_previewLock)
  {
    // Runs later on the event thread; a non-null result replaces d_tempRecord, so the next preview
    // starts from it. Failures are only logged.
    SwingUtilities.invokeLater(new Runnable()
    {
        public void run()
        {
          try
          {
            T result = d_editor.preview(d_tempRecord);
	        	if (result != null)
	        	{
	    	        d_preview.setRecord(result, true);
	    	        d_tempRecord = result;
	        	}
          }
          catch(Throwable t)
          {
            System.err.println("[2293fa] FDS Preview Failed: "+t.getMessage());
          }
        }
      });
  }
  // Repaints so the renderer can switch the loaded row to italic while it is modified.
  d_recs.repaint();
}

protected Collection<? extends T> getModelColl(MgrT manager)
{
  // Subclasses can override this to filter or reorder the rows; by default they are sorted by
  // name.
  return manager.sortByName();
}

protected void initItem(final T item)
{
  try
  {
	d_previewLock = true;
	d_editor.init(item);
	d_previewLock = false;
    if (d_preview != null)
    {
    	d_preview.setEnabled(item != null);    
    	if (item != null)
    	{
    		// The clone gives previews a private copy to modify.
    		d_tempRecord = (T)item.clone();
    		d_preview.setRecord(d_tempRecord, false);
    	}
    }
  }
  catch(Throwable t)
  {
    // Checked exceptions (e.g. from clone()) are passed on unchanged
    throw sneakyThrow(t);
  }
}

/**
 * The cast to the erased type E rethrows any Throwable without declaring it; the return type lets
 * callers write throw sneakyThrow(t).
 */
private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E
{
  throw (E) t;
}

private class CloseListener extends WindowAdapter
implements ActionListener
{
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		close();
	}
	
	@Override
	public void windowClosing(WindowEvent e) 
	{
		close();
	}
	private void close()
	{
		d_status = BUTTON_CLOSE;
	    fireButtonPressed(BUTTON_CLOSE);
	}
}

/**
 * Shows each row as describeObject text, in italic for the loaded record while the editor is
 * modified.
 */
private class ManagedListCellRen extends DefaultListCellRenderer
{
  private Font d_italic, d_plain;

  public ManagedListCellRen()
  {
    d_italic = new Font("SansSerif", Font.ITALIC, 11);
    d_plain = new Font("SansSerif", Font.PLAIN, 11);
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index,
                                                boolean isSelected, boolean cellHasFocus)
  {
    Component c = super.getListCellRendererComponent(
      list, d_mgr.describeObject((T) value), index, isSelected, cellHasFocus);
    if (index == d_edix && d_editor.isModified())
      c.setFont(d_italic);
    else
      c.setFont(d_plain);
    return c;
  }
}

}
