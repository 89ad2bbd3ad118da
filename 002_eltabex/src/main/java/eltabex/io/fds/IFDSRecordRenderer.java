package eltabex.io.fds;

import eltabex.domain.IPyroObject;

/**
 * Receives rendered FDS records, one at a time, together with the model object each came from.
 */
public interface IFDSRecordRenderer {
	
	/** render one record; source is null for records that belong to no single object. */
	void render(FDSRenderRecord rec, IPyroObject source);
	
	/** separates groups of records. */
	void renderEmptyLine();
	
	/** @return the formatting options used for rendering. */
	FDSRenderProps props();
	
}
