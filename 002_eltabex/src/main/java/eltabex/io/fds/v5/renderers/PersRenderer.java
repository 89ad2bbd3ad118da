/*
 * Builds one PERS record per Pers and writes only what differs from its parent. The parent is a
 * named entry in PersList.PREDEFINED, or DEFAULTS when none applies. render always writes ID and
 * DEFAULT_PROPERTIES, and writes FYI when it is non-empty. It then calls Pers.diff once over the
 * distribution keys and once over the remaining loose keys. addDistRec and changed use the first
 * result so that each distribution is written as a whole group, or not at all.
 */
package eltabex.io.fds.v5.renderers;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Pers;
import eltabex.domain.evac.PersList;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

import melvotra.units.UnitDouble;
import melvotra.util.Sets;

public class PersRenderer extends AFDS5Renderer {

	/**
	 * Parent used when the Pers names no DEFAULT_PROPERTIES or its domain has no PersList, so only
	 * values Pers.diff reports against these defaults are written.
	 */
	public static Pers DEFAULTS = new Pers("__defaults__");

	/**
	 * Five groups of six keys: a distribution selector followed by its mean, two parameters, low
	 * and high. The order matches the arguments of each addDistRec call in render.
	 */
	public static Collection<String> DIST_PROPS =
		new HashSet<String>(Sets.fromArrayHS(new String[] {
			"DET_EVAC_DIST",
			"DET_MEAN",
			"DET_PARA",
			"DET_PARA2",
			"DET_LOW",
			"DET_HIGH",
			"PRE_EVAC_DIST",
			"PRE_MEAN",
			"PRE_PARA",
			"PRE_PARA2",
			"PRE_LOW",
			"PRE_HIGH",
			"DIAMETER_DIST",
			"DIA_MEAN",
			"DIA_PARA",
			"DIA_PARA2",
			"DIA_LOW",
			"DIA_HIGH",
			"VELOCITY_DIST",
			"VEL_MEAN",
			"VEL_PARA",
			"VEL_PARA2",
			"VEL_LOW",
			"VEL_HIGH",
			"TAU_EVAC_DIST",
			"TAU_MEAN",
			"TAU_PARA",
			"TAU_PARA2",
			"TAU_LOW",
			"TAU_HIGH",
		}));

	/**
	 * ID, FYI and DEFAULT_PROPERTIES are removed in render before diffing, because they are
	 * written unconditionally. The other nine keys are written only when Pers.diff returns them.
	 */
	public static Collection<String> LOOSE_PROPS =
		new HashSet<String>(Sets.fromArrayHS(new String[] {
			"ID",
			"FYI",
			"DEFAULT_PROPERTIES",
			"FCONST_A",
			"FCONST_B",
			"L_NON_SP",
			"C_YOUNG",
			"KAPPA",
			"D_TORSO_MEAN",
			"D_SHOULDER_MEAN",
			"TAU_ROT",
			"M_INERTIA",
		}));

	public static Collection<String> GLOBAL_PROPS =
		new HashSet<String>(Sets.fromArrayHS(new String[] {
			// general global props
			"FAC_A_WALL",
			"FAC_B_WALL",
			"LAMBDA_WALL",
			"FC_DAMPING",
			"V_ANGULAR",
			"NOISEME",
			"NOISETH",
			"NOISECM",
			"HUMAN_SMOKE_HEIGHT",
			"TDET_SMOKE_DENS",
			"FED_DOOR_CRIT",
			"SMOKE_MIN_SPEED",
			"DENS_INIT",
			"EVAC_DT_MAX",
			"EVAC_DT_MIN",
			"NOT_RANDOM",
			"COLOR_METHOD",
			"OUTPUT_SPEED",
			"OUTPUT_FED",
			"OUTPUT_CONTACT_FORCE",
			"OUTPUT_TOTAL_FORCE",
		}));

	public static Collection<String> GLOBAL_PROPS_SPECIAL =
		new HashSet<String>(Sets.fromArrayHS(new String[] {
			"AVATAR_COLOR",
			"AVATAR_RGB",
			"DEAD_COLOR",
			"DEAD_RGB",
		}));

