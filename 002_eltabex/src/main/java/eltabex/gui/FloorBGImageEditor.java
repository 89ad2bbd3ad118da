/*
 * Edits a floor's background image through a row made of a read-only file name field, a "..."
 * button and a Remove button. Editing is delegated to an EditBGImageAction, and removal clears the
 * floor's image directly. updateComponents resyncs the file name, tooltips and Remove button from
 * the current floor; it runs after the floor is set, after a successful edit and after a removal.
 * Registered listeners are notified, with a null event, only after a change has actually happened.
 */
package eltabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import eltabex.Intl;
import eltabex.domain.Floor;
import eltabex.domain.texture.ModelImage;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.Disposable;

public class FloorBGImageEditor extends guiPanel
{
    /**
     * The edit hook returns true when it changed the floor; only then does the panel refresh and
     * notify listeners.
     */
    public interface EditBGImageAction extends Disposable
    {
        /**
         * @return true If changed.
         */
        boolean editFloor(Floor f);
    }

    /**
     * May be null, in which case both button handlers return without doing anything.
     */
    private Floor d_floor = null;

    private EditBGImageAction d_editAction;

    private guiTextField d_fileName = new guiTextField();
    private JButton d_editButton = new JButton("..."),
                    d_deleteButton = new JButton(Intl.__("Remove"));


    /**
     * Listeners are called in the order they were added, each receiving a null ActionEvent.
     */
    private LinkedList d_floorEditedListeners = new LinkedList();
    private LinkedList d_floorDeletedListeners = new LinkedList();

    public FloorBGImageEditor(Floor f, FloorBGImageEditor.EditBGImageAction editAction)
    {
        super();

        setLayout(new GridBagLayout());

        d_editAction = editAction;

        // Keep only the left and right insets of the original border.
        Insets fnInsets = d_fileName.getBorder().getBorderInsets(d_fileName);
        d_fileName.setBorder(BorderFactory.createEmptyBorder(0, fnInsets.left,
                            0, fnInsets.right));
        // The file name can only be changed through the buttons.
        d_fileName.setEditable(false);

        d_editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            { editBGImage(); }
        });
        d_deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            { deleteBGImage(); }
        });

        // Starts from the edit button's margin and narrows the left and right sides to 2, then
        // applies it to both buttons so they match.
        Insets buttonInset = d_editButton.getMargin();
        buttonInset.right = 2;
        buttonInset.left = 2;

        d_editButton.setMargin(buttonInset);
        d_deleteButton.setMargin(buttonInset);

        // The file name fills its cell in both directions, while the buttons stretch only
        // vertically to match the row height.
        GridBagUtil.add(this, d_fileName, 0, 0, 1, 1,
            0, 0, 0, 0, GridBagConstraints.BOTH,
            1d, 0d, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_editButton, 1, 0, 1, 1,
            0, 0, 0, 0, GridBagConstraints.VERTICAL,
            0d, 1d, GridBagConstraints.EAST);
        GridBagUtil.add(this, d_deleteButton, 2, 0, 1, 1,
            0, 0, 0, 0, GridBagConstraints.VERTICAL,
            0d, 1d, GridBagConstraints.EAST);

        // Called last so that every component already exists when updateComponents runs.
        setEditingFloor(f);
    }

    /**
     * @param f [may be null]
     */
    public void setEditingFloor(Floor f)
    {
        d_floor = f;
        updateComponents();
    }

    /**
     * @return May be null.
     */
    public Floor getEditingFloor()
    { return(d_floor); }

    public void addFloorEditedListener(ActionListener listener)
    { d_floorEditedListeners.add(listener); }

    public void addFloorDeletedListener(ActionListener listener)
    { d_floorDeletedListeners.add(listener); }

    protected void deleteBGImage()
    {
        if (d_floor==null) return;

        // Clears the image on the floor object itself, not through a task, then refreshes the row
        // before notifying listeners.
        d_floor.setBgImage(null);
        updateComponents();

        Iterator it = d_floorDeletedListeners.iterator();
        while (it.hasNext())
        {
            ((ActionListener)it.next()).actionPerformed(null);
        }
    }

    protected void editBGImage()
    {
        if (d_floor==null) return;

        boolean changed = d_editAction.editFloor(d_floor);

        if (changed)
        {
            updateComponents();

            Iterator it = d_floorEditedListeners.iterator();
            while (it.hasNext())
            {
                ((ActionListener)it.next()).actionPerformed(null);
            }
        }
    }

    public guiTextField getFilenameTextField()
    { return(d_fileName); }

    public JButton getEditButton()
    { return(d_editButton); }

    public JButton getDeleteButton()
    { return(d_deleteButton); }

    protected void updateComponents()
    {
        // With no floor or no image the file name is null and Remove is disabled. The edit button
        // is not disabled here.
        ModelImage image = (d_floor!=null ? d_floor.getBgImage() : null);
        d_deleteButton.setEnabled(image!=null);
        String id = (image!=null ? image.getImage().getFilename() : null);
        d_fileName.setText(id);
        d_fileName.setToolTipText(id);
        // Resetting the caret keeps the start of a long file name visible.
        d_fileName.setCaretPosition(0);

        if (d_floor!=null)
        {
            // Tooltips name the floor so the buttons say which floor they act on.
            d_editButton.setToolTipText("Edit the background " +
                                        "image for the \"" + d_floor.getName() +
                                        "\" floor.");
            d_deleteButton.setToolTipText("Remove the background image from " +
                                        "the \"" + d_floor.getName() + "\" floor.");
        }
        else
        {
            d_editButton.setToolTipText(null);
            d_deleteButton.setToolTipText(null);
        }
    }

    /**
     * Defines a focus order that runs edit button, then Remove, then file name, with null past
     * either end; any other component maps to the edit button.
     */
    private class FocusTP extends FocusTraversalPolicy
    {
        public Component getComponentAfter(Container focusCycleRoot, Component aComponent)
        {
            if (aComponent.equals(d_editButton))
                return(d_deleteButton);
            else if (aComponent.equals(d_deleteButton))
                return(d_fileName);
            else if (aComponent.equals(d_fileName))
                return(null);
            else
                return(d_editButton);
        }

        public Component getComponentBefore(Container focusCycleRoot, Component aComponent)
        {
            if (aComponent.equals(d_editButton))
                return(null);
            else if (aComponent.equals(d_deleteButton))
                return(d_editButton);
            else if (aComponent.equals(d_fileName))
                return(d_deleteButton);
            else
                return(d_editButton);
        }

        public Component getDefaultComponent(Container focusCycleRoot)
        { return(d_editButton); }

        public Component getLastComponent(Container focusCycleRoot)
        { return(d_fileName); }

        public Component getFirstComponent(Container focusCycleRoot)
        { return(d_editButton); }
    }

    /**
     * Passes the colour to every child so the row looks uniform against its container.
     */
    public void setBackground(Color c)
    {
        super.setBackground(c);
        for (int m=0; m<getComponentCount(); m++)
            getComponent(m).setBackground(c);
    }
}
