/*
 * Lets the user pick block conversion (rasterization) settings as four pairs of radio buttons plus
 * a merge check box, and copies them to and from a RasterizationOptions. A bit mask given to the
 * constructor chooses which groups are laid out; testOption checks it, and addOption places each
 * chosen pair under a title. All buttons are built whatever the mask, so load and save still read
 * and write every setting, including hidden ones.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;

import eltabex.Intl;
import eltabex.domain.rasterization.RasterizationOptions;

import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;

/** Panel with the options that control block conversion (rasterization).
 */
public class RastOptionsPnl extends guiPanel
{
    //******************************************************************************************
    /** Panel constants *
     ******************************************************************************************/

    public static final int OPTION_BLOCK_SIZE = 1;

    /**
     * Each option is its own bit, so options can be combined with | and tested with &.
     */
    public static final int OPTION_GROUPING = 1 << 1;

    public static final int OPTION_THICKENING = 1 << 2;

    public static final int OPTION_MERGING = 1 << 3;

    public static final int OPTION_FILTERING = 1 << 4;

    /**
     * Combines all five bits, giving 31.
     */
    public static final int ALL_OPTIONS = OPTION_BLOCK_SIZE | OPTION_GROUPING | OPTION_THICKENING
        | OPTION_MERGING | OPTION_FILTERING;

    /** The options to make visible in this panel */
    private final int d_options;

    /** Buttons that control block conversion */
    private final guiRadioButton d_useGroups, d_useComposites, d_smallBlocks, d_largeBlocks,
        d_perObjThicken, d_forceThicken, d_rasterizeAll, d_rasterizeUnaligned;

    /** Button to merge identical overlapping blocks */
    private final guiCheckBox d_mergeIdentical;

    public RastOptionsPnl()
    {
        // With no argument every group is shown.
        this(ALL_OPTIONS);
    }

