package eltabex.legacy_2006_2.melvotra.util;

/** Counts the objects of a set by class. */
public class SetMetrics extends melvotra.util.SetMetrics {
	static final long serialVersionUID = 1L;
}