	/** {@inheritDoc} */
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Pers.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o) {
		Pers obj = (Pers) o;
		FDSRenderRecord rec = FDS5Const.newRenderRecord("PERS");

		// grab the default parent
		String strParent = (String) obj.getProp("DEFAULT_PROPERTIES");
		Pers parent = DEFAULTS;
		if (strParent != null) {
			PersList mgr = obj.getDomain().getPersList();
			if (mgr != null) {
				// The name must be a key of PersList.PREDEFINED, which is checked only when
				// assertions are enabled.
				parent = PersList.PREDEFINED.get(strParent);
				assert parent != null;
			}
		}

		// render ID, FYI, parent regardless
		rec.setValue("ID", obj.getName());
		// FYI is omitted when null or empty rather than written blank.
		String fyi = (String) obj.getProp("FYI");
		if (fyi != null && !fyi.isEmpty()) {
			rec.setValue("FYI", obj.getProp("FYI"));
		}
		// Without a parent name the literal string "null" is written, so DEFAULT_PROPERTIES is
		// always present in the record.
		rec.setValue("DEFAULT_PROPERTIES", strParent != null ? strParent : "null");

		// distributions
		Collection<String> diffs = Pers.diff(DIST_PROPS, parent, obj);
		// One diff collection serves all five groups; each call looks only at its own six keys.
		addDistRec(rec, obj, diffs, "DET_EVAC_DIST", "DET_MEAN", "DET_PARA", "DET_PARA2", "DET_LOW", "DET_HIGH");
		addDistRec(rec, obj, diffs, "PRE_EVAC_DIST", "PRE_MEAN", "PRE_PARA", "PRE_PARA2", "PRE_LOW", "PRE_HIGH");
		addDistRec(rec, obj, diffs, "DIAMETER_DIST", "DIA_MEAN", "DIA_PARA", "DIA_PARA2", "DIA_LOW", "DIA_HIGH");
		addDistRec(rec, obj, diffs, "VELOCITY_DIST", "VEL_MEAN", "VEL_PARA", "VEL_PARA2", "VEL_LOW", "VEL_HIGH");
		addDistRec(rec, obj, diffs, "TAU_EVAC_DIST", "TAU_MEAN", "TAU_PARA", "TAU_PARA2", "TAU_LOW", "TAU_HIGH");

		// loose props
		Collection<String> remainingProps = new HashSet<String>();
		remainingProps.addAll(LOOSE_PROPS);
		// Leaves the nine keys whose changes alone decide whether they are written.
		remainingProps.removeAll(Arrays.asList(new String[] { "ID", "FYI", "DEFAULT_PROPERTIES" }));
		diffs = Pers.diff(remainingProps, parent, obj);
		for (String key : remainingProps) {
			if (diffs.contains(key)) {
				rec.setValue(key, obj.getProp(key));
			}
		}

		// done
		props.render(rec, o);
		// Always reports success once the record has been handed to props.
		return true;
	}

	// We really only want to render properties that are in use by the particular
	// distribution.  If the distribution or any of its parameters differ from
	// the parent, the distribution and all of its parameters are written out.
	private void addDistRec(FDSRenderRecord rec, Pers pers, Collection<String> diffs,
			String keyDist, String keyMean, String keyPara, String keyPara2, String keyLow, String keyHigh)
	{
		// Requires the selector key to hold an Integer; a null value fails on unboxing.
		int dist = (Integer) pers.getProp(keyDist);
		UnitDouble mean = (UnitDouble) pers.getProp(keyMean);
		UnitDouble low = (UnitDouble) pers.getProp(keyLow);
		UnitDouble high = (UnitDouble) pers.getProp(keyHigh);
		Double para = (Double) pers.getProp(keyPara);
		Double para2 = (Double) pers.getProp(keyPara2);
		// Each code writes the selector plus only the parameters it uses, and only when one of
		// those keys is in diffs. Example: with code 1 and only DET_HIGH differing, DET_EVAC_DIST,
		// DET_LOW and DET_HIGH are written. With code 0 the same change writes nothing, because
		// code 0 ignores the high value.
		switch (dist) {

			case 0:
			if (changed(diffs, keyDist, keyMean)) {
				rec.setValue(keyDist, dist);
				rec.setValue(keyMean, mean);
			}
			break;

			case 1:
			if (changed(diffs, keyDist, keyLow, keyHigh)) {
				rec.setValue(keyDist, dist);
				rec.setValue(keyLow, low);
				rec.setValue(keyHigh, high);
			}
			break;

			case 2:
			if (changed(diffs, keyDist, keyMean, keyPara, keyLow, keyHigh)) {
				rec.setValue(keyDist, dist);
				rec.setValue(keyMean, mean);
				rec.setValue(keyPara, para);
				rec.setValue(keyLow, low);
				rec.setValue(keyHigh, high);
			}
			break;

			case 3:
			if (changed(diffs, keyDist, keyPara, keyPara2)) {
				rec.setValue(keyDist, dist);
				rec.setValue(keyPara, para);
				rec.setValue(keyPara2, para2);
			}
			break;

			case 4:
			if (changed(diffs, keyDist, keyMean, keyPara)) {
				rec.setValue(keyDist, dist);
				rec.setValue(keyMean, mean);
				rec.setValue(keyPara, para);
			}
			break;

			case 5:
			if (changed(diffs, keyDist, keyMean, keyPara, keyHigh)) {
				rec.setValue(keyDist, dist);
				rec.setValue(keyMean, mean);
				rec.setValue(keyPara, para);
				rec.setValue(keyHigh, high);
			}
			break;

			case 6:
			if (changed(diffs, keyDist, keyPara, keyPara2)) {
				rec.setValue(keyDist, dist);
				rec.setValue(keyPara, para);
				rec.setValue(keyPara2, para2);
			}
			break;

			case 7:
			if (changed(diffs, keyDist, keyMean, keyLow, keyHigh)) {
				rec.setValue(keyDist, dist);
				rec.setValue(keyMean, mean);
				rec.setValue(keyLow, low);
				rec.setValue(keyHigh, high);
			}
			break;

			case 8:
			if (changed(diffs, keyDist, keyPara, keyPara2)) {
				rec.setValue(keyDist, dist);
				rec.setValue(keyPara, para);
				rec.setValue(keyPara2, para2);
			}
			break;

			case 9:
			if (changed(diffs, keyDist, keyPara, keyPara2)) {
				rec.setValue(keyDist, dist);
				rec.setValue(keyPara, para);
				rec.setValue(keyPara2, para2);
			}
			break;

			case 10:
			if (changed(diffs, keyDist, keyPara)) {
				rec.setValue(keyDist, dist);
				rec.setValue(keyPara, para);
			}
			break;

			// Codes outside 0 to 10 write nothing for this group.
			default:
			break;
		}
	}

	/**
	 * Returns true when any of the given keys is in diffs, and false for none or for an empty key
	 * list.
	 */
	private boolean changed(Collection<String> diffs, String...props) {
		for (String s : props) {
			if (diffs.contains(s)) {
				return true;
			}
		}
		return false;
	}

}
