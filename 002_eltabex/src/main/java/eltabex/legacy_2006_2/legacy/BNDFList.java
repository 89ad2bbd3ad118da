package eltabex.legacy_2006_2.legacy;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;

/**
 * The boundary output list as stored before version 11: the records by quantity and whether output
 * is on. Read only to be turned into a domain.BNDFList.
 */
public class BNDFList implements Serializable {
	static final long serialVersionUID = 1L;

	private Hashtable<String, Object> d_bndfs = new Hashtable<String, Object>();
	private boolean d_outputEnabled;

	public Collection<Object> values() {
		return d_bndfs.values();
	}

	public boolean isOutputEnabled() {
		return d_outputEnabled;
	}
}
