package eltabex.io.fds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eltabex.domain.IPyroObject;

/**
 * collects FDS records that can be later retrieved
 */
public class FDSRecordCollector extends AFDSRecordRenderer {
	
	private final List<FDSRenderRecord> d_records = new ArrayList<>();

	public FDSRecordCollector(FDSRenderProps props) {
		super(props);
	}

	/** @return an unmodifiable view of the collected records. */
	public List<FDSRenderRecord> getRecords() {
		return Collections.unmodifiableList(d_records);
	}
	
	@Override
	public void render(FDSRenderRecord rec, IPyroObject source) {
		// Stores the record instance itself, without copying it; the source object is not kept.
		d_records.add(rec);
	}

	/**
	 * Blank lines carry no record, so they are dropped.
	 */
	@Override
	public void renderEmptyLine() {}

}
