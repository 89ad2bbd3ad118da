package eltabex.legacy_2006_2.melvotra.util;

public interface Disposable extends melvotra.util.Disposable {
}
