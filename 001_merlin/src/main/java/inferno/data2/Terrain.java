package inferno.data2;

import java.io.Serializable;

/**
 * Walking surface of a tri: type 1 is open floor, type 2 stairs with the given rise and run.
 */
public class Terrain implements Serializable {
	static final long serialVersionUID = 1L;

	public static final Terrain OPEN = new Terrain(1, 0, 0);

	public final int type;
	public final double rise, run;

	public Terrain(int type, double rise, double run) {
		this.type = type;
		this.rise = rise;
		this.run = run;
	}

	public boolean isOpen() {
		return type == 1;
	}

	public boolean isStair() {
		return type == 2;
	}

	@Override
	public String toString() {
		return (isStair() ? "stair " + rise + "/" + run : isOpen() ? "open" : "type " + type);
	}
}
