public abstract class Entity extends SceneNode2 {

	public Entity(AssetCache cache) {
		super(cache);
		flags |= 2;
		scene.addToScene(this);
	}

}
