package eltabex.legacy_2006_2.melvotra.util;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * A static utility class.
 */
public class theUtil {
	
	/**
	 * Returns a negative, zero or positive value as a is less than, equal to or greater than b;
	 * binarySearch relies on this sign convention.
	 */
	public interface DoubleComparator {
		public int compare(double a, double b);
	}
	
	/**
	 * Casts each element of 'orig' to 'resultType' and adds it to 'result'.
	 */
	public static <T> Collection<T> cast(
			Collection<?> orig, 
			Collection<T> result,
			Class<T> resultType
	) {
		// The first element that is not a resultType throws ClassCastException, and elements
		// before it stay added to result.
		for (Object o : orig)
			result.add(resultType.cast(o));
		return result;
	}

	/**
	 * Projects 'point' onto a plane whose normal is 'planeNormal' and which
	 * contains the origin.
	 * 
	 * @param planeNormal 
	 * @param point
	 * @return projected point.
	 */
	public static Vector3d projectToPlane(
		Vector3d planeNormal, 
		Vector3d point
	) {
		Vector3d projPoint = new Vector3d(point);
		
		// This is the distance from the plane only when planeNormal has unit length. Example:
		// normal (0,0,1) and point (1,2,3) give dist 3 and the result (1,2,0).
		double dist = planeNormal.dot(projPoint);
		Vector3d moveVec = new Vector3d(planeNormal);
		moveVec.scale(-dist);
		projPoint.add(moveVec);
		
		return projPoint;
	}
	
	/**
	 * Calculates the angle on the range -PI to PI from <code>ref</code> to
	 * <code>vec</code> around the nominal vector <code>axis</code>.
	 * 
	 * <p>All vectors need not be of unit length.</p>
	 * 
	 * @param axis the nominal vector.
	 * @param ref the reference vector.
	 * @param vec the vector to get the angle to.
	 * @return the angle in radians between PI and -PI.
	 */
	public static double angleBetweenNPIToPPI(Vector3d axis, 
		Vector3d ref, Vector3d vec) {
		
		double angle = ref.angle(vec);
		
		Vector3d cross = new Vector3d();
		cross.cross(ref,vec);
		double dot = cross.dot(axis);
		
		// The sign of the cross product along axis gives the turn direction. Parallel or
		// anti-parallel vectors give a zero cross product and a positive result of 0 or PI.
		if (dot >= 0) { // counter clockwise.
			return angle;
		} else {
			return -angle;
		}
	}

	/**
	 * Calculates the angle on the range 0 to 2*PI from <code>v1</code> to
	 * <code>v2</code> around the nominal vector <code>axis</code>.
	 * 
	 * <p>All vectors need not be of unit length.</p>
	 * 
	 * @param axis the nominal vector.
	 * @param v1 the reference vector.
	 * @param v2 the vector to get the angle to.
	 * @return the angle in radians between 0 and 2*PI.
	 */
	public static double angleBetween0To2PI(Vector3d axis, 
		Vector3d v1, Vector3d v2) {
		
		double anglePIPI = angleBetweenNPIToPPI(axis,v1,v2);
		
		if (anglePIPI >= 0) {
			return anglePIPI;
		} else {
			// Shift negative angles up by one turn. Example: -PI/2 becomes 3*PI/2.
			return 2.0*Math.PI + anglePIPI;
		}
	}

	/**
	 * Given an initial angle, this routine rounds to the nearest angle given
	 * by a multiple of the angle increment, modulated around 2PI.
	 * 
	 * @param angle
	 * @param nearestInc
	 * @param u the desired units of the return value.
	 * @return a new UnitDouble with units of 'u'.
	 */
	public static UnitDouble roundAngle(
		UnitDouble angle, 
		UnitDouble nearestInc, 
		Unit u
	) {
		double angleRad = angle.getValue(SI.RADIAN);
		double nearestIncRad = nearestInc.getValue(SI.RADIAN);
		
		// Get the number of increments in 2PI.
		long numRevs = Math.round(2*Math.PI / nearestIncRad);
		long mult;
		
		// Take the nearest multiple, modulo numRevs.
		mult = Math.round(Math.abs(angleRad) / nearestIncRad) % numRevs;
		if (angleRad < 0) mult = -mult;
		
		// Apply the multiple in nearestInc's own unit, so whole increments such as 15 degrees come
		// out exact before conversion.
		double nativeValue = mult*nearestInc.getValueNoUnit();
		// Convert to 'u'.
		double convertedValue = UnitDouble.convert(nativeValue, 
			nearestInc.getUnit(), u
		);
		
		return new UnitDouble(convertedValue, u);
	}

	/**
	 * Converts a Point4d (homogeneous) to a Point3d (cartesian)
	 */
	public static Point3d p4dTo3d(Point4d p) {
		// Example: (2,4,6,2) becomes (1,2,3). A w of zero gives infinite or NaN coordinates.
		double invw = 1.0 / p.w;
		return new Point3d(p.x * invw, p.y * invw, p.z * invw);
	}
	
