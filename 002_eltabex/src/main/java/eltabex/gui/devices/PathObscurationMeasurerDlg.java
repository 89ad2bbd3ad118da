/*
 * Edits a path obscuration measurer, shown as a beam detector, whose beam ends come from a line
 * segment panel and whose alarm settings come from an alarm panel set up for
 * Measurements.PATH_OBSCURATION. load copies the beam and alarm info into the panels. save writes
 * them back, building a new measurer when passed null.
 */
package eltabex.gui.devices;

import java.awt.GridBagConstraints;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.measure.Measurements;
import eltabex.gui.geom.LineSeg3DPanel;

import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiPanel;

/**
 * Used to create or edit a new or existing beam detector.
 */
public class PathObscurationMeasurerDlg extends ADeviceDlg<PathObscurationMeasurer> {
    private final AlarmInfoPanel d_alarmPanel;
    private final LineSeg3DPanel d_beamLocPanel;

    public PathObscurationMeasurerDlg(JFrame owner, PyroMod pyMod) {
        super(owner, Intl.__("Beam Detector Device"), pyMod,
              Intl.__("Device Name"), Intl.__("BEAM"));
        
        d_beamLocPanel = new LineSeg3DPanel();
        d_alarmPanel = new AlarmInfoPanel(Measurements.PATH_OBSCURATION);
    
        TitleSeparator t1 = new TitleSeparator(Intl.__("Path"));

        guiPanel panel = getDialogPane();

        GridBagUtil.add(panel, d_alarmPanel, 
                0, 1, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(panel, t1,
                0, 2, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);  
        GridBagUtil.add(panel, d_beamLocPanel,
                0, 3, 2, 1, 0, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    }
    
    @Override
    public void load(PathObscurationMeasurer pom) {
        super.load(pom);
        d_beamLocPanel.load(pom.getBeam());
        // The alarm panel receives both the device's measurement and its current alarm info, so it
        // can show settings that fit that measurement.
        d_alarmPanel.load(pom.getMeasurement(), pom.getMsrInfo().getAlarmInfo());
    }

    
    @Override
    public PathObscurationMeasurer save(PathObscurationMeasurer msr) {
        // A new measurer gets its name and beam from the constructor. An existing one goes through
        // super.save and then setBeam. In both cases the alarm info from the panel is then stored
        // in the measurer's measurement info.
        if (msr == null) {
            msr = new PathObscurationMeasurer(getDevcName(), d_beamLocPanel.getBeamLoc());
        } else {
            super.save(msr);
            msr.setBeam(d_beamLocPanel.getBeamLoc());
        }
        msr.getMsrInfo().setAlarmInfo(d_alarmPanel.save());
        
        return msr;
    }

}
