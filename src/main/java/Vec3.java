/**
 * A mutable integer 3D point: set copies three values or another vector's fields, clear zeroes
 * them, and isEqualTo compares all three.
 */
public final class Vec3 {

	public int x;

	public int y;

	public int z;

	public Vec3() {
	}

	public Vec3(int x, int y, int z) {
		set(x, y, z);
	}

	public final void set(Vec3 other) {
		set(other.x, other.y, other.z);
	}

	public final void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void clear() {
		set(0, 0, 0);
	}

	public final boolean isEqualTo(Vec3 other) {
		return x == other.x && y == other.y && z == other.z;
	}
}
