package melvotra.geometry.objs;

/**
 * Degrees of freedom of a geometry under rotation. Per axis: 0 no rotation, 1 quarter turns only, 2 any.
 */
public abstract class IDOG {

	public static final IDOG NONE = new IDOG() {
		public int getAllowedRotation(int axis) {
			return 0;
		}
	};

	public static final IDOG ALIGNED = new IDOG() {
		public int getAllowedRotation(int axis) {
			return 1;
		}
	};

	public static final IDOG FREE = new IDOG() {
		public int getAllowedRotation(int axis) {
			return 2;
		}
	};

	/** @param axis 0 x, 1 y, 2 z */
	public abstract int getAllowedRotation(int axis);
}
