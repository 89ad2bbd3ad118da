package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Passes "something was edited" on to its observers. It listens to documents, buttons, item
 * selections, keys and other observables, and each of them calls touch.
 */
public class Comm extends Observable implements Observer, DocumentListener, ActionListener, ItemListener,
		KeyListener {

	public void touch(Object source) {
		setChanged();
		notifyObservers(source);
	}

	public void update(Observable o, Object arg) {
		touch(arg);
	}

	public void insertUpdate(DocumentEvent e) {
		touch(e);
	}

	public void removeUpdate(DocumentEvent e) {
		touch(e);
	}

	public void changedUpdate(DocumentEvent e) {
		touch(e);
	}

	public void actionPerformed(ActionEvent e) {
		touch(e);
	}

	public void itemStateChanged(ItemEvent e) {
		touch(e);
	}

	/** A typed key is an edit; presses and releases alone are not. */
	public void keyTyped(KeyEvent e) {
		touch(e);
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}
}
