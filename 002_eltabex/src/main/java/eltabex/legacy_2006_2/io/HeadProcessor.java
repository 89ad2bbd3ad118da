package eltabex.legacy_2006_2.io;

import eltabex.legacy_2006_2.domain.HeadRecord;

/** Reads the HEAD record: the job ID and title. */
public class HeadProcessor extends AFDSRecordProcessor {
	public HeadProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	public String getFDSTypeParsed() {
		return "HEAD";
	}

	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		if (!"HEAD".equals(rec.getType()))
			return false;
		try {
			HeadRecord head = new HeadRecord();
			head.setCHID((String) rec.getValue("CHID"));
			head.setTitle((String) rec.getValue("TITLE"));
			getContainer().getHeadManager().taskAdd(head).run();
			flagPyroTypeAffected(HeadRecord.class);
		} catch (ClassCastException e) {
			throw new FDSRecordFormatException(rec);
		}
		return true;
	}

	public void done() {
	}
}
