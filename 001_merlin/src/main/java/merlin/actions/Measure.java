/*
 * Starts the path-measuring tool in the model view. When a measured sum arrives, the listener
 * stops measuring, converts the sum to the application's length unit and shows it in a message
 * dialog.
 */
package merlin.actions;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.mv.ModelView;
import merlin.mv.tools.MeasureTool;

import melvotra.units.UnitDouble;

public class Measure extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new Measure(),
			Intl.__("&Measure Path..."));

	public void run(MerlinApp app, MerlinData md) {
		// The wait cursor covers only the start of the tool, since the listener fires later.
		app.beginWaitCursor();
		try {
			final ModelView mv = app.getModelView();
			mv.startMakingMeasurements(new MeasureTool.IMeasureListener() {
				public void measurementMade(UnitDouble sum) {
					mv.stopMakingMeasurements();
					sum = sum.convert(app.getUnitSystem().getLength());
					JOptionPane.showMessageDialog(app.getMainFrame(), sum);
				}
			});
		} finally {
			app.endWaitCursor();
		}
	}
}
