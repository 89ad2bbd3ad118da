package eltabex.legacy_2006_2.melvotra.gui;

/** A control whose value the user can change. */
public interface Modifiable {
	public boolean isModified();
}
