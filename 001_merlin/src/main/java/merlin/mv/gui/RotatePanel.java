/*
 * Side panel for the rotate manipulator, with three sections separated by separators and followed
 * by the completion panel: base point, axis vector and angle. Each section writes its controls
 * into the RotateManip in updateToProps and reloads from it in updateFromProps. propsChanged
 * pushes the manipulator into every section through setProps. Every section passes the
 * manipulator's CANCELLED, OBJS_TRANSFORMED and TRANSFORM_CHANGED constants to its base class.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;
import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.manip.RotateManip;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.units.UnitDouble;

public class RotatePanel extends ATransformPanel<RotateManip>
{
    private final BasePanel d_locPanel = new BasePanel();
    private final AxisPnl d_axisPanel = new AxisPnl();
    private final AnglePanel d_anglePanel = new AnglePanel();

    public RotatePanel(MerlinData d)
    {
        super(d, Integer.MAX_VALUE);

        addSeparator();
        addSection(d_locPanel);
        addSeparator();
        addSection(d_axisPanel);
        addSeparator();
        addSection(d_anglePanel);
        addCompletionPanel();
    }

    @Override
    protected void propsChanged(RotateManip manip)
    {
        // Base-class handling runs first, then each section reloads from the same manipulator.
        super.propsChanged(manip);

        d_locPanel.setProps(manip);
        d_axisPanel.setProps(manip);
        d_anglePanel.setProps(manip);
    }

    @Override
    protected String getXformName()
    {
        return Intl.__("Rotate"); //$NON-NLS-1$
    }
    
    private class BasePanel extends LocationPanel<RotateManip>
    {
        public BasePanel()
        {
            super(
                Intl.__("Rotate Base X"),
                Intl.__("Rotate Base Y"),
                Intl.__("Rotate Base Z"),
                new Object[]{
                    RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED,
                    RotateManip.TRANSFORM_CHANGED
                });
        }

        @Override
        protected void updateToProps(RotateManip manip)
        {
            // The point from the three base fields becomes the manipulator's base.
            manip.setBase(getValue());
        }

        @Override
        protected void updateFromProps(RotateManip manip)
        {
            setValue(manip.getBase());
        }
    }

    private class AxisPnl extends VectorPanel<RotateManip>
    {
        public AxisPnl()
        {
            super(
                Intl.__("Rotate Axis X"),
                Intl.__("Rotate Axis Y"),
                Intl.__("Rotate Axis Z"),
                new Object[]{
                    RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED,
                    RotateManip.TRANSFORM_CHANGED
                });
        }

        @Override
        protected void updateToProps(RotateManip manip)
        {
            // The three axis fields set the manipulator's rotation axis vector.
            manip.setRotateAxis(getValue());
        }

        @Override
        protected void updateFromProps(RotateManip manip)
        {
            setValue(manip.getAxis());
        }
    }

    private class AnglePanel extends APropEditPanel<RotateManip>
    {
        /**
         * Created and prepared by initValueField during field initialisation, before the
         * constructor body lays it out.
         */
        private final MerlinUDF d_angleFld =
            initValueField(new MerlinUDF(UnitSystem.ANGLE));

        public AnglePanel()
        {
            super(
                RotateManip.CANCELLED,
                RotateManip.OBJS_TRANSFORMED,
                RotateManip.TRANSFORM_CHANGED);

            GridBagUtil.add(
                this, new guiLabel(Intl.__("Angle:")), //$NON-NLS-1$
                0, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.add(
                this, d_angleFld, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        }

        @Override
        protected void updateToProps(RotateManip manip)
        {
            // The angle is passed on as a UnitDouble with its unit; no conversion happens here.
            manip.setAngle(d_angleFld.getValue());
        }

        @Override
        protected void updateFromProps(RotateManip manip)
        {
            UnitDouble d = manip.getAngle();
            d_angleFld.setValue(d);
        }
    }
}
