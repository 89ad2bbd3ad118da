package eltabex.legacy_2006_2.domain;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;

/** The HEAD record: the job ID (CHID) and title of the model. */
public class HeadRecord extends ADomainObject<PyroMod> implements Serializable, IFDSRenderable, IPyroObject {
	static final long serialVersionUID = 1L;

	private String d_chid;
	private String d_title;

	public HeadRecord() {
	}

	/** The job ID FDS takes for a file: its name without directory and extension, spaces as '_'. */
	public static String getProperCHID(String filename) {
		String name = new File(filename).getName();
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			name = name.substring(0, dot);
		return name.replace(' ', '_');
	}

	public String getCHID() { return d_chid; }
	public void setCHID(String chid) { d_chid = chid; }
	public String getTitle() { return d_title; }
	public void setTitle(String title) { d_title = title; }

	public String getFDSType() {
		return "HEAD";
	}

	public String getTypeDescription() {
		return "Head Record";
	}

	public void getInputRecords(Collection<FDSInputRecord> recs) {
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("HEAD");
		if (d_chid != null)
			rec.setValue("CHID", d_chid);
		if (d_title != null)
			rec.setValue("TITLE", d_title);
		recs.add(rec);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof HeadRecord))
			return false;
		HeadRecord h = (HeadRecord) obj;
		return (d_chid == null ? h.d_chid == null : d_chid.equals(h.d_chid))
				&& (d_title == null ? h.d_title == null : d_title.equals(h.d_title));
	}

	public int hashCode() {
		return d_chid == null ? 0 : d_chid.hashCode();
	}
}
