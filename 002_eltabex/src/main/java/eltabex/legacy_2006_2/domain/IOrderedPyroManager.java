package eltabex.legacy_2006_2.domain;

/** A manager whose objects have an order. */
public interface IOrderedPyroManager<K, V extends IPyroObject> extends IPyroManager<K, V> {
	public int indexOf(V pyroObject);
}
