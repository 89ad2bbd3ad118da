package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.texture.ModelImage;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.units.UnitDouble;

public class Floor extends NamedPyroObject {

	static final long serialVersionUID = 1L;
	
	/**
	 * Units are Length units L
	 */
	private UnitDouble d_bottom;
	
	/**
	 * Units are Length units L
	 */
	private UnitDouble d_top;
	
	/**
	 * Result codes of whereIs.
	 */
	public static final int OUTSIDE = 0;
	public static final int INSIDE = 1;
	public static final int PART_INSIDE = 2;
	public static final int FLOOR = 3;

	private ModelImage d_bgImage;

	public Floor(String name, double bottom, double top, Unit lenghtUnit, ModelImage bgImage) {
		this(name, new UnitDouble(bottom, lenghtUnit), new UnitDouble(top, lenghtUnit), bgImage);
	}
	
	public Floor(String name, UnitDouble bottom, UnitDouble top, ModelImage bgImage) {
		set(name, bottom, top, bgImage);
	}

	/**
	 * creates a copy sharing the same bottom, top and background image
	 */
	public Object clone() {
		Floor newObj;
		try {
			// The clone shares bottom, top and background image with the original rather than
			// holding copies.
			newObj = (Floor) super.clone();
			newObj.d_bottom = d_bottom;
			newObj.d_top = d_top;
			newObj.d_bgImage = d_bgImage;
		} catch (Throwable e) {
			// Rethrows any Throwable, checked ones included, without wrapping.
			throw sneakyThrow(e);
		}
		return newObj;
	}

	// rethrows any exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so nothing is checked at runtime. At the call site T is inferred as
		// an unchecked type, so no throws clause is needed.
		throw (T) thrown;
	}

	/**
	 * On read of serialized object, call the default read method.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	    }
	
	/**
	 * @return Returns the bottom.
	 */
	public UnitDouble getBottom() {
		return d_bottom;
	}
	
	/**
	 * @return Returns the top.
	 */
	public UnitDouble getTop() {
		return d_top;
	}
	
	/**
	 * @return Returns the background image.
	 */
	public ModelImage getBgImage() {
		return d_bgImage;
	}

	public void set(String name, UnitDouble  bottom, UnitDouble top, ModelImage bgImage) {
		// All changes in this method happen between pauseUpdates and resumeUpdates.
		pauseUpdates();
		
		boolean isUpdateNeeded = false;
		
		taskSetName(name).run();
		
		// bottom and top are dereferenced, so neither may be null.
		if (!bottom.equals(d_bottom)) {
			isUpdateNeeded = true;
			d_bottom = bottom;
		}

		if (!top.equals(d_top)) {
			isUpdateNeeded = true;
			d_top = top;
		}
		
		// Must follow the bottom update so the image is placed at the new bottom.
		setBgImage(bgImage);

	    changedEvt();
		resumeUpdates();
	}
	
	/**
	 * @param bgImage The background image to set, placed at the floor bottom.
	 */
	public void setBgImage(ModelImage bgImage) {
		d_bgImage = bgImage;

		if (d_bgImage != null) {
			d_bgImage.setZLocationModel(getBottom());
		}
			changedEvt();
	}
	
	/**
	 * @return <code>true</code> if the object is fully or partly inside this floor.
	 */
	public boolean isInRoom(IGeomSrc obj) {
		// A box classed FLOOR, which only touches the bottom from below, does not count as in the
		// room.
		final int where = whereIs(obj);
        return (where == PART_INSIDE || where == INSIDE);
	}
	
	/**
	 * is the object in the room?
	 * @param obj can be any IGeomSrc, such as Obstruction, Vent, Hole, or InGeomSrc
	 * @return any of: INSIDE, OUTSIDE, FLOOR, PART_INSIDE
	 */
	public int whereIs(IGeomSrc obj) {
		return whereIs(obj.getGeom().getBoundingBox(new AABox()));
	}

	/**
	 * is the box in the room?
	 * 
	 * @param bb bounding box to test
	 * @return any of: INSIDE, OUTSIDE, FLOOR, PART_INSIDE
	 */
	public int whereIs(AABox bb) {
		// With bottom 0 and top 3: box 3..4 is OUTSIDE, -1..0 is FLOOR, -1..2 is PART_INSIDE, and
		// 0..3 and 1..2 are INSIDE.
		final double top = getTop().getValue(Geometry.LU);
		final double bottom = getBottom().getValue(Geometry.LU);

		final double minZ = bb.getMinZ();
		final double maxZ = bb.getMaxZ();
	
		if (minZ >= top) { // starts at or above the top
			return Floor.OUTSIDE;
		} else if (maxZ < bottom) { // strictly below
			return Floor.OUTSIDE;
		} else {
			// Exact double equality, so maxZ must match bottom exactly to be classed FLOOR.
			if (maxZ == bottom) { // touching the floor from below
				return Floor.FLOOR;
			} else if (maxZ > top || minZ < bottom) { // extends past the top or bottom
				return Floor.PART_INSIDE;
			} else { // within the two Z floor levels
				return Floor.INSIDE;
			}
		}
	}
	

	/**
	 * Return a boolean indicating whether the two Floor objects represent the
	 * same floor.
	 * 
	 * @param f2
	 *            a non-null object
	 * @return boolean <code>true</code> if they are the same, and
	 *         <code>false</code> if not. Result is false if any object is not a
	 *         Floor object.
	 */
	public boolean equals(Object f2) {
		if (!(f2 instanceof Floor))
			return false;

		Floor floor2 = (Floor) f2;

		// Only the background image may be null; bottom, top and name are dereferenced.
		boolean equal = (((floor2.d_bgImage == null) ? 
				(this.d_bgImage == null) : floor2.d_bgImage.equals(this.d_bgImage)) &&
				floor2.d_bottom.equals(this.d_bottom) && 
				floor2.d_top.equals(this.d_top) &&
				floor2.getName().equals(getName())
						);
		
		return equal;
	}
	
	static class CompareName implements Comparator<Floor> {
		public int compare(Floor o1, Floor o2) {
			String str1 = o1.getName();
			String str2 = o2.getName();
			// Case is ignored, so "Level 1" and "level 1" sort as equal.
			return str1.compareToIgnoreCase(str2);
		}
	}

	static class CompareLevel implements Comparator<Floor> {
		public int compare(Floor f1, Floor f2) {
			final Unit u = SI.METER;
			// Orders by bottom height in meters only; top is ignored.
			return Double.compare(f1.d_bottom.getValue(u), f2.d_bottom.getValue(u));
		}
	}
	
	public static void sortByName(Floor[] floors) {
		Arrays.sort(floors, new CompareName());
	}
	
	public static void sortByLevel(Floor[] floors) {
		Arrays.sort(floors, new CompareLevel());
	}

}
