/*
 * Side panel for the move manipulator, with one section for the X, Y and Z displacement, followed
 * by the completion panel. propsChanged hands the TranslateManip to that section. The section
 * reads the move vector into its fields and writes edits back with setMoveVec.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.TranslateManip;

import org.jscience.physics.units.SI;

import melvotra.units.UnitPoint3D;

public class TranslatePanel extends ATransformPanel<TranslateManip>
{
    private final MoveVecPanel d_moveVecPanel = new MoveVecPanel();

    public TranslatePanel(MerlinData d)
    {
        super(d, Integer.MAX_VALUE);

        addSeparator();
        addSection(d_moveVecPanel);
        addCompletionPanel();
    }

    @Override
    protected void propsChanged(TranslateManip manip)
    {
        super.propsChanged(manip);
        d_moveVecPanel.setProps(manip);
    }


    @Override
    protected String getXformName()
    {
        return Intl.__("Move"); //$NON-NLS-1$
    }

    /**
     * Static because it uses nothing from the outer panel.
     */
    private static class MoveVecPanel extends LocationPanel<TranslateManip>
    {
        public MoveVecPanel()
        {
            super(
                Intl.__("Move X"),
                Intl.__("Move Y"),
                Intl.__("Move Z"),
                new Object[] {
                    TranslateManip.TRANSFORM_CHANGED,
                    TranslateManip.CANCELLED,
                    TranslateManip.OBJS_TRANSFORMED
                });
        }

        @Override
        protected void updateFromProps(TranslateManip manip)
        {
            UnitPoint3D toChange = manip.getMoveVec();

            // A manipulator without a move vector is shown as a zero displacement in meters, not
            // as leftover values.
            if (toChange != null)
            {
                setValue(toChange);
            }
            else
            {
                setValue(new UnitPoint3D(0.0, 0.0, 0.0, SI.METER));
            }
        }

        @Override
        protected void updateToProps(TranslateManip manip)
        {
            // The edited point replaces the manipulator's move vector.
            manip.setMoveVec(getValue());
        }
    }
}