	/**
	 * Null references are skipped in this and every other acquire/release overload.
	 */
	public static void acquire(Disposable obj) {
		if (obj != null) obj.acquire();
	}
	
	public static void acquire(Disposable[] objs) {
		if (objs != null) {
			for (int m = 0; m < objs.length; m++) {
				if (objs[m] != null) {
					objs[m].acquire();
				}
			}
		}
	}
	
	public static <T> void acquire(Collection<T> objs) {
		if (objs != null) {
			// T is unbounded, so this calls acquire(Object): elements that are not Disposable, or
			// are null, are skipped.
			for (T obj : objs) acquire(obj);
		}
	}
	
	public static void acquire(Object obj) {
		if (obj instanceof Disposable) ((Disposable) obj).acquire();
	}
	
	public static void acquire(Object[] objs) {
		if (objs != null) {
			for (int m = 0; m < objs.length; m++) {
				if (objs[m] instanceof Disposable) {
					((Disposable) objs[m]).acquire();
				}
			}
		}
	}
	
	public static void release(Disposable obj) {
		if (obj != null) obj.release();
	}
	
	public static void release(Disposable[] objs) {
		if (objs != null) {
			for (int m = 0; m < objs.length; m++) {
				if (objs[m] != null) {
					objs[m].release();
				}
			}
		}
	}
	
	public static <T> void release(Collection<T> objs) {
		if (objs != null) {
			// This resolves to release(Object), so elements that are not Disposable, or are null,
			// are skipped.
			for (T obj : objs) release(obj);
		}
	}
	
	public static void release(Object obj) {
		if (obj instanceof Disposable) ((Disposable) obj).release();
	}
	
	public static void release(Object[] objs) {
		if (objs != null) {
			for (int m = 0; m < objs.length; m++) {
				if (objs[m] instanceof Disposable) {
					((Disposable) objs[m]).release();
				}
			}
		}
	}
	
	public static String getFileExtension(File f) {
		String name = f.getName();
		// A trailing dot or no dot gives "". Example: "/x/model.fds" gives "fds".
		int extix = name.lastIndexOf(".");
		if (0 <= extix && extix < name.length() - 1) {
			return name.substring(extix + 1);
		} else {
			return "";
		}
	}
	
	
	 /**
     * Searches the specified array for the specified value using the
     * binary search algorithm.  The array must be sorted into ascending
     * order according to the given comparator.
     *
     * @param a the array to be searched
     * @param key the value to be searched for
     * @param comp the comparator used to order the elements
     * @return index of the search key, if it is contained in the array; 
     *         otherwise, <tt>(-(<i>insertion point</i>) - 1)</tt>.  The 
     *         <i>insertion point</i> is defined as the point at which the 
     *         value would be inserted into the array: the index of the first
     *         element greater than the key, or <tt>a.length</tt> if all 
     *         elements in the array are less than the specified key.  Note
     *         that this guarantees that the return value will be &gt;= 0 if 
     *         and only if the key is found.
     */
	public static int binarySearch(double[] a, double key, 
		DoubleComparator comp) {
		
        // An empty array gives high = -1, so the result is -1 (insertion point 0).
        return binarySearch(a, key, 0, a.length-1, comp);
    }

	/**
	 * Internal binary search over the index range from 'low' to 'high'.
	 * 
	 * @param a
	 * @param key
	 * @param low
	 * @param high
	 * @param comp
	 * @return the index of the key if found, otherwise
	 *         <tt>(-(<i>insertion point</i>) - 1)</tt>.
	 */
    private static int binarySearch(double[] a, double key,
    		int low, int high, DoubleComparator comp) {
    	
        while (low <= high) {
            int mid = (low + high) >> 1;
            double midVal = a[mid];
            int cmp = comp.compare(midVal, key);
            
            if (cmp < 0) low = mid + 1;
            else if (cmp > 0) high = mid - 1;
            else return mid; // key found
        }
        
        // When the loop ends, low is the insertion point.
        return -(low + 1);  // key not found.
    }

    public static <T extends Number> int[] toIntArray(Collection<T> coll) {
    	// A null collection yields an empty array, never null.
    	if (coll == null) return new int[0];
    	int[] values = new int[coll.size()];
    	int index = 0;
    	for (T val : coll)
    		values[index++] = val.intValue();
    	return values;
    }
    
    public static <T> T[] toArray(Collection<T> coll, Class<T> type) {
    	assert type != null;
    	T[] a;
    	if (coll == null) {
    		a = (T[]) Array.newInstance(type, 0);
    	} else {
    		a = (T[]) Array.newInstance(type, coll.size());
    		// Preallocating with 'type' gives the returned array that runtime component type
    		// rather than Object.
    		a = coll.toArray(a);
    	}
    	return a;
    }
}
