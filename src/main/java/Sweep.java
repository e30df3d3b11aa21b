/**
 * Holds a segment as its start point and its offset to the end, filled in by init.
 */
public final class Sweep {

	public Vec3 start = new Vec3();

	/** end - start */
	public Vec3 delta = new Vec3();

	public final void init(Vec3 start, Vec3 end) {
		this.start.set(start);
		VecMath.subtract(delta, end, start);
	}
}
