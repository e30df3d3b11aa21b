/**
 * Holds one collision contact: its time, point, normal, relative velocity and the two entities
 * involved. set copies coordinates into this object's own vectors rather than sharing the source's
 * vectors, while the two entity references are shared. reset restores the same starting values the
 * fields are declared with, so one instance can be reused.
 */
public final class Contact {

	public int time = -65536;

	public Vec3 position = new Vec3();

	public Vec3 normal = new Vec3();

	public Vec3 relativeVelocity = new Vec3();

	public HopEntity other = null;

	public HopEntity self = null;

	public Contact() {
	}

	public final void set(Contact c) {
		time = c.time;
		position.x = c.position.x;
		position.y = c.position.y;
		position.z = c.position.z;
		normal.x = c.normal.x;
		normal.y = c.normal.y;
		normal.z = c.normal.z;
		relativeVelocity.x = c.relativeVelocity.x;
		relativeVelocity.y = c.relativeVelocity.y;
		relativeVelocity.z = c.relativeVelocity.z;
		other = c.other;
		self = c.self;
	}

	public final void reset() {
		time = -65536;
		position.x = 0;
		position.y = 0;
		position.z = 0;
		normal.x = 0;
		normal.y = 0;
		normal.z = 0;
		relativeVelocity.x = 0;
		relativeVelocity.y = 0;
		relativeVelocity.z = 0;
		other = null;
		self = null;
	}
}
