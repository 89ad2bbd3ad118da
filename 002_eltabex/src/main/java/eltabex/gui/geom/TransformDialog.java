/*
 * Provides a modal OK/Cancel dialog for transforming a collection of geometry sources, with a
 * Move/Copy mode group, an optional copy count and an optional Preview button. The protected hooks
 * taskTransform, setBase and isIdentityTransform do nothing here, and taskTransform returns null,
 * so the dialog runs no task unless they are overridden. Preview works through two shared flags.
 * Any change notification from the dialog pane marks the transform dirty and enables Preview.
 * Preview undoes the earlier preview task and runs a new one through the mediator's task manager.
 * doModal then either runs the transform on OK or undoes the preview on any other result.
 */
package eltabex.gui.geom;

import static eltabex.Intl.__;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.domain.tasks.TransformTask;
import eltabex.util.GeomUtil;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiDialog;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitPoint3D;
import melvotra.util.IntVR;
import melvotra.util.Task;

public class TransformDialog extends guiDialog
{	
	protected JButton getCenterForBaseButton() { return d_useCenterForBase; }
	protected PyroMod getMediator() { return d_mediator; }
	protected guiPanel getModePanel() { return d_modePanel; }
	
	public int getMode()
	{
		// Copy selected gives MODE_COPY; any other state, including the default Move selection,
		// gives MODE_MOVE.
		return d_copyButton.isSelected() ? TransformTask.MODE_COPY : TransformTask.MODE_MOVE;
	}
	public int getNumCopies()
	{
		return d_numCopiesField.getValue().intValue();
	}
	protected String getTaskDesc() { return __("Transform Objects"); }
	
	/**
	 * Resets the base to the object center computed in the constructor and, when preview is
	 * supported, enables the Preview button.
	 */
	protected void init()
	{
		setBase(d_objCenter);
		
		if(d_previewEnabled)
			updatePreviewableStatus(true);
	}
	
	protected boolean isIdentityTransform()
	{
		return false;
	}
	
	/**
	 * Returning null makes transform() stop before exec, so no task runs and neither flag changes.
	 */
	protected Task taskTransform(Collection<? extends IGeomSrc> objs)
	{
		return null;
	}
	
	protected void setBase(UnitPoint3D p)
	{
	}
	
	private final PyroMod d_mediator;
	
	private final Collection<? extends IGeomSrc> d_objs;
	private final UnitPoint3D d_objCenter;
	
	private final JButton d_useCenterForBase;	
	
	private final guiRadioButton d_copyButton;
	private final guiRadioButton d_moveButton;
	private final guiIntField d_numCopiesField;
	private final guiPanel d_modePanel;

	private final JButton d_previewButton;
	
	private final Observer d_changedObserver;
	private final boolean d_previewEnabled;
	
	/**
	 * d_transformDirty means the parameters changed since the last executed transform, so Preview
	 * or OK must run it again. d_transformed means a task has been executed and not yet undone, so
	 * cancelTransform has something to undo.
	 */
	private boolean d_transformDirty = true;
	private boolean d_transformed = false;
	
