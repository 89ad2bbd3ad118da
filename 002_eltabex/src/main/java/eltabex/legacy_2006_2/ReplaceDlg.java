package eltabex.legacy_2006_2;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import eltabex.legacy_2006_2.domain.UniqueElement;
import melvotra.gui.GridBagUtil;
import eltabex.legacy_2006_2.melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

import melvotra.gui.Application;

/**
 * Dialog that replaces one object with another.
 * <p>
 * 
 * The replacement is selected using a combo box filled with the possible
 * options.
 */
public class ReplaceDlg<E extends UniqueElement> extends guiDialog {

  /**
   * String used as default select option when the d_defaultOption is undefined
   * (i.e. null).
   */
  private static final String NONE = "None";

  /**
   * Possible replacements for d_toReplace.
   */
  private Collection<E> d_replacementOptions = null;
  /**
   * Object that needs to be replaced.
   */
  private E d_toReplace = null;
  /**
   * A default option (provided by the caller).
   */
  private E d_defaultOption = null;

  /**
   * Type of the object to replace.
   */
  private Class<E> d_type = null;

  /**
   * Combo box for selecting possible replacements.
   */
  private guiComboBox d_combo = null;

  /**
   * A ReplaceDlg object is created using the passed title, the object to
   * replace, and a collection of possible replacements.
   * <p>
   * 
   * A default option may be passed; if null, then no default is presumed.
   */
  public ReplaceDlg(String title, E toReplace,
      Collection<E> replacementOptions, E defaultOption, Class<E> type) {
    super(Application.getApp().getMainFrame(), title, BUTTON_OK | BUTTON_CANCEL);

    d_type = type;
    d_replacementOptions = replacementOptions;
    d_toReplace = toReplace;
    d_defaultOption = defaultOption;

    // combo box to select replacements
    d_combo = getCombo(replacementOptions, defaultOption);

    // widgets
    String objectType = toReplace.getTypeDescription();
    // toReplace must be non-null; its type description and ID appear in both message lines.
    guiLabel line1 = new guiLabel("Warning!  The " + objectType + ", "
        + toReplace.getUniqueID() + ", is in use.");
    guiLabel line2;

    // English grammar flag
    if((objectType.length() > 0)
        && ((objectType.charAt(0) == 'a') || (objectType.charAt(0) == 'e')
            || (objectType.charAt(0) == 'i') || (objectType.charAt(0) == 'o')
            || (objectType.charAt(0) == 'u'))) {
      // Only a lowercase a, e, i, o or u as the first character gives "an". An empty description
      // or any other first character gives "a".
      line2 = new guiLabel("Please select an " + objectType
          + " that will replace " + toReplace.getUniqueID() + ".");
    } else {
      line2 = new guiLabel("Please select a " + objectType
          + " that will replace " + toReplace.getUniqueID() + ".");
    }

    guiLabel lab = new guiLabel("Replace with:");

    // layout
    guiPanel dlgPanel = getDialogPane();
    dlgPanel.setLayout(new GridBagLayout());
    GridBagUtil.add(dlgPanel, line1, 0, 0, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(dlgPanel, line2, 0, 1, 2, 1, 0, 0, 12, 0, GridBagConstraints.NONE, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(dlgPanel, lab, 0, 2, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0,
        GridBagConstraints.WEST);
    GridBagUtil.add(dlgPanel, d_combo, 1, 2, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0);
  }

  /**
   * Returns the object selected for replacement.
   * <p>
   * 
   * Null is returned if no replacement object is selected.
   */
  public E getReplacer() {
    // The NONE string is not a UniqueElement, so choosing it yields null.
    Object selectedItem = d_combo.getSelectedItem();

    if(selectedItem instanceof UniqueElement) {
      // E is erased at runtime, so the stored Class performs the checked cast.
      return (d_type.cast(selectedItem));
    }

    return (null);
  }

  /**
   * Returns a combo box filled with the objects in the passed list.
   */
  private guiComboBox getCombo(Collection<E> list, E defaultOption) {
    Vector<Object> v = new Vector<Object>(list.size());

    // If they didn't give a default, then add 'None' to the list.
    if(defaultOption == null) {
      // NONE is only offered when there is no default, so with a default the user must pick one of
      // the options.
      v.add(NONE);
    }

    for(E obj : list) {
      v.add(obj);
    }

    // sort the elements so that they are listed alphabetically
    Object[] elements = v.toArray();
    // Non-UniqueElements (only NONE) sort first. IDs are compared with String.compareTo, which is
    // case-sensitive, so "Zinc" sorts before "aluminum".
    Arrays.sort(elements, new Comparator<Object>() {
      @Override
      public int compare(Object o1, Object o2) {
        if(!(o1 instanceof UniqueElement)) {
          return -1;
        } else if(!(o2 instanceof UniqueElement)) {
          return 1;
        } else {
          return ((UniqueElement) o1).getUniqueID().compareTo(
              ((UniqueElement) o2).getUniqueID());
        }
      }
    });

    // create combo box and return it
    guiComboBox combo = new guiComboBox(elements);
    // Without this renderer the list would show each element's toString instead of its unique ID.
    combo.setRenderer(new UniqueElementCellRenderer());

    if(defaultOption != null) {
      combo.setSelectedItem(defaultOption);
    }

    return (combo);
  }

  /**
   * Cell renderer that shows the unique ID of items and marks the default
   * option in bold.
   */
  private class UniqueElementCellRenderer extends DefaultListCellRenderer {

    /**
     * Constructor
     */
    public UniqueElementCellRenderer() {
    }

    /*
     * Reconfigures the JLabel each time we're called.
     */
    @Override
    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected, boolean cellHasFocus) {
      /*
       * The DefaultListCellRenderer class will take care of the JLabels text
       * property, it's foreground, and background colors, and so on.
       */
      JLabel label = (JLabel) super.getListCellRendererComponent(list, value,
          index, isSelected, cellHasFocus);

      if(value instanceof UniqueElement) {
        String text = ((UniqueElement) value).getUniqueID();
        // This is an identity check, so only the exact default object is marked; an equal copy is
        // not.
        if(value == d_defaultOption) {
          text += " (Default)";
          Font font = label.getFont();
          // The superclass call resets the font from the list for every cell, so the bold does not
          // carry over to the next row.
          label.setFont(font.deriveFont(Font.BOLD));
        }
        label.setText(text);
      }

      return (label);
    }
  }

}
