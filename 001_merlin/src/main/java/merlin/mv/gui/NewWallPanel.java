/*
 * Extends the planar-geometry creation panel for walls by adding a thickness section below a
 * separator. setProps gives the same WallSubBuilder to the inherited sections and to that section.
 * The builder holds thickness as a bare number of metres, while the field shows it in
 * Geometry.LENGTH_UNIT.
 */
package merlin.mv.gui;


import java.awt.GridBagConstraints;
import merlin.Intl;
import merlin.builders.WallSubBuilder;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

public class NewWallPanel extends NewPlanarGeomPanel<WallSubBuilder> {

    public NewWallPanel(MerlinData data) {
        super(data, NewPlanarGeomPanel.PANEL_ZLOC, null);
        addSeparator();
        d_tPan = new ThicknessPanel();
        add(d_tPan);
    }

    @Override
    public void setProps(WallSubBuilder b) {
        super.setProps(b);
        d_tPan.setProps(b);
    }

    private ThicknessPanel d_tPan;
    
    private class ThicknessPanel extends APropEditPanel<WallSubBuilder> {
        public ThicknessPanel() {
            super(WallSubBuilder.WIDTH);
            guiLabel tLabel = new guiLabel(Intl.__("Thickness:"));
            d_thicknessFld = initValueField(new MerlinUDF(0.0, SI.METER));
            GridBagUtil.add(this, tLabel,0,0,1,1,6,6,0,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
            GridBagUtil.add(this, d_thicknessFld,1,0,1,1,6,6,0,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
        }

        public guiUnitDoubleField d_thicknessFld;
        @Override protected void updateFromProps(WallSubBuilder b) {
            double tNoUnits = b.getWidth();
            // The builder's width is treated as metres; for example, 0.2 becomes 0.2 m and is then
            // converted to the display length unit.
            UnitDouble ud = new UnitDouble(tNoUnits, SI.METER).convert(Geometry.LENGTH_UNIT);
            d_thicknessFld.setValue(ud);
        }
        @Override protected void updateToProps(WallSubBuilder b) {
            UnitDouble ud = d_thicknessFld.getValue(); 
            // Converts the field's value back to metres and strips the unit, reversing
            // updateFromProps.
            double tUnits = ud.convert(SI.METER).getValueNoUnit();
            // Writes through props(), the panel's current builder, rather than the parameter b.
            WallSubBuilder wb = props();
            wb.setWidth(tUnits);
        }
    }
}
