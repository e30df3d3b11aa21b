/**
 * Sets flag bit 2 and registers itself with the scene on construction.
 */
public abstract class Entity extends SceneObject {

	public Entity(AssetCache cache) {
		super(cache);
		flags |= 2;
		scene.addToScene(this);
	}

}
