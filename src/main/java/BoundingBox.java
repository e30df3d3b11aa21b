/**
 * Axis-aligned box kept as two corner vectors. copyFrom and setBounds write into the existing min
 * and max objects instead of replacing them, and expandToInclude grows each axis independently;
 * for example, a box from (0,0,0) to (2,2,2) that takes the point (5,-1,1) becomes (0,-1,0) to
 * (5,2,2).
 */
public final class BoundingBox {

	public Vec3 min;

	public Vec3 max;

	public BoundingBox() {
		min = new Vec3();
		max = new Vec3();
	}

	public BoundingBox(int mnX, int mnY, int mnZ, int mxX, int mxY, int mxZ) {
		min = new Vec3(mnX, mnY, mnZ);
		max = new Vec3(mxX, mxY, mxZ);
	}

	public final void copyFrom(BoundingBox other) {
		min.x = other.min.x;
		min.y = other.min.y;
		min.z = other.min.z;
		max.x = other.max.x;
		max.y = other.max.y;
		max.z = other.max.z;
	}

	public final void setBounds(Vec3 mn, Vec3 mx) {
		min.x = mn.x;
		min.y = mn.y;
		min.z = mn.z;
		max.x = mx.x;
		max.y = mx.y;
		max.z = mx.z;
	}

	public final void expandToInclude(Vec3 v) {
		if (v.x < min.x) {
			min.x = v.x;
		}
		if (v.y < min.y) {
			min.y = v.y;
		}
		if (v.z < min.z) {
			min.z = v.z;
		}
		if (v.x > max.x) {
			max.x = v.x;
		}
		if (v.y > max.y) {
			max.y = v.y;
		}
		if (v.z > max.z) {
			max.z = v.z;
		}
	}
}
