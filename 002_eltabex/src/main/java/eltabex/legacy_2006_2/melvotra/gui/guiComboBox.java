/*
 * A Swing combo box that records whether it has been changed and checks that its selected item is
 * an integer within a configurable range. Every constructor hands its arguments to JComboBox and
 * then calls init, which attaches an action listener that sets the modified flag; callers clear
 * the flag with setModified. validateData does the checking: on a bad entry it shows a warning
 * dialog, asks for focus back on this control and returns false.
 */
package eltabex.legacy_2006_2.melvotra.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import eltabex.legacy_2006_2.melvotra.util.IntValueRange;
import eltabex.legacy_2006_2.melvotra.util.ValueRange;

public class guiComboBox extends JComboBox implements Modifiable, Validateable
{
    // Range that the selected value must fall within when validating.
    private ValueRange d_range = IntValueRange.createUncheckedRange();

	/**
	 * Set by any action event, and JComboBox fires those for selection changes made by code too,
	 * not only by the user; it stays true until setModified(false).
	 */
	private boolean d_modified = false;

    //----------------------------------------------------------------------------------------------
    public guiComboBox()
    {
        super();
        this.init(null);
    }

    //----------------------------------------------------------------------------------------------
    public guiComboBox(Object[] items)
    {
        super(items);
        this.init(null);
    }

    //----------------------------------------------------------------------------------------------
    public guiComboBox(Vector items)
    {
        super(items);
        this.init(null);
    }

    //----------------------------------------------------------------------------------------------
    public guiComboBox(ComboBoxModel aModel)
    {
        super(aModel);
        this.init(null);
    }

    //----------------------------------------------------------------------------------------------
    private void init(ValueRange vr)
    {
        setControls();
		attachModifiedListener();
    }

    //----------------------------------------------------------------------------------------------
    public void setRange(ValueRange vr) { d_range = vr; }

    //----------------------------------------------------------------------------------------------
    /**
     *  Marks this control as modified whenever an action is fired.
     */
    private void attachModifiedListener()
    {
        addActionListener(new ActionListener()
        {
            //--------------------------------------------------------------------------------------
            public void actionPerformed(ActionEvent evt)
            {
                d_modified = true;
            }
        });
    }

	//----------------------------------------------------------------------------------------------
	public boolean isModified()
	{
		return d_modified;
	}

	//----------------------------------------------------------------------------------------------
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}

    //----------------------------------------------------------------------------------------------
    public void setItems(Object[] items)
    {
        // Swaps in a whole new model built from the array; the modified flag is left as it was.
        setModel(new DefaultComboBoxModel(items));
    }

    //----------------------------------------------------------------------------------------------
    private void setControls()
    {
    }

    //----------------------------------------------------------------------------------------------
    /** Keeps the preferred width but uses a fixed height of 24 pixels. */
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        // Only the height is overridden; for example, a computed preferred size of 120x20 becomes
        // 120x24.
        return new Dimension(d.width, 24);
    }

	//------------------------------------------------------------------------------------------
	/**
	 *  Returns whether the state of this control is valid.
	 *  @returns true if new values can be accepted; false if new values cannot
	 *    be accepted.
	 */
	public boolean validateData()
	{
		// A disabled control passes without any check, so whatever it holds never blocks
		// acceptance.
		if (!isEnabled())
			return true;
		// With neither bound checked, the item does not even have to be numeric.
		if (!d_range.checksMax() && !d_range.checksMin())
			return true;

        int value = 0;
        try
        {
            // A null selection becomes the empty string, which parseInt rejects, so it reaches the
            // error branch; parseInt does not trim, so text such as " 5" fails as well.
            value = Integer.parseInt(getSelectedItem() == null ? "" : getSelectedItem().toString());
        }
        catch (NumberFormatException e)
        {
            String msg = "The entry \"" + (getSelectedItem() == null ? "" : getSelectedItem().toString()) + "\" is invalid.\n"
                + "Please enter " + d_range.describeRange() + ".";
            showMessageBox(msg);
            requestFocusHack();
            return false;
        }

        // The range's own checkValue decides the bounds; a parsed value it rejects gets the same
        // message as text that did not parse.
        if (!d_range.checkValue(value))
        {
            String msg = "The entry \"" + getSelectedItem().toString() + "\" is invalid.\n"
                + "Please enter " + d_range.describeRange() + ".";
            showMessageBox(msg);
            requestFocusHack();
            return false;
        }

		return true;
	}

    //------------------------------------------------------------------------------------------
    protected void showMessageBox(String msg)
    {
        // With a null parent the dialog is not tied to this control's window; the call blocks
        // until the user dismisses it.
        JOptionPane.showMessageDialog(null, msg, "Invalid Entry", JOptionPane.WARNING_MESSAGE);
    }

    //------------------------------------------------------------------------------------------
    protected void requestFocusHack()
    {
        // request the focus later on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable()
        {
            //--------------------------------------------------------------------------------------
            public void run()
            {
                // invokeLater runs this after the events already queued, so focus is requested
                // once the dialog's own focus handling has been processed.
                requestFocus();
            }
        });
    }
}
