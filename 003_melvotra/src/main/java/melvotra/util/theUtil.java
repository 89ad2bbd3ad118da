package melvotra.util;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * A static utility class.
 */
public class theUtil {

	/**
	 * Compares two doubles for binarySearch(double[], double, DoubleComparator).
	 */
	public static abstract class DoubleComparator {
		public abstract int compare(double a, double b);
	}

	private static final Random s_random = new Random();

	// Comparisons within a tolerance ////////////////////////////////////////

	public static boolean eq(double a, double b, double tol) {
		return Math.abs(a - b) <= tol;
	}

	public static boolean eq0(double a, double tol) {
		return Math.abs(a) <= tol;
	}

	public static boolean ge(double a, double b, double tol) {
		return a >= b - tol;
	}

	public static boolean ge0(double a, double tol) {
		return a >= -tol;
	}

	public static boolean gt(double a, double b, double tol) {
		return a > b + tol;
	}

	public static boolean gt0(double a, double tol) {
		return a > tol;
	}

	public static boolean le(double a, double b, double tol) {
		return a <= b + tol;
	}

	public static boolean le0(double a, double tol) {
		return a <= tol;
	}

	public static boolean lt(double a, double b, double tol) {
		return a < b - tol;
	}

	public static boolean lt0(double a, double tol) {
		return a < -tol;
	}

	/** 0 when a and b are within tol of each other, else the sign of a - b. */
	public static int compare(double a, double b, double tol) {
		if (eq(a, b, tol))
			return 0;
		return a < b ? -1 : 1;
	}

	// Objects ///////////////////////////////////////////////////////////////

	/** equals that allows nulls: two nulls are equal. */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** hashCode that allows null, which hashes to 0. */
	public static int hashCode(Object o) {
		return o == null ? 0 : o.hashCode();
	}

	public static <T> boolean contains(T obj, T[] objs) {
		for (T o : objs) {
			if (equal(obj, o))
				return true;
		}
		return false;
	}

	/** A new array of a's elements followed by b's. */
	@SuppressWarnings("unchecked")
	public static <T> T[] append(Class<T> type, T[] a, T[] b) {
		T[] result = (T[]) Array.newInstance(type, a.length + b.length);
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * The value mapped to the class, else to its nearest superclass, else to one of its
	 * interfaces (searched up the hierarchy); null when none is mapped.
	 */
	public static Object findObjectForClass(Map<? extends Class, ?> map, Class clazz) {
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			Object o = map.get(c);
			if (o != null)
				return o;
		}
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			for (Class iface : c.getInterfaces()) {
				Object o = findObjectForClass(map, iface);
				if (o != null)
					return o;
			}
		}
		return null;
	}

	/** A deep copy through serialization. */
	@SuppressWarnings("unchecked")
	public static <T> T serialCopy(T obj) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			return (T) in.readObject();
		} catch (IOException e) {
			throw new IllegalStateException("cannot copy " + obj, e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("cannot copy " + obj, e);
		}
	}

	/** A new list of the elements in comparator order. */
	public static <T> List<T> sort(Comparator<? super T> comp, Collection<? extends T> coll) {
		List<T> sorted = new ArrayList<T>(coll);
		Collections.sort(sorted, comp);
		return sorted;
	}

	public static <T> int binarySearch(List<? extends T> list, T key, Comparator<? super T> comp) {
		return Collections.binarySearch(list, key, comp);
	}

	/**
	 * Searches the ascending array for key, comparing with comp.compare(key, element), which is
	 * negative when the element lies before the key. Returns the index found, else
	 * -(insertion point) - 1, so the result is >= 0 only when the key is found.
	 */
	public static int binarySearch(double[] a, double key, DoubleComparator comp) {
		int low = 0, high = a.length - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int cmp = comp.compare(key, a[mid]);
			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return mid;
		}
		return -(low + 1);
	}

	public static int[] toIntArray(Collection<? extends Number> coll) {
		int[] values = new int[coll.size()];
		int index = 0;
		for (Number val : coll)
			values[index++] = val.intValue();
		return values;
	}

	public static double[] toDoubleArray(Collection<? extends Number> coll) {
		double[] values = new double[coll.size()];
		int index = 0;
		for (Number val : coll)
			values[index++] = val.doubleValue();
		return values;
	}

	// Disposables ///////////////////////////////////////////////////////////

	/** Null references and objects that are not Disposable are skipped. */
	public static void acquire(Object obj) {
		if (obj instanceof Disposable)
			((Disposable) obj).acquire();
	}

	public static void release(Object obj) {
		if (obj instanceof Disposable)
			((Disposable) obj).release();
	}

	// Colours and random numbers ////////////////////////////////////////////

	public static Color newRandomColor() {
		return new Color(s_random.nextInt(256), s_random.nextInt(256), s_random.nextInt(256));
	}

	public static long randomSeed(Random random) {
		return random.nextLong();
	}

	/** An unsigned byte colour component (0..255) as a float component (0..1). */
	public static float toCCf(byte b) {
		return (b & 0xff) / 255f;
	}

	/** A float colour component (0..1) as an unsigned byte component. */
	public static byte toCCb(float f) {
		return (byte) Math.round(Math.max(0f, Math.min(1f, f)) * 255f);
	}

	// Geometry //////////////////////////////////////////////////////////////

	/**
	 * Projects 'point' onto a plane through the origin whose (unit) normal is 'planeNormal'.
	 */
	public static Vector3d projectToPlane(Vector3d planeNormal, Vector3d point) {
		Vector3d projPoint = new Vector3d(point);
		double dist = planeNormal.dot(projPoint);
		Vector3d moveVec = new Vector3d(planeNormal);
		moveVec.scale(-dist);
		projPoint.add(moveVec);
		return projPoint;
	}

	/**
	 * The angle in -PI..PI from ref to vec around axis; the vectors need not be of unit length.
	 */
	public static double angleBetweenNPIToPPI(Vector3d axis, Vector3d ref, Vector3d vec) {
		double angle = ref.angle(vec);
		Vector3d cross = new Vector3d();
		cross.cross(ref, vec);
		return cross.dot(axis) >= 0 ? angle : -angle;
	}

	/**
	 * The angle in 0..2PI from v1 to v2 around axis.
	 */
	public static double angleBetween0To2PI(Vector3d axis, Vector3d v1, Vector3d v2) {
		double anglePIPI = angleBetweenNPIToPPI(axis, v1, v2);
		return anglePIPI >= 0 ? anglePIPI : 2.0 * Math.PI + anglePIPI;
	}

	/**
	 * Rounds angle to the nearest multiple of nearestInc, modulo a full turn, in unit u.
	 */
	public static UnitDouble roundAngle(UnitDouble angle, UnitDouble nearestInc, Unit u) {
		double angleRad = angle.getValue(SI.RADIAN);
		double nearestIncRad = nearestInc.getValue(SI.RADIAN);
		long numRevs = Math.round(2 * Math.PI / nearestIncRad);
		long mult = Math.round(Math.abs(angleRad) / nearestIncRad) % numRevs;
		if (angleRad < 0)
			mult = -mult;
		// Whole increments are taken in nearestInc's own unit, so 15 degrees come out exact.
		double nativeValue = mult * nearestInc.getValueNoUnit();
		return new UnitDouble(UnitDouble.convert(nativeValue, nearestInc.getUnit(), u), u);
	}

	/** A homogeneous point as a cartesian one. */
	public static Point3d p4dTo3d(Point4d p) {
		double invw = 1.0 / p.w;
		return new Point3d(p.x * invw, p.y * invw, p.z * invw);
	}
}
