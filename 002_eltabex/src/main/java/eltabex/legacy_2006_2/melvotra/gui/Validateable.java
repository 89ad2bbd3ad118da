package eltabex.legacy_2006_2.melvotra.gui;

/** A control that checks its value. */
public interface Validateable {
	public boolean validateData();
}
