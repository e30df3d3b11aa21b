/*
 * Wraps one copy of a cached M3G mesh as a scene entity. loadModel swaps in a fresh duplicate of a
 * named mesh, hangs it under the parent's group and collects the mesh's animation controllers;
 * setTextures and setLayer then edit that copy's appearances. playAnimation gives one controller
 * full weight, starts it at the scene's current time and adds the sprite to the scene manager's
 * tracks, which stopAnimation and dispose undo.
 */
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;

/** A mesh node of the scene: models of avatars, darts, levels, trophies and the carousel disk. */
public final class ItemSprite extends Entity {

	public Mesh mesh;

	public int layer;

	public AnimationController[] controllers = new AnimationController[0];

	public int activeIndex = -1;

	public boolean looping;

	public int lastTime;

	public ItemSprite(AssetCache scene) {
		super(scene);
		flags |= 4;
	}

	public final void dispose() {
		stopAnimation();
		super.dispose();
	}

	/**
	 * Any earlier node is detached from its group first, so a reload leaves only the new mesh in
	 * the scene.
	 */
	public final void loadModel(String name) {
		if (node != null && node.getParent() != null) {
			((Group) node.getParent()).removeChild(node);
		}
		mesh = (Mesh) scene.getMesh(name).duplicate();
		for (int i = 0; i < mesh.getSubmeshCount(); i++) {
			// The appearances are duplicated as well, so texture and layer changes land on this
			// sprite's own appearances.
			mesh.setAppearance(i, (Appearance) mesh.getAppearance(i).duplicate());
		}
		controllers = new AnimationController[mesh.getAnimationTrackCount()];
		for (int i = 0; i < controllers.length; i++) {
			controllers[i] = mesh.getAnimationTrack(i).getController();
		}
		activeIndex = -1;
		node = mesh;
		if (parent != null) {
			parent.group.addChild(node);
		}
		// Reapplies the stored layer to the new appearances; setLayer called before any model only
		// records the value.
		setLayer(layer);
	}

	public final void setTexture(String name) {
		setTextures(new String[] { name });
	}

	/** One texture for each submesh; the last one serves the remaining submeshes. */
	public final void setTextures(String[] names) {
		for (int i = 0; i < mesh.getSubmeshCount(); i++) {
			// The index stops at the last name: with two names and four submeshes, submeshes 2 and
			// 3 both get names[1].
			mesh.getAppearance(i).setTexture(0, scene.getTexture(names[Math.min(i, names.length - 1)]));
		}
	}

	public final void setLayer(int newLayer) {
		layer = newLayer;
		for (int i = 0; mesh != null && i < mesh.getSubmeshCount(); i++) {
			mesh.getAppearance(i).setLayer(newLayer);
		}
	}

	public final void setVisible(boolean value) {
		node.setRenderingEnable(value);
	}

	public final void playAnimation(int index, boolean loop) {
		if (index >= controllers.length) {
			return;
		}
		for (int i = 0; i < controllers.length; i++) {
			controllers[i].setWeight(i == index ? 1.0f : 0.0f);
		}
		// Position 0 at the current scene time makes the clip start from its beginning now.
		lastTime = scene.elapsedTime;
		controllers[index].setPosition(0.0f, lastTime);
		activeIndex = index;
		looping = loop;
		scene.sceneManager.addTrack(this);
	}

	public final void stopAnimation() {
		for (int i = 0; i < controllers.length; i++) {
			controllers[i].setWeight(0.0f);
		}
		activeIndex = -1;
		if (scene.sceneManager != null) {
			scene.sceneManager.removeTrack(this);
		}
	}
}
