public final class Contact {

	public int color = -65536;

	public Vec3 position = new Vec3();

	public Vec3 rotation = new Vec3();

	public Vec3 scale = new Vec3();

	public HopEntity diffuse = null;

	public HopEntity specular = null;

	public Contact() {
	}

	public final void copyFrom(Contact other) {
		color = other.color;
		position.x = other.position.x;
		position.y = other.position.y;
		position.z = other.position.z;
		rotation.x = other.rotation.x;
		rotation.y = other.rotation.y;
		rotation.z = other.rotation.z;
		scale.x = other.scale.x;
		scale.y = other.scale.y;
		scale.z = other.scale.z;
		diffuse = other.diffuse;
		specular = other.specular;
	}

	public final void reset() {
		color = -65536;
		position.x = 0;
		position.y = 0;
		position.z = 0;
		rotation.x = 0;
		rotation.y = 0;
		rotation.z = 0;
		scale.x = 0;
		scale.y = 0;
		scale.z = 0;
		diffuse = null;
		specular = null;
	}
}