	public TransformDialog(String title, PyroMod mediator, Collection<? extends IGeomSrc> objs, boolean includeNumCopiesField, boolean supportPreview)
	{
		super(Application.getApp().getActiveFrame(),title,BUTTON_OK | BUTTON_CANCEL);
		
		d_mediator = mediator;
		d_previewEnabled = supportPreview;
		d_objs = objs;
		// The center is computed once, so "Use Center" and init always reset the base to the
		// center of the objects as they were at construction.
		d_objCenter = GeomUtil.getCenter(d_objs);
		
		d_useCenterForBase = new JButton(__("Use Center"));
		d_useCenterForBase.setToolTipText("Use the center of the selected objects as the base.");
		d_useCenterForBase.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setBase(d_objCenter);
				}				
			});
		
		d_copyButton = new guiRadioButton(__("Copy"));
		d_moveButton = new guiRadioButton(__("Move"));
		ButtonGroup modeGroup = new ButtonGroup();
		modeGroup.add(d_copyButton);
		modeGroup.add(d_moveButton);
		
		d_numCopiesField = new guiIntField(1,IntVR.above(1,true));
		guiLabel numCopiesLab = new guiLabel(__("Number of Copies")+":");
		LinkStatus.link(d_copyButton,new Component[] { d_numCopiesField, numCopiesLab });
		
		d_modePanel = new guiPanel(new GridBagLayout());
		TitleSeparator modeSep = new TitleSeparator(__("Mode"));
		{
			int row = 0;
			
			GridBagUtil.add(d_modePanel, modeSep, 0, row, 99, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
			
			GridBagUtil.add(d_modePanel, d_moveButton, 0, ++row, 1, 1, 0, 12, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			
			GridBagUtil.add(d_modePanel, d_copyButton, 0, ++row, 1, 1, 0, 12, 0, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			if(includeNumCopiesField)
			{
				GridBagUtil.add(d_modePanel, numCopiesLab, 1, row, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
				GridBagUtil.add(d_modePanel, d_numCopiesField, 2, row, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			}
		}
		// Move is the default, so getMode() returns MODE_MOVE until Copy is chosen.
		d_moveButton.setSelected(true);
		
		if(supportPreview)
		{
			d_previewButton = new JButton(new AbstractAction(__("Preview"))
				{
					public void actionPerformed(ActionEvent e)
					{					
						if(validateData())
						{
							transform();
						}
					}
				});
			
			// add preview button to button bar
			addButton(d_previewButton);
			
			// setup observer hook to mark the preview out of date when user modifies parameters
			d_changedObserver = new Observer()
				{
					public void update(Observable o, Object arg)					
					{
						transformChanged();
					}
				};
			// Every modification reported by the dialog pane goes to transformChanged, which marks
			// the preview out of date.
			getDialogPane().addObserver(d_changedObserver);
		}
		else
		{
			// Without preview both stay null; updatePreviewableStatus and transformChanged check
			// d_previewEnabled before touching them.
			d_changedObserver = null;
			d_previewButton = null;
		}
	}
	
	private void updatePreviewableStatus(boolean canPreview)
	{
		if(!d_previewEnabled)
			return;
		
		final boolean enabled = canPreview;
		
		d_previewButton.setEnabled(enabled);
	}
	
	private void transformChanged()
	{
		if(!d_previewEnabled)
			return;
		
		d_transformDirty = true;
		updatePreviewableStatus(true);
	}
	
	/**
	 * The change observer is detached while the base validation runs, so notifications fired
	 * during validation do not reach transformChanged and mark the transform dirty; it is attached
	 * again afterwards.
	 */
	public boolean validateData()
	{
		getDialogPane().removeObserver(d_changedObserver);
		boolean result = super.validateData();
		getDialogPane().addObserver(d_changedObserver);
		
		return result;
	}
	
	private void transform()
	{
		// The transform runs only when dirty. Pressing Preview twice without edits runs one task,
		// and pressing OK right after a preview keeps that preview instead of running it again.
		if(!d_transformDirty)
			return;
		
		// The previous preview is undone first, so the new task starts from the untransformed
		// objects instead of stacking on the earlier one.
		cancelTransform();
		
		// construct task
		Task tsk = taskTransform(d_objs);
		if(tsk == null) // nothing to do
			return;
		
		// execute task
		getMediator().getTaskManager().exec(tsk, getTaskDesc());
		
		// update status
		d_transformDirty = false;
		d_transformed = true;
		// Preview stays disabled until the next change notification calls transformChanged.
		updatePreviewableStatus(false);
	}
	
	private void cancelTransform()
	{
		if(!d_transformed)
			return;
		
		// undo() is called once, matching the single exec in transform(); the flags then show
		// nothing applied and a transform still pending.
		getMediator().getTaskManager().undo();
		
		d_transformed = false;
		d_transformDirty = true;
	}
	
	protected JButton getPreviewButton() { return d_previewButton; }
	
	public int doModal()
	{
		int result = super.doModal();
		
		// OK applies any pending change or keeps the current preview, and every other result
		// undoes a preview that is still in place.
		if(result == BUTTON_OK)
			transform();
		else
			cancelTransform();
			
		return result;
	}
}
