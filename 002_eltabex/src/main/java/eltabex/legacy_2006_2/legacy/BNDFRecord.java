package eltabex.legacy_2006_2.legacy;

import java.io.Serializable;

/**
 * The boundary output record as stored in early files; only its extra parameters, which held a
 * bare number, are still read (see domain.BNDFRecord).
 */
public class BNDFRecord implements Serializable {
	static final long serialVersionUID = 1L;

	public class ExtraParam implements Serializable {
		static final long serialVersionUID = 1L;

		public double d_dValue;
	}
}
