package melvotra.util;

import java.awt.geom.CubicCurve2D;
import java.util.Arrays;

public class theMath {

	/**
	 * Solves the cubic equation:
	 * <blockquote>
	 * y = ax^3 + bx^2 + cx + d
	 * </blockquote>
	 * @param a Coefficient for x_cubed.
	 * @param b Coefficient for x_squared.
	 * @param c Coefficient for x.
	 * @param d Constant value.
	 * @return An array of zero to three solutions for x that solve the above
	 * equation given the supplied values for the coefficients.
	 */
	public static double[] solveCubic(double a, double b, double c, double d) {
		// Without a cubic term the equation falls back to the quadratic, and then to the linear,
		// solver.
		if (a == 0)
			return solveQuadratic(b, c, d);
		// CubicCurve2D.solveCubic takes the coefficients constant first and overwrites the same
		// array with the roots. For x^3 - x, {0, -1, 0, 1} becomes roots in the first three slots.
		double[] params = {d, c, b, a};
		int numRoots = CubicCurve2D.solveCubic(params);
		// A negative count means the equation is constant, so no roots are returned.
		if (numRoots < 0)
			return new double[0];
		return Arrays.copyOf(params, numRoots);
	}

	/**
	 * Solves the quadratic equation:
	 * <blockquote>
	 * y = ax^2 + bx + c
	 * </blockquote>
	 * <p>
	 * Note: If a==0, the equation is solved as a linear equation instead.
	 * @param a Coefficient for x_squared.
	 * @param b Coefficient for x.
	 * @param c Constant value.
	 * @return An array of zero, one, or two solutions for x that solve the
	 * above equation given the supplied values for the coefficients.
	 */
	public static double[] solveQuadratic(double a, double b, double c) {
		if (a == 0) {
			double root = solveLinear(b, c);
			return (Double.isNaN(root)) ? new double[0] : new double[] {root};
		}

		double b2 = b*b;
		double ac4 = 4*a*c;
		// A negative discriminant has no real roots.
		if (b2 < ac4)
			return new double[0];

		// For a=1, b=-3, c=2: i2a=0.5, left=1.5, right=0.5, giving roots 2 and 1. A negative a
		// swaps which root comes first.
		double i2a = ((double)1)/(2*a);
		double left = -b*i2a;
		double right = Math.sqrt(b2-ac4)*i2a; 
		double root1 = left + right;
		double root2 = left - right;

		// NOTE: Duplicate results are returned if the discriminant
		// is zero.
		return new double[] {root1, root2};
	}

	/**
	 * Solves the linear equation:
	 * <blockquote>
	 * y = ax + b
	 * </blockquote>
	 * @param a Coefficient for x.
	 * @param b Constant value.
	 * @return A single solution for x that solve the above equation given
	 * the supplied values for the coefficients.  If a==0 Double.NaN is
	 * returned.
	 */
	public static double solveLinear(double a, double b) {
		if (a == 0)
			return Double.NaN;
		return -b/a;
	}

	/**
	 * Indexed by decimal places, 0 to 16. Any other count throws ArrayIndexOutOfBoundsException.
	 */
	private static double[] s_divs = new double[] {1, 0.1, 0.01, 0.001, 0.0001,
		0.00001, 0.000001, 0.0000001, 0.00000001, 0.000000001,
		0.0000000001, 0.00000000001, 0.000000000001, 0.0000000000001,
		0.00000000000001, 0.000000000000001, 0.0000000000000001};
	
	private static double[] s_mults = new double[] {1, 10, 100, 1000, 10000,
		100000, 1000000, 10000000, 100000000, 1000000000,
		10000000000.0, 100000000000.0, 1000000000000.0, 10000000000000.0,
		100000000000000.0, 1000000000000000.0, 10000000000000000.0};

	public static double round(double val, int decimalPlaces) {
		double multiplier = s_mults[decimalPlaces];
		double div = s_divs[decimalPlaces];
		// Math.rint sends halves to the even neighbour, so round(2.5, 0) is 2.0. round(1.2367, 2)
		// is 124 * 0.01 = 1.24.
		double rval = Math.rint(val * multiplier) * div;
		// -0.0 == 0.0 holds, so any zero result becomes +0.0, e.g. round(-0.004, 2).
		if (rval == -0.0)
			rval = 0.0;
		return rval;
	}

	public static double round(double val, double tol) {
		// Snaps to the nearest multiple of tol: round(7.3, 0.5) is rint(14.6) * 0.5 = 7.5.
		double rval = Math.rint(val / tol) * tol;
		if (rval == -0.0)
			rval = 0.0;
		return rval;
	}
}
