/*
 * Panel for a HandleManip with a location editor for the selected handle and Commit and Cancel
 * buttons. The location section shows the selected handle's position and writes back only through
 * commit, which replays a whole start, move and finish manipulation. The button section enables
 * its buttons from the location section's modified and valid state. commit needs the view passed
 * in, or set later with setView, to map the entered point through the screen.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.manip.HandleManip;
import merlin.manip.IHandle;

import melvotra.geometry.Util3D;
import melvotra.gui.GridBagUtil;
import melvotra.scene3d.nativebuffered.View;
import melvotra.units.UnitPoint3D;

public class HandleManipPanel
	extends APropEditPanel<HandleManip>
{
	private final MerlinData d_data;

	private LocPanel d_locPanel;
	private CreateBtPanel d_createPanel;

	public HandleManipPanel(MerlinData data, View view)
	{
		super();

		d_data = data;

		d_locPanel = new LocPanel();
		// d_locPanel must exist before CreateBtPanel is built, because that constructor registers
		// an observer on d_locPanel.
		d_createPanel = new CreateBtPanel();

		d_locPanel.setView(view);

		addSection(d_locPanel);
		addSeparator();
		addSection(d_createPanel);
	}

	public void setView(View view) {d_locPanel.setView(view);}

	protected void propsChanged(HandleManip props)
	{
		d_createPanel.setProps(props);
		d_locPanel.setProps(props);
	}

	private static class LocPanel
		extends LocationPanel<HandleManip>
	{
		private View d_view;

		public LocPanel()
		{
			super(HandleManip.HANDLE_MOVED, HandleManip.MANIP_STARTED, HandleManip.HANDLE_SELECTED);
		}

		public void setView(View view) {d_view = view;}

		public void commit()
		{
			// Does nothing without a view or while a manipulation is already in progress.
			if (d_view == null) return;
			if (props().isManipStarted()) return;

			Point3d startMovePt = getValue().getPoint3dValue(Geometry.LENGTH_UNIT);

			Point3d startZ;
			Point3d movePt;

			Vector3d moveVec; // actually a normal
			Point3d hitPt;

			// Projecting the point to the screen, zeroing its depth and mapping back gives a
			// second world point at the same pixel. The unit vector from it to the entered point
			// is passed as the move normal, with the entered point as the hit point.
			startZ = d_view.worldToScreen(startMovePt);
			startZ.z = 0.0;
			movePt = d_view.screenToWorld(startZ);

			moveVec = Util3D.vectorN(movePt, startMovePt);
			hitPt = startMovePt;

			if (!props().isManipStarted())
			{
				// Runs a full start, move and finish cycle, passing true to finishManip.
				props().startManip();
				props().moveHandle(movePt, moveVec, hitPt);
				props().finishManip(true);
			}
		}

		/**
		 * Left empty because edits reach the manipulator only through commit.
		 */
		protected void updateToProps(HandleManip props) {}

		protected void updateFromProps(HandleManip props)
		{
			IHandle handle = props.getSelectedHandle();

			if (handle != null)
				setValue(new UnitPoint3D(handle.getLocation(), Geometry.LENGTH_UNIT));

			// Clears the modified flag, which the button panel's observer reads to decide whether
			// Commit and Cancel are enabled.
			setModified(false);
		}
	}

	/**
	 * Non-static so its commands and observer can reach the outer panel's d_locPanel.
	 */
	private class CreateBtPanel
		extends APropEditPanel<HandleManip>
	{
		private final JButton d_commitBtn, d_cancelBtn;

		public CreateBtPanel()
		{
			super(HandleManip.HANDLE_MOVED, HandleManip.MANIP_STARTED, HandleManip.MANIP_FINISHED,
				HandleManip.HANDLE_SELECTED);

			d_commitBtn = initButton(new JButton(Intl.__("Commit")), new IPropEditCommand()
			{
				public void updateProp(boolean modified)
				{
					// Both this panel and the location panel must validate before the commit runs.
					if (!validateData(modified, modified)) return;
					if (!HandleManipPanel.this.d_locPanel.validateData(modified, modified)) return;

					HandleManipPanel.this.d_locPanel.commit();
				}
			});

			d_cancelBtn = initButton(new JButton(Intl.__("Cancel")), new IPropEditCommand()
			{
				public void updateProp(boolean modified)
				{
					if (!validateData(modified, modified)) return;

					// Reloads the handle location from the manipulator, discarding the typed
					// values.
					HandleManipPanel.this.d_locPanel.updateFromProps(props());
				}
			});

			d_locPanel.addObserver(new Observer()
			{
				public void update(Observable o, Object arg)
				{
					boolean modified = d_locPanel.isModified();

					// Commit needs a location that is both modified and valid; Cancel needs only a
					// modification.
					d_commitBtn.setEnabled(modified && d_locPanel.validateData(false, false));
					d_cancelBtn.setEnabled(modified);
				}
			});

			GridBagUtil.add(this, d_commitBtn, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
			GridBagUtil.add(this, d_cancelBtn, 0, 1, 1, 1, 6, 0, 0, 0,
				GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		}

		protected void updateToProps(HandleManip props) {}

		protected void updateFromProps(HandleManip props) {}
	}
}
