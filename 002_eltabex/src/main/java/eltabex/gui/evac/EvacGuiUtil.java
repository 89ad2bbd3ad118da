/*
 * Static helpers that load possibly-null values into evacuation form controls, substituting a
 * default when the value is missing. They also map orientation codes to display labels and back.
 */
package eltabex.gui.evac;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import eltabex.Intl;

import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

public class EvacGuiUtil {

    public static void reset(guiUnitDoubleField udf) {
        // Zero, expressed in the field's current display unit.
        udf.setValue(new UnitDouble(0.0, udf.getDisplayUnit()));
    }

    public static void reset(guiComboBox cb) {
        // An empty combo gets no selection. Otherwise the first item is chosen.
        if (cb.getModel().getSize() == 0) cb.setSelectedItem(null);
        else cb.setSelectedIndex(0);
    }

    public static void init(guiComboBox input, Object value) {
        if (value != null) input.setSelectedItem(value);
        else EvacGuiUtil.reset(input);
    }

    public static void init(guiDoubleField input, Double value) {
        if (value != null) input.setValue(value);
        else input.setValue(0.0);
    }

    public static void init(guiUnitDoubleField input, UnitDouble value) {
        if (value != null) input.setValue(value);
        else EvacGuiUtil.reset(input);
    }

    public static void init(guiIntField input, Integer value) {
        if (value != null) input.setValue(value);
        else input.setValue(0);
    }

    public static void init(ColorButton input, Color value) {
        // null is shown as white.
        input.setColor(value != null ? value : Color.WHITE);
    }

    /**
     * IOR_STR and IOR_INT are parallel: the label at index i belongs to the code at index i.
     */
    public static List<String> IOR_STR =
            Arrays.asList(Intl.__("Default"), "+X", "-X", "+Y", "-Y");
    public static List<Integer> IOR_INT = Arrays.asList(0, 1, -1, 2, -2);

    public static String iorToStr(Integer ior) {
        // Example: -1 sits at index 2 of IOR_INT, giving "-X". A code not in the list gives index
        // -1, and get then throws IndexOutOfBoundsException.
        return IOR_STR.get(IOR_INT.indexOf(ior));
    }

    public static int strToIor(String str) {
        // Example: "+Y" sits at index 3, giving 2. The first label is translated, so lookups must
        // pass the same translated text.
        return IOR_INT.get(IOR_STR.indexOf(str));
    }
}
