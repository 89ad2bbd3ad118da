package eltabex.legacy_2006_2.melvotra.util;

/** Counts acquire/release and disposes the owner when the count returns to zero. */
public class DisposableCounter extends melvotra.util.DisposableCounter {
}
