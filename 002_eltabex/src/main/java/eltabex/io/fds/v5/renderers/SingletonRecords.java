package eltabex.io.fds.v5.renderers;

import java.util.Arrays;
import java.util.List;

import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.v5.FDS5Const;

/**
 * The records written once per file, which all renderers fill before any is printed.
 */
public class SingletonRecords {
	
	public final FDSRenderRecord headRec = FDS5Const.newRenderRecord("HEAD");
	public final FDSRenderRecord timeRec = FDS5Const.newRenderRecord("TIME");
	public final FDSRenderRecord miscRec = FDS5Const.newRenderRecord("MISC");
	public final FDSRenderRecord dumpRec = FDS5Const.newRenderRecord("DUMP");
	public final FDSRenderRecord radiRec = FDS5Const.newRenderRecord("RADI");
	public final FDSRenderRecord persRec = FDS5Const.newRenderRecord("PERS");
	
	/** in the order they are written. */
	public final List<FDSRenderRecord> allRecs = Arrays.asList(headRec, timeRec, miscRec, dumpRec, radiRec, persRec);
	
}
