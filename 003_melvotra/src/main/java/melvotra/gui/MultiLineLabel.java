package melvotra.gui;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;

/**
 * This is a simple label similar to JLabel but has the ability to wrap multiple 
 * lines.
 */
public class MultiLineLabel extends JTextArea {

    public MultiLineLabel(String text) {
        super(text);
        setLineWrap(true);
        setWrapStyleWord(true);
        // Disable highlight/select, otherwise it looks like a text field
        setHighlighter(null);
        setEditable(false);
    }

    /** Updates the UI.  */
    public void updateUI() {
        super.updateUI();
        LookAndFeel.installBorder(this, "Label.border");
        LookAndFeel.installColorsAndFont(
                this,
                "Label.background",
                "Label.foreground",
                "Label.font");
    }

    public static void main(String[] argv) {
        guiDialog dlg = new guiDialog((JDialog) null,
                "Message",
                guiDialog.BUTTON_CLOSE);

        dlg.getDialogPane().add(new MultiLineLabel(
                "Now is the time for all good men to come to the aid of their party. "
                + " Now is the time for all good men to come to the aid of their party. "
                + " Now is the time for all good men to come to the aid of their party. "
                + " "));

        dlg.pack();
        dlg.setVisible(true);
    }
}