    public RastOptionsPnl(int options)
    {
        super(new GridBagLayout());

        // Must be set before the addOption and testOption calls below, since both read it.
        d_options = options;

        d_rasterizeUnaligned = new guiRadioButton(
            Intl.__("Rasterize only non axis-aligned objects (DEFAULT)."));
        d_rasterizeUnaligned
            .setToolTipText(Intl
                .__("This option allows only non axis-aligned objects to be converted, which may be faster."));
        d_rasterizeAll = new guiRadioButton(Intl.__("Rasterize all objects"));
        d_rasterizeAll
            .setToolTipText(Intl
                .__("This option forces all obstructions and holes to be rounded to a grid cell boundary.  "
                    + "This option may slow block conversion."));
        d_largeBlocks = new guiRadioButton(
            Intl.__("Allow resulting blocks to span multiple mesh cells (DEFAULT)."));
        d_largeBlocks.setToolTipText(Intl
            .__("This option reduces the number of resulting blocks."));
        d_smallBlocks = new guiRadioButton(Intl
            .__("Force blocks to be no larger than one grid cell thick."));
        d_smallBlocks.setToolTipText(Intl
            .__("This option results in many blocks being created."));
        d_perObjThicken = new guiRadioButton(Intl.__("Allow thin obstructions (DEFAULT)."));
        d_perObjThicken
            .setToolTipText(Intl
                .__("This option allows resulting blocks to be thin (if appropriate) unless the THICKEN flag is set on the originating obstruction."));
        d_forceThicken = new guiRadioButton(Intl
            .__("Force all obstructions to be thickened."));
        d_forceThicken.setToolTipText(Intl
            .__("This option forces all resulting blocks to be at least one grid cell thick."));
        d_useComposites = new guiRadioButton(Intl
            .__("Group blocks into composite objects (DEFAULT)."));
        d_useComposites.setToolTipText(Intl
            .__("This option reduces the number of resulting objects, but each object must be \"exploded\" to edit the blocks."));
        d_useGroups = new guiRadioButton(Intl
            .__("Create an object for each block and add to a group."));
        d_useGroups.setToolTipText(Intl
            .__("This option creates many objects, but requires no additional steps to edit the individual blocks."));

        d_mergeIdentical = new guiCheckBox(Intl
            .__("Merge objects with identical properties."));
        d_mergeIdentical
            .setToolTipText(Intl
                .__("This option eliminates overlapping blocks when objects with identical properties overlap."));

        TitleSeparator lbl = new TitleSeparator(Intl.__("Conversion Filtering"));
        lbl = new TitleSeparator(Intl.__("Block Size"));
        lbl = new TitleSeparator(Intl.__("Thickening"));
        lbl = new TitleSeparator(Intl.__("Grouping"));

        // addOption increments row before placing anything, so with all options the first title
        // lands on row 1, its buttons on rows 2 and 3, and the four groups end at row 12.
        int row = 0;
        row = addOption(OPTION_FILTERING, row, Intl.__("Conversion Filtering"),
            d_rasterizeUnaligned, d_rasterizeAll);
        row = addOption(OPTION_GROUPING, row, Intl.__("Grouping"), d_useComposites,
            d_useGroups);
        row = addOption(OPTION_BLOCK_SIZE, row, Intl.__("Block Size"), d_largeBlocks,
            d_smallBlocks);
        row = addOption(OPTION_THICKENING, row, Intl.__("Thickening"), d_perObjThicken,
            d_forceThicken);

        // The check box goes on the row after the last one used, row 13 when every group is shown.
        if (testOption(OPTION_MERGING))
        {
            GridBagUtil.add(this, d_mergeIdentical, 0, ++row, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        }

        // Glue takes up the extra space below the controls.
        GridBagUtil.addGlue(this);
    }

    private int addOption(int testFlag, int row, String label, guiRadioButton btn1,
        guiRadioButton btn2)
    {
        // A group left out of the mask adds no rows and returns row unchanged.
        if (!testOption(testFlag))
        {
            return row;
        }

        // Grouping the pair makes the buttons mutually exclusive, so save can read just one of
        // them.
        guiButtonGroup grp = new guiButtonGroup(new AbstractButton[] { btn1, btn2 });

        TitleSeparator lbl = new TitleSeparator(label);
        row++;
        GridBagUtil.add(this, lbl, 0, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);

        row++;
        GridBagUtil.add(this, btn1, 0, row, 1, 1, 0, 12, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        row++;
        GridBagUtil.add(this, btn2, 0, row, 1, 1, 0, 12, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        return row;
    }

    private boolean testOption(int option)
    {
        // A mask containing every bit of option is needed. Example: a mask of OPTION_GROUPING |
        // OPTION_MERGING is 10, and 10 & OPTION_THICKENING is 0, so the thickening group is not
        // shown.
        if ((d_options & option) == option)
        {
            return true;
        }
        return false;
    }

    public void load(RasterizationOptions props)
    {
        // Each flag selects the button that means true; the group then clears its partner. For
        // rasterizeAligned, true selects the rasterize-all button.
        loadPref(props.largeBlocks, d_largeBlocks, d_smallBlocks);
        loadPref(props.geomGroups, d_useComposites, d_useGroups);
        loadPref(props.forceThicken, d_forceThicken, d_perObjThicken);
        loadPref(props.rasterizeAligned, d_rasterizeAll, d_rasterizeUnaligned);
        d_mergeIdentical.setSelected(props.mergeIdentical);
    }

    private static void loadPref(boolean val, guiRadioButton trueBtn, guiRadioButton falseBtn)
    {
        // Selecting one button is enough; clearing the other is left to the button group.
        if (val)
            trueBtn.setSelected(true);
        else
            falseBtn.setSelected(true);
    }

    public RasterizationOptions save()
    {
        // Each value comes from the true-side button of its pair, matching load, so a load then
        // save gives the same flags. The arguments are positional and must follow the
        // RasterizationOptions constructor's parameter order, which differs from the order used in
        // load.
        return new RasterizationOptions(d_largeBlocks.isSelected(), d_mergeIdentical
            .isSelected(), d_forceThicken.isSelected(), d_useComposites.isSelected(),
            d_rasterizeAll.isSelected());
    }
}
