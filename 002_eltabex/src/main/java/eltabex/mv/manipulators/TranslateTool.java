/*
 * Tool for moving geometry that keeps its translate manipulator centred on the selected geometry
 * sources. While the tool is active it observes the mediator's events, and on each selection
 * change it re-centres the manipulator's handle and asks the manipulator manager to refresh. Its
 * task label switches to a copy-and-move wording when clone mode is on.
 */
package eltabex.mv.manipulators;

import java.awt.Component;
import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.util.ASelectionChangedListener;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.IEventObserver;

public class TranslateTool extends ATransformTool
{
	private final PyroMod d_mediator;
	private final IEventObserver d_selList;

	public TranslateTool(PyroMod mediator,
						 Component attachedComponent,
						 QuickSaveRestoreLayer qsr,
						 ColorMgr colorManager,
						 guiStatusMessage statusMessage,
						 ManipulatorManager manipMan)
	{
		super(attachedComponent, qsr, colorManager, statusMessage, manipMan);
		// Only IGeomSrc selections reach this listener, which forwards them to updateManipulator.
		d_selList = new ASelectionChangedListener<IGeomSrc>(mediator, IGeomSrc.class)
		{
			@Override
			protected void updateSelection(Collection<IGeomSrc> selObjs)
			{
				TranslateTool.this.updateManipulator(selObjs);
			}
		};
		d_mediator = mediator;
	}

	@Override
	protected String getTaskDesc()
	{
		return cloneMode() ? Intl.__("Copy/Move") : Intl.__("Move");
	}

	@Override
	public void setView(View view)
	{
		super.setView(view);
		updateManipulator(getTranslateManipulator().getAttachedObjects());
	}

	@Override
	protected ATransformManipulator createManipulator()
	{
		return new TranslateManipulator();
	}

	private TranslateManipulator getTranslateManipulator()
	{
		return (TranslateManipulator)getManipulator();
	}

	@Override
	public void activate()
	{
		// Base activation runs first. The handle is then refreshed from the attached objects
		// before selection events are observed.
		super.activate();
		updateManipulator(getTranslateManipulator().getAttachedObjects());
		d_mediator.getEvents().addObserver(d_selList);
	}

	@Override
	public void deactivate()
	{
		// Observation stops before base deactivation, so no selection update reaches a deactivated
		// tool.
		d_mediator.getEvents().removeObserver(d_selList);
		super.deactivate();
	}

	private void updateManipulator(Collection<? extends IGeomSrc> objects)
	{
		getTranslateManipulator().updateWorkingObjects(objects);
		// The manager refreshes after the handle has moved, so it sees the new centre.
		getManipMan().updateManipulators();
	}
}
