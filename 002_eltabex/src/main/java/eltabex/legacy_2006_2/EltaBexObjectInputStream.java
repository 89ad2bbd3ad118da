package eltabex.legacy_2006_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import eltabex.legacy_2006_2.domain.AAlignedFDSObject;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.domain.BNDFList;

import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * Reads model files of the 2006.2 generation (format versions up to 20): the ObjectOutputStream
 * header, then "PSMnnnn", then the Serialized model. The classes of that time are read as their
 * copies in this package: eltabex.X as eltabex.legacy_2006_2.X, melvotra.X as
 * eltabex.legacy_2006_2.melvotra.X; the forms replaced within the generation are read as the
 * classes of legacy_2006_2.legacy and brought up to date as they are read.
 */
public class EltaBexObjectInputStream extends ObjectInputStream {
	/** The newest version this reader knows. */
	public static final int LAST_VERSION = 20;

	private static final String PKG = "eltabex.legacy_2006_2.";

	private final int d_version;
	private final WarningReport<Warning> d_warnings = new WarningReport<Warning>(Warning.class,
			Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), Warning.WARNINGINFO_WARNING);

	public EltaBexObjectInputStream(InputStream in) throws IOException {
		super(in);
		byte[] formatCode = new byte[7];
		readFully(formatCode);
		d_version = Integer.parseInt(new String(formatCode).substring(3));
		enableResolveObject(true);
	}

	public int getVersion() {
		return d_version;
	}

	/** Whether the file is of this generation; newer files are read by eltabex.io.EltaBexObjectInputStream. */
	public boolean canOpenVersion() {
		return d_version <= LAST_VERSION;
	}

	public WarningReport<Warning> getWarnings() {
		return d_warnings;
	}

	public Serialized readModel() throws IOException, ClassNotFoundException {
		return (Serialized) readObject();
	}

	/** The stream's class name as it is read here. */
	String mapClassName(String name) {
		if (d_version <= 15 && name.equals("eltabex.domain.Hole"))
			return PKG + "legacy.v15.Hole";
		if (d_version <= 16 && (name.equals("eltabex.domain.AlignedBlock") || name.equals("eltabex.domain.AlignedHole")
				|| name.startsWith("eltabex.domain.AlignedBlock$")))
			return PKG + "legacy.v16." + name.substring("eltabex.domain.".length());
		if (d_version <= 17 && (name.equals("eltabex.TextureDB") || name.equals("eltabex.domain.TextureInfo")))
			return PKG + "legacy.v17." + name.substring(name.lastIndexOf('.') + 1);
		if (d_version < 13 && (name.equals("eltabex.domain.BNDFList") || name.equals("eltabex.domain.BNDFRecord$ExtraParam")))
			return PKG + "legacy." + name.substring("eltabex.domain.".length());
		if (name.startsWith("eltabex.legacy."))
			return PKG + name.substring("eltabex.".length());
		if ((name.startsWith("eltabex.") && !name.startsWith(PKG)) || name.startsWith("melvotra."))
			return PKG + name.substring(name.startsWith("eltabex.") ? "eltabex.".length() : 0);
		return name;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {
		String name = mapClassName(osc.getName());
		try {
			return Class.forName(name, false, EltaBexObjectInputStream.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			return super.resolveClass(osc);
		}
	}

	/** Brings the objects of earlier forms up to date. */
	@Override
	protected Object resolveObject(Object obj) {
		if (obj instanceof eltabex.legacy_2006_2.legacy.BNDFList)
			return BNDFList.fromLegacy((eltabex.legacy_2006_2.legacy.BNDFList) obj);
		if (obj instanceof eltabex.legacy_2006_2.legacy.v17.TextureDB)
			return TextureDB.fromLegacy((eltabex.legacy_2006_2.legacy.v17.TextureDB) obj);
		if (obj instanceof eltabex.legacy_2006_2.legacy.v15.Hole)
			obj = eltabex.legacy_2006_2.legacy.v16.AlignedHole.fromLegacy((eltabex.legacy_2006_2.legacy.v15.Hole) obj);
		if (obj instanceof eltabex.legacy_2006_2.legacy.v16.AlignedHole) {
			eltabex.legacy_2006_2.legacy.v16.AlignedHole old = (eltabex.legacy_2006_2.legacy.v16.AlignedHole) obj;
			AlignedHole hole = new AlignedHole(old.getMinPoint(), old.getMaxPoint(), old.getName());
			AAlignedFDSObject.fromLegacy(old, hole);
			return hole;
		}
		if (obj instanceof eltabex.legacy_2006_2.legacy.v16.AlignedBlock)
			return AlignedBlock.fromLegacy((eltabex.legacy_2006_2.legacy.v16.AlignedBlock) obj);
		return obj;
	}
}
