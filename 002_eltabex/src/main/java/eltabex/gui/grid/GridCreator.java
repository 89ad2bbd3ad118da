package eltabex.gui.grid;

import java.util.Observer;

import eltabex.domain.Grid;

import melvotra.gui.guiPanel;
import melvotra.units.UnitPoint3D;

/**
 * One way of dividing a mesh into cells, with the panel that edits it. Observers are told when the
 * divisions change.
 */
public interface GridCreator
{
	public void addObserver(Observer o);

	public void deleteObserver(Observer o);

	public guiPanel getPanel();

	public String getPanelName();

	/** Shows the divisions of g; null resets the panel. */
	public void setValues(Grid g);

	public boolean validateData(boolean showWarn, boolean allowModify);

	/** A new mesh between the given corners with the divisions of the panel. */
	public Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt);
}
