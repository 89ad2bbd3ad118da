package eltabex.gui.boundcond;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.util.Task;

/** dialog for displaying surface objects.
  */
@SuppressWarnings("serial")
public class SurfaceManagerDlg extends ManagerDlg {
	
    /** actions to modify surface objects. */  
    private final Action[] d_actions;

    /** the editor panel displaying the currently selected surface */   
    private final IEditor d_editor;

    /** the surface manager currently accosiated with this dlg */   
    private SurfaceManager d_surfMgr;
    
    private JFrame d_owner;

    /** constructor for the dlg. This dlg contains its own 
      * actions, as well as other custom components.*/   
    public SurfaceManagerDlg(JFrame owner) {
        super(owner, Intl.__("Edit Surfaces"), true);
        d_owner = owner;

        // The order matters: updateActions and init refer to these actions by index. 0 is New, 1
        // is Library, 2 is Rename and 3 is Delete.
        d_actions = new Action[]{
            new NewAction(),
            new LibraryAction(Surface.class),
            new RenameAction<Surface>(this, Intl.__("surface")),
            new DeleteAction(),};

        d_editor = new SurfacePanel(this);
    }

    /** updates the dlgs actions based on what is selected. */
    private void updateActions() {
        // An index of -1 means no surface is selected.
        int selIx = getList().getSelectedIx();
        boolean isPreDef;

        if (selIx > -1) {
            Surface s = (Surface) getList().getItem(selIx);
            isPreDef = s.isPredefined();
        } else {
            isPreDef = false;
        }

        d_actions[0].setEnabled(d_surfMgr != null);
        d_actions[1].setEnabled(d_surfMgr != null);
        // Rename and Delete need a selection, and they stay disabled for predefined surfaces.
        d_actions[2].setEnabled(d_surfMgr != null && selIx > -1 && !isPreDef);
        d_actions[3].setEnabled(d_surfMgr != null && selIx > -1 && !isPreDef);
    }

    /** calls <code>updateActions()</code> when
      * there is a change to the list of surfaces. */
    @Override
    public void valueChanged(ListSelectionEvent evt) {
        super.valueChanged(evt);
        updateActions();
    }

    /** initiates the dialog with a chosen surface manager.
      * @param surfMgr the manager to initiate the dialog with.
      * @param selSurf the surface to initiate the dialog with.*/
    public void init(SurfaceManager surfMgr, Surface selSurf) {
        d_surfMgr = surfMgr;
        ((RenameAction) d_actions[2]).init(surfMgr);
        super.init(d_surfMgr, d_editor, d_actions, selSurf);
        updateActions();
    }

   private class NewAction extends guiAction {
        
        public NewAction() {
            super(Intl.__("New") + "...");
        }
        
        @Override
        public void actionPerformed(ActionEvent evt) {
            
            // If preSave fails, no dialog opens and nothing is created.
            if (!preSave()) return;
        
            int selIx = getList().getSelectedIx();
            
            Surface defaultSurf = new Surface();
            Surface surf;
            
            // The selected surface, or the default one if nothing is selected, is offered as the
            // base.
            if (selIx >= 0) {
                surf = (Surface) getList().getItem(selIx);
            } else {
                surf = defaultSurf;
            }
            
            NewSurfaceDlg dlg = new NewSurfaceDlg(d_surfMgr, defaultSurf, surf);
            
        	PyroMod domain = d_surfMgr.getDomain();
            
            if (dlg.doModal() == BUTTON_OK) {
                // the dialog may return no base surface, so fall back to the default surface
                Surface base = dlg.getBaseMat();
                if(base == null) base = defaultSurf;
                // The new surface takes its name from the dialog. Its color, texture and
                // description come from the base.
                Surface newSurface = new Surface(
                    dlg.getName(), base.getColor(), base.getTextureInfo(), base.getSurfDesc());
                
                Task t = d_surfMgr.taskAdd(newSurface);
                
                // The add task runs inside a SelectTask for the new surface, and both execute as
                // one named task.
                SelectTask wrapper = new SelectTask(domain, newSurface);
                wrapper.addTask(t);
                
                domain.getTaskManager().exec(wrapper, Intl.__("New Surface"));
                
                // The list is refreshed before select, so the new surface is already in the model.
                getList().updateModelView(d_surfMgr);
                getList().select(newSurface);
                
                // This keeps the newly selected surface from counting as an unsaved edit.
                d_editor.getEditorPanel().setModified(false);
                updateActions();
            }
        }
    }

}
