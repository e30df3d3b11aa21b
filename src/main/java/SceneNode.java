/*
 * Scene object that owns an ordered list of child scene objects and mirrors it in an M3G Group.
 * addChild first detaches the child from any previous parent, appends it and adds its node to the
 * group; removeChild reverses these steps.
 */
import javax.microedition.m3g.Group;

public class SceneNode extends SceneObject {

	public SceneObject[] children;

	public int childCount;

	public Group group;

	public SceneNode(AssetCache cache) {
		super(cache);
		children = new SceneObject[0];
		flags |= 1;
		scene.addToScene(this);
		group = new Group();
		node = group;
	}

	public void dispose() {
		// The loop ends only if disposing a child removes it from this node and lowers childCount.
		while (childCount > 0) {
			children[0].dispose();
		}
		super.dispose();
	}

	public final void addChild(SceneObject child) {
		if (child.parent != null) {
			child.parent.removeChild(child);
		}
		// The array grows by exactly one slot; with two children in a length-2 array, the third
		// add makes it length 3.
		if (children.length < childCount + 1) {
			SceneObject[] newArr = new SceneObject[childCount + 1];
			System.arraycopy(children, 0, newArr, 0, children.length);
			children = newArr;
		}
		children[childCount] = child;
		childCount++;
		child.setParent(this);
		if (child.node != null) {
			group.addChild(child.node);
		}
	}

	public final boolean removeChild(SceneObject child) {
		int i = 0;
		for (i = 0; i < childCount; ++i) {
			if (children[i] == child) {
				break;
			}
		}
		// Only the first match is removed. For example, with three children and i = 1, one element
		// shifts left, childCount becomes 2, and slot 2 is nulled.
		if (i != childCount) {
			children[i] = null;
			System.arraycopy(children, i + 1, children, i, childCount - (i + 1));
			--childCount;
			children[childCount] = null;
			if (child.node != null) {
				group.removeChild(child.node);
			}
			child.setParent(null);
			return true;
		}
		return false;
	}

	public final SceneObject getChild(int i) {
		return children[i];
	}
}
