public final class Contact {

	public int time = -65536;

	public Vec3 offset = new Vec3();

	public Vec3 point = new Vec3();

	public Vec3 relativeVelocity = new Vec3();

	public HopEntity other = null;

	public HopEntity self = null;

	public Contact() {
	}

	public final void set(Contact c) {
		time = c.time;
		offset.x = c.offset.x;
		offset.y = c.offset.y;
		offset.z = c.offset.z;
		point.x = c.point.x;
		point.y = c.point.y;
		point.z = c.point.z;
		relativeVelocity.x = c.relativeVelocity.x;
		relativeVelocity.y = c.relativeVelocity.y;
		relativeVelocity.z = c.relativeVelocity.z;
		other = c.other;
		self = c.self;
	}

	public final void reset() {
		time = -65536;
		offset.x = 0;
		offset.y = 0;
		offset.z = 0;
		point.x = 0;
		point.y = 0;
		point.z = 0;
		relativeVelocity.x = 0;
		relativeVelocity.y = 0;
		relativeVelocity.z = 0;
		other = null;
		self = null;
	}
}
