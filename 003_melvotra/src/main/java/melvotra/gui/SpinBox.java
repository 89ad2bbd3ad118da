/*
 * Integer spinner: a guiIntField with up and down buttons stacked to its right, where the buttons
 * and the Up and Down arrow keys share one UpAction and one DownAction that step the value by one,
 * but only while d_range accepts the result. The field does the parsing and validation, and
 * validateData adds clamping to d_range on top of it. Action listeners are told after each
 * accepted step and, once at least one is registered, after Enter commits a modified value.
 */
package melvotra.gui;

import java.awt.AWTEventMulticaster;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.KeyStroke;

import melvotra.util.IntVR;

public class SpinBox extends guiPanel {

    public SpinBox() {
        // Default spinner: value 0 with the range IntVR.between(0, 10, true, true).
        init(0, 0, 10, IntVR.between(0, 10, true, true));
    }

    public SpinBox(int val, int min, int max) {
        init(val, min, max, IntVR.between(min, max, true, true));
    }

    public SpinBox(int val, int min, int max, int columns, IntVR range) {
        init(val, min, max, range);
        d_intField.setColumns(columns);
    }

    public SpinBox(int val, int min, int max, int columns) {
        this(val, min, max, columns, IntVR.between(min, max, true, true));
    }

    private void init(int val, int min, int max, IntVR vr) {
        // enforce the preconditions
        assert !vr.getMinValue().equals(vr.getMaxValue());

        d_range = vr;
        // The actions are created before the buttons and key bindings that share them.
        d_upAction = new UpAction();
        d_downAction = new DownAction();

        d_intField = new guiIntField(val, vr);
        URL url; //TBD: use icon cache, this gc's
        url = this.getClass().getResource("graphics/SpinUp.gif");
        d_upButton = new JButton(d_upAction);
        // Not focusable, so clicking a button leaves keyboard focus in the field and the arrow key
        // bindings keep working.
        d_upButton.setFocusable(false);
        url = this.getClass().getResource("graphics/SpinDown.gif");
        d_downButton = new JButton(d_downAction);
        d_downButton.setFocusable(false);

        // Bindings go into the field's focused-component input map, so the arrow keys step the
        // value only while the field has focus.
        d_intField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
        d_intField.getActionMap().put("up", d_upAction);
        d_intField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
        d_intField.getActionMap().put("down", d_downAction);

        this.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        // The field spans both rows of column 0 and takes all extra width; the buttons share
        // column 1, up in row 0 and down in row 1.
        gbc.gridheight = 2;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;

        this.add(d_intField, gbc);

        d_upButton.setMargin(new Insets(0, 0, 0, 0));
        d_downButton.setMargin(new Insets(0, 0, 0, 0));

        gbc.gridx = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 1.0;
        this.add(d_upButton, gbc);
        gbc.gridy = 1;
        this.add(d_downButton, gbc);
    }

    public void setValue(int value) {
        int oldValue = getValue();
        int newValue = value;
        // The field is written only when the value differs, so setting the same value leaves it
        // untouched.
        if (newValue != oldValue) {
            d_intField.setValue(newValue);
        }
    }

    public int getValue() {
        return d_intField.getValue().intValue();
    }

    public void setAutoValidate(boolean autoValidate) {
        d_intField.setAutoValidate(autoValidate);
    }

    public boolean validateData(boolean showWarn, boolean allowModify) {
        // Field validation must pass first; on failure false is returned without clamping.
        boolean ret = d_intField.validateData(showWarn, allowModify);
        if (!ret) {
            return false;
        }

        // a range extends from smallest to and including the largest.
        if (allowModify) {
            int val = this.getValue();
            // With allowModify set, when the range's clampValue gives a different number, that
            // number replaces the value and the box is marked modified.
            int valC = d_range.clampValue((Integer) val).intValue();
            if (valC != val) {
                setValue(valC);
                setModified(true);
            }
        }
        return true;
    }

    public void addActionListener(ActionListener l) {
        d_actionListener = AWTEventMulticaster.add(d_actionListener, l);
        // register an action
        d_intField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "commit");
        d_intField.getActionMap().put("commit", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                validateData();
                if (d_intField.isModified() && d_actionListener != null) {
                    d_actionListener.actionPerformed(new ActionEvent(SpinBox.this, ActionEvent.ACTION_PERFORMED, null));
                    d_intField.setModified(false);
                }
            }
        });

    }

    public void removeActionListener(ActionListener l) {
        d_actionListener = AWTEventMulticaster.remove(d_actionListener, l);
        // The Enter binding is removed once the last listener is gone, so Enter then no longer
        // validates the field.
        if (AWTEventMulticaster.getListeners(d_actionListener, ActionListener.class).length == 0) {
            d_intField.getInputMap().remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            d_intField.getActionMap().remove("commit");
        }
    }
    private ActionListener d_actionListener;
    private IntVR d_range;

    private class UpAction extends AbstractAction {

        public UpAction() {
            // The icon is loaded by its full resource path through the system class loader.
            super("", new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/SpinUp.gif")));
        }

        public void actionPerformed(ActionEvent e) {
            validateData();
            int oldValue = SpinBox.this.getValue();
            int newValue = oldValue + 1;
            // A refused step changes nothing: if checkValue rejects the value one above, for
            // example at the top of the range, neither the value nor the listeners are touched.
            if (d_range.checkValue(newValue)) {
                setValue(newValue);
                if (d_actionListener != null) {
                    d_actionListener.actionPerformed(new ActionEvent(SpinBox.this, ActionEvent.ACTION_PERFORMED, null));
                }
            }
        }
    }

    private class DownAction extends AbstractAction {

        public DownAction() {
            super("", new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/SpinDown.gif")));
        }

        public void actionPerformed(ActionEvent e) {
            validateData();
            int oldValue = SpinBox.this.getValue();
            int newValue = oldValue - 1;
            // Same rule as UpAction, one step lower.
            if (d_range.checkValue(newValue)) {
                setValue(newValue);
                if (d_actionListener != null) {
                    d_actionListener.actionPerformed(new ActionEvent(SpinBox.this, ActionEvent.ACTION_PERFORMED, null));
                }
            }
        }
    }
    private guiIntField d_intField;
    private JButton d_upButton,  d_downButton;
    private UpAction d_upAction;
    private DownAction d_downAction;
}
