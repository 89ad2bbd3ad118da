package eltabex.legacy_2006_2.domain;

/** An element named by an ID unique among its kind. */
public interface UniqueElement {
	public String getUniqueID();

	public String getTypeDescription();
}
