package eltabex.legacy_2006_2.melvotra.util;

/** A task that changes nothing. */
public class EmptyTask extends melvotra.util.EmptyTask implements Task {
}
