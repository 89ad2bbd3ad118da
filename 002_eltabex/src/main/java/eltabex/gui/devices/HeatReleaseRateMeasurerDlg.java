/*
 * Dialog for a heat release rate measurer over an axis-aligned box. After the base device rows it
 * adds an HRR alarm panel, a Bounds separator and a box geometry editor. load fills both panels
 * from a measurer. save either builds a new measurer from the panels or updates the given one, and
 * writes the alarm info in both cases.
 */
package eltabex.gui.devices;

import java.awt.GridBagConstraints;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.measure.Measurements;
import eltabex.geom.Geometry;
import eltabex.gui.geom.AABoxGeomEditor;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiPanel;
import melvotra.units.UnitAABox;

//******************************************************************
public class HeatReleaseRateMeasurerDlg extends ADeviceDlg<AABoxMeasurer>
{
	/**
	 * Built for the HRR measurement, while load passes the measurer's own measurement together
	 * with its alarm info.
	 */
	private final AlarmInfoPanel d_alarmPanel = new AlarmInfoPanel(Measurements.HRR);
	private final AABoxGeomEditor d_aaBoxPanel;

	//******************************************************************
	public HeatReleaseRateMeasurerDlg(JFrame owner, PyroMod pyMod)
	{
//	Initialize the dialog
		super(owner, Intl.__("Heat Release Rate Device"), pyMod
			, Intl.__("Device Name"), Intl.__("HRR"));

		TitleSeparator path = new TitleSeparator(Intl.__("Bounds"));
		this.d_aaBoxPanel = new AABoxGeomEditor(false, false);

		guiPanel panel = this.getDialogPane();
		
		GridBagUtil.add(panel, this.d_alarmPanel, 
			0, 1,
			2, 1,
			0, 0,
			0, 0, GridBagConstraints.NONE,
			0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, path, 
			0, 2,
			2, 1,
			0, 0,
			6, 0, GridBagConstraints.HORIZONTAL,
			0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, this.d_aaBoxPanel, 
			0, 3,
			2, 1,
			0, 12,
			0, 0, GridBagConstraints.NONE,
			0.0, 0.0, GridBagConstraints.WEST);
	}

	//******************************************************************
	public void load(AABoxMeasurer box)
	{
		super.load(box);
		
		this.d_alarmPanel.load(box.getMeasurement(), box.getMsrInfo().getAlarmInfo());
		this.d_aaBoxPanel.load(box.getGeom());
	}

	//******************************************************************
	public AABoxMeasurer save(AABoxMeasurer box)
	{
		// A null box means a new device. The measurer is built from the device name, the HRR
		// measurement and the bounding box of the edited geometry in Geometry.LU units, so
		// super.save and setGeom are skipped on this path.
		if (box == null)
		{
			AABoxGeom aaBox = this.d_aaBoxPanel.save();
			box = new AABoxMeasurer(this.getDevcName(), Measurements.HRR
				, new UnitAABox(aaBox.getBoundingBox(new AABox()), Geometry.LU));
		}
		else
		{
			super.save(box);
			box.setGeom(this.d_aaBoxPanel.save());
		}
		
		box.getMsrInfo().setAlarmInfo(this.d_alarmPanel.save());
		
		return box;
	}
}
